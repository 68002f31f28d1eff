/* Stand-in for the cloud store's exception, with its error code in b. */
package u7;

public class u_2 extends Exception {
    public final t_2 b;

    public u_2(String message, t_2 code) {
        super(message);
        this.b = code;
    }
}
