/*
 * Tests the premium shop, whose items are documents under premiumShop/main/items and whose token
 * balance is stored in userinfo/Tester. The buy helper taps a row's buy button, confirms the
 * dialog if one appears, and idles so the store work completes. Each test then compares the local
 * state (inventory, userData, the labels) with the stored documents. The static flag
 * u1.BillingClient.paid decides whether a token-pack purchase reports payment.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.lansadex.cherrytree_idletextrpg.EventsHubTest.text;

import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PremiumShopTest extends GameTest {

    static u7.j_2 item(String id) {
        return doc("premiumShop", "main").a("items").d(id);
    }

    /**
     * Every stocked item gets a description built from its name, and "capped" marks an item that
     * can be bought once a day.
     */
    static void stock(String id, String name, long price, long amount, boolean capped) {
        put(item(id), "name", name, "description", "A fine " + name, "price", price, "amount", amount, "capped", capped);
    }

    /**
     * The balance is written before startGame so the game loads it at startup. The idle after
     * opening the shop lets the item query finish before any rows are counted.
     */
    private MainActivity openShop(long tokens) {
        put(doc("userinfo", "Tester"), "premiumTokens", tokens);
        MainActivity game = startGame();
        game.findViewById(R.id.openPremiumShop).performClick();
        idle();
        return game;
    }

    /** Taps the buy button of the shop's row at index and confirms. */
    private static void buy(MainActivity game, int index) {
        game.eventManager.premiumShopWrap.getChildAt(index).findViewById(R.id.buy).performClick();
        // The dialog only appears when the local checks pass. A refused tap leaves game.dialog
        // null and nothing to confirm.
        if (game.dialog != null && game.dialog.isShowing()) {
            game.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @After
    public void unpaid() {
        // The paid flag is static, so it is reset after each test to keep a paid state from
        // leaking into later tests.
        u1.BillingClient.paid = false;
    }

    @Test
    public void shopOpensListsItemsAndSellsOne() {
        // The row shows the amount ("x2") and the price in PT. Buying it with 20 tokens adds 2
        // keys and leaves 15, both locally and in the stored document.
        stock("key", "Elven Key", 5, 2, false);
        stock("badge", "Premium Badge", 50, 1, false);
        MainActivity game = openShop(20);
        EventManager shop = game.eventManager;
        assertEquals(1f, game.findViewById(R.id.openPremiumShop).getAlpha(), 0.001f);
        assertEquals(shop.premiumShopScreen, game.currentScreen);
        assertEquals(2, shop.premiumShopWrap.getChildCount());
        assertEquals("Elven Key x2", text(shop.premiumShopWrap.getChildAt(1), R.id.itemName));
        assertEquals("5 PT", text(shop.premiumShopWrap.getChildAt(1), R.id.buy));
        assertEquals("20", shop.myPremiumTokens.getText().toString());

        buy(game, 1);
        assertEquals(2L, (long) game.inventory.get("Elven Key"));
        assertEquals(15L, game.databaseManager.userData.premiumTokens);
        assertEquals(15L, (long) read(doc("userinfo", "Tester")).h("premiumTokens"));
        assertEquals("15", shop.myPremiumTokens.getText().toString());
    }

    @Test
    public void tooFewTokensAreRefusedLocallyAndInTheTransaction() {
        stock("key", "Elven Key", 5, 1, false);
        MainActivity game = openShop(4);
        // With 4 tokens against a price of 5, the purchase is refused before any dialog opens.
        buy(game, 0);
        assertEquals("You don't have enough Premium Tokens", ShadowToast.getTextOfLatestToast());
        assertNull(game.dialog);

        // Only the local balance is raised. The purchase passes the local check but is refused
        // inside the transaction, which reads the stored 4, so the key is not granted and the
        // stored balance stays at 4.
        game.databaseManager.userData.premiumTokens = 100;
        buy(game, 0);
        assertEquals("You don't have enough Premium Tokens", ShadowToast.getTextOfLatestToast());
        assertFalse(game.inventory.containsKey("Elven Key"));
        assertEquals(4L, (long) read(doc("userinfo", "Tester")).h("premiumTokens"));
    }

    @Test
    public void refusedWriteShowsAnError() {
        stock("key", "Elven Key", 5, 1, false);
        MainActivity game = openShop(10);
        // With writes to userinfo denied, the buy shows "Error" and leaves both the inventory and
        // the local balance of 10 untouched.
        u7.DocumentStore.getInstance().denyWrites("userinfo");
        buy(game, 0);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertFalse(game.inventory.containsKey("Elven Key"));
        assertEquals(10L, game.databaseManager.userData.premiumTokens);
    }

    @Test
    public void cappedItemSellsOnceADay() {
        stock("chest", "Elven Chest", 1, 1, true);
        MainActivity game = openShop(10);
        // The second same-day buy is refused, and the first leaves a purchasedAt record under
        // purchases/uid-1/items/chest. A fresh game reads that record and dims the row to 0.4.
        buy(game, 0);
        buy(game, 0);
        assertEquals("You have already purchased this item today", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, (long) game.inventory.get("Elven Chest"));
        assertTrue(read(doc("premiumShop", "main").a("purchases").d("uid-1").a("items").d("chest")).j("purchasedAt") != null);

        // A new session finds today's purchase and dims the row.
        MainActivity again = startGame();
        again.findViewById(R.id.openPremiumShop).performClick();
        assertEquals(0.4f, again.eventManager.premiumShopWrap.getChildAt(0).getAlpha(), 0.001f);
    }

    @Test
    public void counterItemsGoToTheirCountersNotTheInventory() {
        // A Pass Token purchase of amount 3 raises passTokens by 3, both stored and shown, and
        // adds nothing to the inventory.
        stock("pass", "Pass Token", 2, 3, false);
        MainActivity game = openShop(10);
        buy(game, 0);
        assertEquals(3L, game.databaseManager.userData.passTokens);
        assertEquals(3L, (long) read(doc("userinfo", "Tester")).h("passTokens"));
        assertEquals("3", game.eventManager.myPassTokens.getText().toString());
        assertTrue(game.inventory.isEmpty());
    }

    @Test
    public void randomGoldenToolAndAvatarItems() {
        stock("a", "Random Golden Tool", 1, 1, false);
        stock("b", "Avatar#Knight", 1, 1, false);
        stock("c", "Avatar # Wizard", 1, 1, false);
        MainActivity game = openShop(10);
        // Only the part after "#" is shown as the item name. Knight unlocks avatar 1 and Wizard
        // unlocks avatar 2.
        assertEquals("Knight", text(game.eventManager.premiumShopWrap.getChildAt(1), R.id.itemName));
        // The golden-tool buy grants exactly one item from eventManager.goldenTools. With three
        // 1-token buys succeeding out of four taps, the balance goes 10 → 8 → 7.
        buy(game, 0);
        assertEquals(1, game.inventory.size());
        assertTrue(game.eventManager.goldenTools.contains(game.inventory.keySet().iterator().next()));
        buy(game, 1);
        assertTrue(game.unlockedAvatars.contains(1));
        assertEquals(8L, game.databaseManager.userData.premiumTokens);
        // An owned avatar is not sold again, with spaces around the "#" too.
        buy(game, 2);
        buy(game, 2);
        assertTrue(game.unlockedAvatars.contains(2));
        assertEquals(7L, game.databaseManager.userData.premiumTokens);
    }

    @Test
    public void tokenPacksArePricedAndAnsweredUnpaid() {
        stock("key", "Elven Key", 5, 1, false);
        MainActivity game = openShop(0);
        View small = game.eventManager.tokenPurchase1;
        // The small pack's price text is the fourth child of its layout.
        assertEquals("£0.99", ((android.widget.TextView) ((android.widget.LinearLayout) small).getChildAt(3)).getText().toString());
        // While unpaid, the purchase is reported as not completed and the balance stays at 0. Once
        // paid is set, the second pack writes 10 tokens to the store and the label shows them.
        small.performClick();
        idle();
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, game.databaseManager.userData.premiumTokens);

        u1.BillingClient.paid = true;
        game.eventManager.tokenPurchase2.performClick();
        idle();
        assertEquals(10L, (long) read(doc("userinfo", "Tester")).h("premiumTokens"));
        assertEquals("10", game.eventManager.myPremiumTokens.getText().toString());
    }
}
