/* Stand-in for the cloud store's document snapshot: a copy of one document's fields when read. */
package u7;

import java.util.Map;

public class k_2 {
    private final String id;
    private final Map<String, Object> data;

    k_2(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    /** Whether the document exists. */
    public boolean c() {
        return data != null;
    }

    /** The document's id. */
    public String g() {
        return id;
    }

    /** Any field. */
    public Object d(String field) {
        return data == null ? null : data.get(field);
    }

    public String i(String field) {
        Object value = d(field);
        return value instanceof String ? (String) value : null;
    }

    public Long h(String field) {
        Object value = d(field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Boolean e(String field) {
        Object value = d(field);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public t5.p_2 j(String field) {
        Object value = d(field);
        return value instanceof t5.p_2 ? (t5.p_2) value : null;
    }
}
