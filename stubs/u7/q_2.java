/* Stand-in for the cloud store's increment field value: adds to the old number (0 if none). */
package u7;

public class q_2 extends s_2 {
    private final long amount;

    public q_2(long amount) {
        this.amount = amount;
    }

    @Override
    Object apply(Object old) {
        return (old instanceof Number ? ((Number) old).longValue() : 0L) + amount;
    }
}
