/* Stand-in for the app store's update availability and install status values. */
package t2;

public final class l {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int DOWNLOADED = 11;
}
