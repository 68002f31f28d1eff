/* Stand-in for the update library's context module. */
package M0;

import android.content.Context;

public class k_2 {
    public Context a;
}
