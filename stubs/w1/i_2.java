// Stand-in for WorkManager's compiled StorageNotLowTracker: its log tag.
package w1;

public final class i_2 {
    public static final String a = "WM-StorageNotLowTracker";
}
