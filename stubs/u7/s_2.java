/*
 * Stand-in for the cloud store's field values: a is the server time, b(n) an increment. A field
 * value is applied to the field's old value when the write is made.
 */
package u7;

public class s_2 {
    /** The store's time at the write. */
    public static final s_2 a = new s_2();

    public static s_2 b(long amount) {
        return new q_2(amount);
    }

    Object apply(Object old) {
        return t5.p_2.d();
    }
}
