/* Stand-in for the update library's check made before an update flow starts; nothing to check here. */
package t2;

public final class l_2 {
    public static void a() {
    }
}
