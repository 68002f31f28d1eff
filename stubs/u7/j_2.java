/* Stand-in for a document reference of the cloud store. */
package u7;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class j_2 {
    final DocumentStore store;
    final String path;

    j_2(DocumentStore store, String path) {
        this.store = store;
        this.path = path;
    }

    /** A sub-collection of this document. */
    public CollectionRef a(String name) {
        return new CollectionRef(store, path + "/" + name);
    }

    public Task<k_2> b() {
        return Tasks.forResult(store.read(path));
    }

    /** Updates one field; fails with NOT_FOUND when the document does not exist. */
    public Task<Void> d(Object value, String field) {
        return write(new p0_2.Write(this, Collections.singletonMap(field, value), true, true));
    }

    /** Writes the document whole, replacing what it held. */
    public Task<Void> set(Map<String, Object> fields) {
        return write(new p0_2.Write(this, fields, false, false));
    }

    private Task<Void> write(p0_2.Write write) {
        try {
            store.write(write);
            return Tasks.forResult(null);
        } catch (u_2 e) {
            return Tasks.forException(e);
        }
    }
}
