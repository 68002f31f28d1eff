/* Stand-in for a list helper: h(n, list) gives the element n places from the list's end (h(1, list) its last). */
package com.google.android.gms.internal.play_billing;

import java.util.List;

public final class i2_2 {
    public static <T> T h(int fromEnd, List<T> list) {
        return list.get(list.size() - fromEnd);
    }
}
