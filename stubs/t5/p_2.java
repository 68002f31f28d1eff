/* Stand-in for the cloud store's timestamp: seconds since the epoch in a, with its nanoseconds. */
package t5;

import java.util.Date;

public class p_2 {
    public final long a;
    public final int nanos;

    public p_2(Date date) {
        this.a = Math.floorDiv(date.getTime(), 1000L);
        this.nanos = (int) Math.floorMod(date.getTime(), 1000L) * 1000000;
    }

    /** The current time. */
    public static p_2 d() {
        return new p_2(new Date());
    }

    /** This time as a Date. */
    public Date i() {
        return new Date(a * 1000L + nanos / 1000000);
    }

    /** Compares with another time: negative when this is earlier, 0 when equal. */
    public int b(p_2 other) {
        int bySeconds = Long.compare(a, other.a);
        return bySeconds != 0 ? bySeconds : Integer.compare(nanos, other.nanos);
    }
}
