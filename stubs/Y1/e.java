/* Stand-in for the update library's component holder, built once from a context module. */
package Y1;

public class e {
    public final Object b;

    public e(M0.k_2 contextModule) {
        b = new u2.c_2(contextModule);
    }
}
