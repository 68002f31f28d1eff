/* Stand-in for a collection of the cloud store: its documents by id, and a query of them all. */
package u7;

public class CollectionRef extends Query {

    CollectionRef(DocumentStore store, String path) {
        super(store, path, null, Long.MAX_VALUE);
    }

    public j_2 d(String id) {
        return new j_2(store, path + "/" + id);
    }
}
