// Stand-in for WorkManager's compiled BatteryChrgTracker: its log tag.
package w1;

public final class b_2 {
    public static final String a = "WM-BatteryChrgTracker";
}
