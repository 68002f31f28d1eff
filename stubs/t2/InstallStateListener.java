/* Stand-in for the app store's install-state listener interface. */
package t2;

public interface InstallStateListener {
    void onStateUpdate(int installStatus);
}
