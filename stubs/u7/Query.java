/* Stand-in for a query of the cloud store: a collection's documents, ordered highest first by a field, limited. */
package u7;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final DocumentStore store;
    final String path;
    final String orderBy;
    final long limit;

    Query(DocumentStore store, String path, String orderBy, long limit) {
        this.store = store;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    /** Orders by a number field, highest first; documents without it are left out. */
    public Query c(String field) {
        return new Query(store, path, field, limit);
    }

    public Query b(long limit) {
        return new Query(store, path, orderBy, limit);
    }

    public Task<h0_2> a() {
        return Tasks.forResult(store.query(this));
    }
}
