/* Stand-in for the cloud store's transaction options: how many attempts a transaction gets. */
package u7;

public class q0_2 {
    public static final q0_2 b = new q0_2(5);
    final int maxAttempts;

    public q0_2(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }
}
