// Stand-in for WorkManager's compiled broadcast constraint tracker: g picks the group of actions,
// b keeps whether the constraint is met.
package w1;

public class a_2 {
    public final int g;
    public Boolean state;

    public a_2(int g) {
        this.g = g;
    }

    public void b(boolean met) {
        state = met;
    }
}
