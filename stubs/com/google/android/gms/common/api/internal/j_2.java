/*
 * Stand-in for the holder of the active community bounty: a_3 whether it is active, b its id, c its
 * end time (a t5.p_2), d its tasks (an ArrayList); e(serverTimeMs) tells whether it has ended by then.
 */
package com.google.android.gms.common.api.internal;

public class j_2 {
    public boolean a_3;
    public Object b;
    public Object c;
    public Object d;

    public j_2(boolean a_3, Object b, Object c, Object d) {
        this.a_3 = a_3;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public boolean e(long serverTimeMs) {
        return c instanceof t5.p_2 && ((t5.p_2) c).i().getTime() <= serverTimeMs;
    }
}
