/*
 * Stand-in for the cloud store's transaction options: how many attempts a transaction may take.
 * The in-process store never has a conflicting write, so each transaction runs once.
 */
package u7;

public class q0_2 {
    public static final q0_2 b = new q0_2(5);

    public q0_2(int maxAttempts) {
    }
}
