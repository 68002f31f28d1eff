/* Stand-in for a transaction of the cloud store: reads first, then writes applied together at the end. */
package u7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class p0_2 {

    /** The work a transaction runs. */
    public interface Function<T> {
        T a(p0_2 transaction) throws u_2;
    }

    /** One write: a set (merged or whole) or an update of a document that must exist. */
    static final class Write {
        final j_2 ref;
        final Map<String, Object> fields;
        final boolean merge;
        final boolean mustExist;

        Write(j_2 ref, Map<String, Object> fields, boolean merge, boolean mustExist) {
            this.ref = ref;
            this.fields = fields;
            this.merge = merge;
            this.mustExist = mustExist;
        }

        void applyTo(Map<String, Map<String, Object>> documents) throws u_2 {
            if (ref.store.writeDenied(ref.path)) {
                throw new u_2("Missing or insufficient permissions.", t_2.PERMISSION_DENIED);
            }
            if (mustExist && !documents.containsKey(ref.path)) {
                throw new u_2("No document to update: " + ref.path, t_2.NOT_FOUND);
            }
            DocumentStore.put(documents, ref.path, fields, merge);
        }
    }

    private final DocumentStore store;
    final List<Write> writes = new ArrayList<>();

    p0_2(DocumentStore store) {
        this.store = store;
    }

    public k_2 a(j_2 ref) {
        if (!writes.isEmpty()) {
            throw new IllegalStateException("A transaction's reads must come before its writes.");
        }
        return store.read(ref.path);
    }

    /** Sets a document, merged into its fields. */
    public p0_2 c(j_2 ref, Map<String, Object> fields, l0_2 options) {
        writes.add(new Write(ref, fields, true, false));
        return this;
    }

    /** Updates one field of a document that must exist. */
    public p0_2 d(j_2 ref, String field, Object value) {
        writes.add(new Write(ref, Collections.singletonMap(field, value), true, true));
        return this;
    }
}
