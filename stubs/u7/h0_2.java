/* Stand-in for the cloud store's query result: the documents found, in b.b.a, in query order. */
package u7;

import java.util.Iterator;
import java.util.List;

public class h0_2 implements Iterable<g0_2> {
    /** The view of the query that was read. */
    public static final class QueryView {
        public final DocumentList b;

        QueryView(DocumentList b) {
            this.b = b;
        }
    }

    /** The documents of a view. */
    public static final class DocumentList {
        public final List<g0_2> a;

        DocumentList(List<g0_2> a) {
            this.a = a;
        }
    }

    public final QueryView b;

    h0_2(List<g0_2> documents) {
        b = new QueryView(new DocumentList(documents));
    }

    @Override
    public Iterator<g0_2> iterator() {
        return b.b.a.iterator();
    }
}
