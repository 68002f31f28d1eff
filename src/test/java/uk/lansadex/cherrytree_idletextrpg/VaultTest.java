/*
 * Tests the vault, opened from its card, the first card in the events hub. Each test stores a
 * vault/current document with the code "427", and can add a claim record for uid-1 before startup.
 * The enter helper taps digit buttons by their index, so digitButtons must be ordered from 0 to 9.
 * Results are read from the guess label, the message log, toasts, the inventory and the claim
 * document.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.inHours;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.text;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VaultTest extends GameTest {

    private MainActivity openVault(double endsInHours, boolean claimed) {
        return openVault(endsInHours, claimed, 0);
    }

    /**
     * hintChance defaults to 0, so only the hint test can see hints. Both documents are written
     * before startGame, so the game reads them when it loads.
     */
    private MainActivity openVault(double endsInHours, boolean claimed, long hintChance) {
        put(doc("vault", "current"), "available", true, "reward", "Elven Key", "rewardAmount", 5L, "code", "427",
                "endDate", inHours(endsInHours), "hintChance", hintChance);
        if (claimed) {
            put(doc("vault", "current").a("claims").d("uid-1"), "claimedAt", t5.p_2.d());
        }
        MainActivity game = startGame();
        game.eventManager.openEventsHub();
        game.eventManager.activeEventsWrap.getChildAt(0).performClick();
        return game;
    }

    private static void enter(VaultManager vault, String digits) {
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' turns the digit character into its button index, so '4' taps
            // digitButtons.get(4).
            vault.digitButtons.get(digit - '0').performClick();
        }
    }

    private static String latestMessage(MainActivity game) {
        return ((TextView) game.messageLog.getChildAt(0)).getText().toString();
    }

    @Test
    public void wrongThenRightCodeOpensTheVaultOnce() {
        MainActivity game = openVault(30, false);
        VaultManager vault = game.vaultManager;
        assertEquals(vault.vaultScreen, game.currentScreen);
        assertEquals("5x Elven Key", vault.vaultReward.getText().toString());
        assertEquals("- - -", vault.currentGuess.getText().toString());

        // A wrong code counts one attempt. Three deletes then clear the three-digit guess before
        // the right code is entered.
        enter(vault, "123");
        vault.unlockVaultButton.performClick();
        assertEquals("1", vault.totalAttempts.getText().toString());
        assertEquals("The vault did not open. Wrong code!", latestMessage(game));

        for (int i = 0; i < 3; i++) {
            vault.inputDel.performClick();
        }
        enter(vault, "427");
        vault.unlockVaultButton.performClick();
        // Idle lets the claim write finish. The right code then grants 5 keys, stores a claim for
        // uid-1 and dims the unlock button to 0.3.
        idle();
        assertEquals(5L, (long) game.inventory.get("Elven Key"));
        assertTrue(read(doc("vault", "current").a("claims").d("uid-1")).c());
        assertEquals(0.3f, vault.unlockVaultButton.getAlpha(), 0.001f);

        // The Discord button starts an ACTION_VIEW intent whose data is the discord_invite string
        // resource.
        vault.vaultScreen.findViewById(R.id.joinDiscordVault).performClick();
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(game.getString(R.string.discord_invite), link.getDataString());
    }

    @Test
    public void wrongCodeMayGiveAHint() {
        MainActivity game = openVault(30, false, 100);
        // With hintChance 100 and a fixed roll, the wrong guess reveals position 2 of "427", which
        // is the digit 2.
        game.random = BonfiresTest.fixed(1, 0f);
        enter(game.vaultManager, "111");
        game.vaultManager.unlockVaultButton.performClick();
        assertEquals("Hint: digit 2 of the code is 2", latestMessage(game));
    }

    @Test
    public void guessEditingStaysWithinTheCode() {
        VaultManager vault = openVault(30, false).vaultManager;
        // Deleting from an empty guess changes nothing. Digits past the third are ignored, so
        // "98765" shows "9 8 7", and one delete clears only the last slot.
        vault.inputDel.performClick();
        assertEquals("- - -", vault.currentGuess.getText().toString());
        enter(vault, "98765");
        assertEquals("9 8 7", vault.currentGuess.getText().toString());
        vault.inputDel.performClick();
        assertEquals("9 8 -", vault.currentGuess.getText().toString());
    }

    @Test
    public void endedVaultGivesNothing() {
        // An end date one hour in the past marks the card as Ended. Even the correct code is
        // refused with a toast and grants no keys.
        MainActivity game = openVault(-1, false);
        assertEquals("Ended", text(game.eventManager.activeEventsWrap.getChildAt(0), R.id.timeRemaining));
        enter(game.vaultManager, "427");
        game.vaultManager.unlockVaultButton.performClick();
        idle();
        assertEquals("The vault has closed", ShadowToast.getTextOfLatestToast());
        assertFalse(game.inventory.containsKey("Elven Key"));
    }

    @Test
    public void claimedVaultIsRefused() {
        // A claim stored before startup dims the unlock button from the start, and a correct code
        // is still refused.
        MainActivity game = openVault(30, true);
        assertEquals(0.3f, game.vaultManager.unlockVaultButton.getAlpha(), 0.001f);
        enter(game.vaultManager, "427");
        game.vaultManager.unlockVaultButton.performClick();
        idle();
        assertEquals("You have already unlocked this vault", ShadowToast.getTextOfLatestToast());
        assertFalse(game.inventory.containsKey("Elven Key"));
    }
}
