package uk.lansadex.cherrytree_idletextrpg;

/**
 * Install-state listener that Welcome registers: a downloaded update is completed, as Welcome's
 * onResume does.
 */
public class UpdateStateListener implements t2.InstallStateListener {

    private final Welcome welcome;

    public UpdateStateListener(Welcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onStateUpdate(int installStatus) {
        if (installStatus == t2.l.DOWNLOADED && welcome.updateManager != null) {
            welcome.updateManager.e().addOnSuccessListener(v -> welcome.finish());
        }
    }
}
