/* Stand-in for the cloud store's array union field value: adds the items the array lacks. */
package u7;

import java.util.ArrayList;
import java.util.List;

public class o_2 extends s_2 {
    private final List<?> items;

    public o_2(List<?> items) {
        this.items = items;
    }

    @Override
    Object apply(Object old) {
        List<Object> union = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
        for (Object item : items) {
            if (!union.contains(item)) {
                union.add(item);
            }
        }
        return union;
    }
}
