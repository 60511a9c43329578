// Stand-in for WorkManager's compiled BatteryNotLowTracker: its log tag.
package w1;

public final class c_2 {
    public static final String a = "WM-BatteryNotLowTracker";
}
