/*
 * Stand-in for the cloud document store (a game's server, which can't be had here): a small
 * working in-memory replacement. Documents live in this process by path ("userinfo/Name",
 * "a/b/c/d"), empty at start. Its calls return Tasks that have completed, whose listeners run on
 * the main thread as the real store's do.
 */
package u7;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocumentStore {

    private static DocumentStore instance;

    /** Paths under which the server's rules refuse writes. */
    private final List<String> deniedPaths = new ArrayList<>();

    /** Fields of each document by path; a write replaces a document's map, never changes it. */
    private Map<String, Map<String, Object>> documents = new TreeMap<>();

    public static synchronized DocumentStore getInstance() {
        if (instance == null) {
            instance = new DocumentStore();
        }
        return instance;
    }

    /** Empties the store, as a new process finds it. */
    public static synchronized void reset() {
        instance = null;
    }

    /** Makes the server's rules refuse every write under a path. */
    public synchronized void denyWrites(String path) {
        deniedPaths.add(path);
    }

    synchronized boolean writeDenied(String path) {
        for (String denied : deniedPaths) {
            if (path.equals(denied) || path.startsWith(denied + "/")) {
                return true;
            }
        }
        return false;
    }

    /** A top-level collection. */
    public CollectionRef a(String name) {
        return new CollectionRef(this, name);
    }

    /**
     * Runs a transaction: its reads come first, then its writes, which are applied together, or
     * none of them when the function throws or a write fails.
     */
    public synchronized <T> Task<T> d(q0_2 options, p0_2.Function<T> function) {
        p0_2 transaction = new p0_2(this);
        try {
            T result = function.a(transaction);
            Map<String, Map<String, Object>> copy = new TreeMap<>(documents);
            for (p0_2.Write write : transaction.writes) {
                write.applyTo(copy);
            }
            documents = copy;
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized k_2 read(String path) {
        return new k_2(idOf(path), documents.get(path));
    }

    synchronized void write(p0_2.Write write) throws u_2 {
        write.applyTo(documents);
    }

    synchronized h0_2 query(Query query) {
        List<g0_2> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(query.path + "/") && path.indexOf('/', query.path.length() + 1) < 0
                    && (query.orderBy == null || document.getValue().get(query.orderBy) instanceof Number)) {
                found.add(new g0_2(idOf(path), document.getValue()));
            }
        }
        if (query.orderBy != null) {
            found.sort((x, y) -> Long.compare(y.h(query.orderBy), x.h(query.orderBy)));
        }
        return new h0_2(found.size() > query.limit ? new ArrayList<>(found.subList(0, (int) query.limit)) : found);
    }

    private static String idOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes fields into a document map, applying field values to the fields already there. */
    static void put(Map<String, Map<String, Object>> documents, String path, Map<String, Object> fields, boolean merge) {
        Map<String, Object> old = documents.get(path);
        Map<String, Object> updated = merge && old != null ? new HashMap<>(old) : new HashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            updated.put(field.getKey(), value instanceof s_2 ? ((s_2) value).apply(updated.get(field.getKey())) : value);
        }
        documents.put(path, updated);
    }
}
