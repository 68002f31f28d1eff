/* Stand-in for the app store's update options of one update type. */
package t2;

public class f {
    final int type;

    private f(int type) {
        this.type = type;
    }

    public static f c(int type) {
        return new f(type);
    }
}
