/*
 * Loads the current vault and this player's claim from the store, keeps the code being typed as a
 * list of single digits, and checks a whole guess against the vault's code. tryUnlock needs
 * activeVault set by loadVault first. A right guess before the end date writes a claim document in
 * a transaction, and only after that write succeeds does onUnlocked mark the vault claimed and add
 * the reward to the inventory.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Vault: the current vault from the store (vault/current), the code the player enters on the
 * vault screen, and its reward, claimed once per player (vault/current/claims/{player id}).
 */
public class VaultManager {

    MainActivity activity;
    DatabaseManager databaseManager;
    Vault.ActiveVault activeVault;

    ScrollView vaultScreen;
    TextView vaultReward, timeRemaining, input0, input1, input2, input3, input4, input5, input6, input7, input8, input9,
            inputDel, totalAttempts, unlockVaultButton, currentGuess;
    ImageView rewardIcon;
    ArrayList<TextView> digitButtons = new ArrayList<>();
    /** One entry per code digit, "-" where none is entered yet. */
    ArrayList<String> guessDigits = new ArrayList<>();
    /**
     * Whole guesses checked since this manager was made, shown in totalAttempts.
     */
    long attempts = 0;

    public VaultManager(MainActivity activity, DatabaseManager databaseManager) {
        this.activity = activity;
        this.databaseManager = databaseManager;
    }

    private u7.j_2 vaultRef() {
        return databaseManager.firestore.a("vault").d("current");
    }

    /** Loads the current vault and whether this player has claimed it. */
    public void loadVault() {
        // With no store or no signed-in user there is no claim path, so activeVault keeps its
        // current value.
        if (databaseManager.firestore == null || databaseManager.currentUser == null) {
            return;
        }
        vaultRef().b().addOnSuccessListener(vault -> {
            // A snapshot failing c() or lacking reward, code or endDate leaves activeVault
            // unchanged.
            if (!vault.c() || vault.i("reward") == null || vault.i("code") == null || vault.j("endDate") == null) {
                return;
            }
            // The vault is built only once the claim read returns; the claim's c() result becomes
            // claimedVault, and a missing available field counts as false.
            vaultRef().a("claims").d(databaseManager.currentUser.b.a).b().addOnSuccessListener(claim ->
                    activeVault = new Vault.ActiveVault(Boolean.TRUE.equals(vault.e("available")), vault.i("reward"),
                            DatabaseManager.getLong(vault, "rewardAmount"), vault.j("endDate"), claim.c(), vault.i("code"),
                            DatabaseManager.getLong(vault, "hintChance")));
        });
    }

    /** Fills the first empty place; a full guess takes no more digits. */
    public void enterDigit(String digit) {
        // Example: guess [4, -, -] with digit 7 becomes [4, 7, -]; once no "-" is left the digit
        // is dropped.
        int free = guessDigits.indexOf("-");
        if (free >= 0) {
            guessDigits.set(free, digit);
            updateGuessDisplay();
        }
    }

    /** Empties the last entered place, if any. */
    public void deleteDigit() {
        int free = guessDigits.indexOf("-");
        // The last filled place is just before the first "-", or the final place when full: [4, 7,
        // -] clears index 1, and [-, -, -] gives -1 so nothing changes.
        int last = (free < 0 ? guessDigits.size() : free) - 1;
        if (last >= 0) {
            guessDigits.set(last, "-");
            updateGuessDisplay();
        }
    }

    public void updateGuessDisplay() {
        currentGuess.setText(String.join(" ", guessDigits));
    }

    /**
     * A whole guess counts as an attempt. A wrong one may show a hint (hintChance in 100); the
     * right one, before the end, claims the reward in a transaction that refuses a second claim.
     */
    public void tryUnlock() {
        if (activeVault.claimedVault()) {
            activity.showToast("You have already unlocked this vault");
            return;
        }
        // Closing is judged against server time, and the vault is then marked finished.
        if (activeVault.getEndDate().i().getTime() <= databaseManager.getServerTime()) {
            activeVault.finished = true;
            activity.showToast("The vault has closed");
            return;
        }
        // An incomplete guess is refused before it counts as an attempt.
        if (guessDigits.contains("-")) {
            activity.showToast("Enter the whole code first");
            return;
        }
        attempts++;
        totalAttempts.setText(MainActivity.formatNumber(attempts));
        String code = activeVault.getCode();
        if (!String.join("", guessDigits).equals(code)) {
            activity.showMessage("The vault did not open. Wrong code!");
            // With hintChance 25, a roll from randomInt(1, 100) of at most 25 reveals one place of
            // the code, shown one-based.
            if (activity.randomInt(1, 100) <= activeVault.getHintChance()) {
                int place = activity.randomInt(0, code.length() - 1);
                activity.showMessage("Hint: digit " + (place + 1) + " of the code is " + code.charAt(place));
            }
            return;
        }
        u7.j_2 claimRef = vaultRef().a("claims").d(databaseManager.currentUser.b.a);
        // Reading the claim inside the transaction means a claim written since loadVault ran
        // aborts with ABORTED instead of granting the reward twice.
        databaseManager.firestore.d(u7.q0_2.b, t -> {
            if (t.a(claimRef).c()) {
                throw new u7.u_2("You have already unlocked this vault", u7.t_2.ABORTED);
            }
            t.c(claimRef, Collections.singletonMap("claimedAt", u7.s_2.a), u7.l0_2.b);
            return true;
        }).addOnSuccessListener(v -> onUnlocked()).addOnFailureListener(e -> activity.showToast(e.getMessage()));
    }

    /**
     * Runs only after the claim write succeeds; setting claimedVault makes later tries stop at the
     * first check.
     */
    private void onUnlocked() {
        activeVault.claimedVault = true;
        unlockVaultButton.setAlpha(0.3f);
        activity.addItem(activeVault.getRewardAmount(), activeVault.getReward(), false);
        activity.showNotification(activity.getItemIcon(activeVault.getReward()), "Vault Unlocked!",
                "You cracked the code and received " + MainActivity.formatNumber(activeVault.getRewardAmount()) + "x " + activeVault.getReward() + "!");
    }

    public String getTimeRemaining() {
        if (activeVault == null || !activeVault.isAvailable()) {
            return "Unavailable";
        }
        // Example: an end 90,000 ms after server time gives BountyManager.formatTime(90000); zero
        // or less gives Ended.
        long remaining = activeVault.getEndDate().i().getTime() - databaseManager.getServerTime();
        return remaining > 0 ? BountyManager.formatTime(remaining) : "Ended";
    }

    public void joinDiscord() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.discord_invite))));
    }
}
