/* Stand-in for the cloud store's snapshot of a document found by a query. */
package u7;

import java.util.Map;

public class g0_2 extends k_2 {
    g0_2(String id, Map<String, Object> data) {
        super(id, data);
    }
}
