/* Stand-in for the update library's provider of the update manager, made once on first use. */
package u2;

public class c_2 {
    private final M0.k_2 contextModule;
    private t2.e manager;

    public c_2(M0.k_2 contextModule) {
        this.contextModule = contextModule;
    }

    public synchronized Object zza() {
        if (manager == null) {
            manager = new t2.e(contextModule.a);
        }
        return manager;
    }
}
