/* Stand-in for the update library's factory, which keeps the holder built once from a context. */
package t2;

public final class b_2 {
    public static Y1.e b;
}
