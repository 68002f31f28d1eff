/*
 * Builds every manager in onCreate, joins them through its own fields, and drives the game with a
 * once-a-second tick on the main thread that runs the bonfires, the devotion drain, the offering
 * session and a stats refresh when flagged. It holds the inventory, skill experience and avatars,
 * plus the shared UI helpers: the home screen that showTitle resets, the message log, the single
 * open dialog and the row builders the managers fill dialogs with. Online work starts with
 * DatabaseManager.start; once userinfo loads, onSignedIn starts the badge checks and the event,
 * shop, bounty and vault loads.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The game screen that Welcome's Continue opens: creates the managers and joins them, and holds
 * the screens, dialogs and messages that they show.
 */
public class MainActivity extends AppCompatActivity {

    /** How many different items the inventory holds. */
    static final int INVENTORY_SIZE = 100;

    DatabaseManager databaseManager;
    EventManager eventManager;
    BattleManager battleManager;
    AvatarManager avatarManager;
    BountyManager bountyManager;
    VaultManager vaultManager;
    ProfileBadges profileBadges;
    Bonfires bonfires;
    BonfireDisplay bonfireDisplay;
    GameUtils utils;
    /** The names of the equipped items. */
    List<String> equippedItems = new ArrayList<>();
    DevotionManager devotionManager;
    AreaData areaData;
    ExpTracker expTracker;
    ProgressTracker progressTracker;
    /** Experience per skill, and the experience each level needs (from level 1). */
    final Map<String, Long> skillExp = new LinkedHashMap<>();
    /**
     * Index level - 1 holds the experience that level needs, and the array's length is the top
     * level.
     */
    int[] skillLevelExp;
    /** The running skilling session, null when none. */
    SoulOfferingSession offeringSession;
    View soulInventoryView;
    InventoryAdapter inventoryAdapter;
    /** Set when the game's data or the active devotions change; the tick then refreshes the stats. */
    boolean dataDirty = false, devotionsDirty = false;

    Random random = new Random();
    /** The items the player owns, by name. */
    final Map<String, Long> inventory = new LinkedHashMap<>();
    List<String> itemNames;
    /** The avatars the player owns, as indexes into avatarManager.avatarList; selectedAvatar indexes this list. */
    List<Integer> unlockedAvatars = new ArrayList<>(Arrays.asList(0));
    int selectedAvatar = 0;
    /** The server's time at the last game tick, 0 before it is synced. */
    long serverTime = 0;
    /**
     * Bound to the main looper, so gameTick runs on the UI thread and may touch views directly.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());

    u1.BillingClient billing;
    boolean billingReady = false;
    /**
     * onTokenPurchase gives 10 tokens for the large pack and 1 for the other.
     */
    List<String> productIds = Arrays.asList("premium_tokens_small", "premium_tokens_large");
    List<u1.e_2> productDetails = new ArrayList<>();

    LayoutInflater inflater, layoutInflater;
    View currentScreen;
    ScrollView homeScreen;
    LinearLayout contentLayout, listContainer, dialogList, messageLog, badgeStrip;
    TextView screenTitle;
    AlertDialog dialog;
    int defaultTextColour = Color.rgb(230, 230, 230);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        inflater = layoutInflater = getLayoutInflater();
        currentScreen = homeScreen = findViewById(R.id.homeScreen);
        contentLayout = findViewById(R.id.contentLayout);
        screenTitle = findViewById(R.id.screenTitle);
        messageLog = findViewById(R.id.messageLog);
        badgeStrip = findViewById(R.id.badgeStrip);
        itemNames = Arrays.asList(getResources().getStringArray(R.array.items));
        skillLevelExp = getResources().getIntArray(R.array.skill_level_exp);
        soulInventoryView = findViewById(R.id.inventoryList);
        inventoryAdapter = new InventoryAdapter(this, findViewById(R.id.inventoryList));
        findViewById(R.id.backButton).setOnClickListener(v -> showTitle(getString(R.string.game_title)));

        // Managers exist before the first stats refresh and before sign-in, since refreshStats
        // reads bonfires and devotionManager, and the sign-in callbacks reach eventManager and
        // battleManager.
        databaseManager = new DatabaseManager(this);
        battleManager = new BattleManager();
        avatarManager = new AvatarManager();
        bountyManager = new BountyManager(this, databaseManager);
        vaultManager = new VaultManager(this, databaseManager);
        eventManager = new EventManager(this, databaseManager);
        profileBadges = new ProfileBadges(this, databaseManager);
        utils = new GameUtils(this);
        bonfires = new Bonfires(this);
        bonfireDisplay = new BonfireDisplay(this, findViewById(R.id.bonfireDisplay));
        areaData = new AreaData(getResources());
        expTracker = new ExpTracker();
        progressTracker = new ProgressTracker(this);
        devotionManager = new DevotionManager(this);
        findViewById(R.id.openDevotionAlter).setOnClickListener(v -> devotionManager.openDevotionAlter());
        findViewById(R.id.openDevotionSelector).setOnClickListener(v -> devotionManager.devotionSelector());
        findViewById(R.id.openEventsHub).setOnClickListener(v -> eventManager.openEventsHub());

        billing = new u1.BillingClient(this);
        // productDetails fills only once the connection callback runs, which billingReady then
        // marks.
        billing.startConnection(() -> {
            productDetails.addAll(billing.queryProducts(productIds));
            billingReady = true;
        });
        utils.refreshStats();
        databaseManager.start();
        // The first tick comes a second after creation; each tick schedules the next.
        ticker.postDelayed(this::gameTick, 1000);
    }

    /** Called once the player's userinfo document has loaded. */
    void onSignedIn(List<String> storedBadges) {
        // Badges are added and badgesLoaded set before the checks run.
        profileBadges.myStoredBadges.addAll(storedBadges);
        profileBadges.badgesLoaded = true;
        profileBadges.checkBadges();
        profileBadges.checkLoyaltyBadges();
        eventManager.getWeeklyEvent();
        eventManager.getPremiumShop();
        bountyManager.loadBounty();
        vaultManager.loadVault();
    }

    /** The game's once-a-second tick. */
    private void gameTick() {
        // Stays 0 while the clock is unsynced.
        serverTime = databaseManager.serverTimeSynced ? databaseManager.getServerTime() : 0;
        bonfires.reduceTime();
        devotionManager.reducePoints();
        runSkilling(1000);
        if (dataDirty || devotionsDirty) {
            // One refresh covers both flags, which are cleared first.
            dataDirty = devotionsDirty = false;
            utils.refreshStats();
        }
        ticker.postDelayed(this::gameTick, 1000);
    }

    /** The skilling loop: the running offering session makes one offering every SOUL_OFFERING_TIME ms. */
    private void runSkilling(long elapsedMs) {
        // Read once into a local, so the tick works on one session even if stopCurrentSkill clears
        // the field meanwhile.
        SoulOfferingSession session = offeringSession;
        if (session == null) {
            return;
        }
        session.elapsedMs += elapsedMs;
        if (session.elapsedMs >= DevotionManager.SOUL_OFFERING_TIME) {
            // Subtracting keeps the overshoot for the next offering instead of resetting it; at
            // most one offering happens per tick.
            session.elapsedMs -= DevotionManager.SOUL_OFFERING_TIME;
            devotionManager.offerSoul(session, devotionManager.soulOfferingExp.get(session.offeringIndex));
        }
    }

    /** Ends the running skilling session. */
    public void stopCurrentSkill() {
        // Only a running session triggers onSkillingStopped, so a second call does nothing.
        if (offeringSession != null) {
            offeringSession = null;
            devotionManager.onSkillingStopped();
        }
    }

    // Skills

    public int getSkillLevel(String skill) {
        long exp = skillExp.getOrDefault(skill, 0L);
        int level = 1;
        // With thresholds {0, 83, 174}, 100 exp passes 83 and stops at 174, giving level 2; exp at
        // or past the last entry gives the top level, skillLevelExp.length.
        while (level < skillLevelExp.length && exp >= skillLevelExp[level]) {
            level++;
        }
        return level;
    }

    /** Adds experience, with the devotions' experience bonus. */
    public void addSkillExp(String skill, long exp) {
        // The bonus is applied before adding, so stored experience already includes it.
        skillExp.merge(skill, devotionManager.checkExpBonus(exp), Long::sum);
    }

    /** Shows a skill's level and its progress to the next level in the view. */
    public void updateSkillProgress(View view, String skill) {
        int level = getSkillLevel(skill);
        long exp = skillExp.getOrDefault(skill, 0L);
        ((TextView) view.findViewById(R.id.skillLevel)).setText(skill + " Level " + level + " (" + formatNumber(exp) + " exp)");
        int progress = 100;
        // At the top level the bar stays full. With thresholds {0, 83, 174} and 100 exp: 100 *
        // (100 - 83) / (174 - 83) = 1,700 / 91 = 18 after integer division.
        if (level < skillLevelExp.length) {
            progress = (int) (100 * (exp - skillLevelExp[level - 1]) / (skillLevelExp[level] - skillLevelExp[level - 1]));
        }
        ((android.widget.ProgressBar) view.findViewById(R.id.skillProgressBar)).setProgress(progress);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick, which would otherwise keep rescheduling itself after the
        // screen is gone.
        ticker.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public String getSkillHighlightTimer() {
        return timeUntil(databaseManager.skillHighlightEnd);
    }

    public String getGodsTimer() {
        return timeUntil(databaseManager.godsEnd);
    }

    private String timeUntil(t5.p_2 end) {
        // A missing end, or one already passed, shows "N/A".
        long remaining = end == null ? 0 : end.i().getTime() - databaseManager.getServerTime();
        return remaining > 0 ? BountyManager.formatTime(remaining) : "N/A";
    }

    // Items

    public boolean itemExists(String name) {
        return itemNames.contains(name);
    }

    /** The item's image (item_ and its name in lower case letters and digits), or the placeholder. */
    public int getItemIcon(String name) {
        // "Iron Bar" looks up item_ironbar; a missing resource gives 0, and 0 or a null name falls
        // back to the placeholder.
        int icon = name == null ? 0 : getResources().getIdentifier("item_" + name.toLowerCase(Locale.UK).replaceAll("[^a-z0-9]", ""), "drawable", getPackageName());
        return icon != 0 ? icon : R.drawable.item_placeholder;
    }

    public boolean hasInventorySpace(String name) {
        // An item already held always fits; a new one needs fewer than INVENTORY_SIZE distinct
        // items.
        return inventory.containsKey(name) || inventory.size() < INVENTORY_SIZE;
    }

    /** Adds to the inventory; an "Avatar # Name" item unlocks that avatar instead. */
    public void addItem(long amount, String name, boolean showGain) {
        // Splits on "#" with any spaces around it: "Avatar # Knight" gives ["Avatar", "Knight"].
        String[] parts = name.split("\\s*#\\s*");
        // An unknown avatar name falls through and is added as an ordinary item.
        if (parts.length == 2 && parts[0].equals("Avatar") && avatarManager.getAvatar(parts[1]) != null) {
            // For avatars the amount is ignored, nothing enters the inventory, no gain message
            // shows, and an avatar already owned is not added twice.
            int index = avatarManager.avatarList.indexOf(avatarManager.getAvatar(parts[1]));
            if (!unlockedAvatars.contains(index)) {
                unlockedAvatars.add(index);
            }
            return;
        }
        inventory.merge(name, amount, Long::sum);
        updateInventory();
        if (showGain) {
            showMessage("+" + formatNumber(amount) + " " + name);
        }
    }

    public long getOwnedCount(String name) {
        return inventory.getOrDefault(name, 0L);
    }

    public void consumeItem(long amount, String name) {
        long left = getOwnedCount(name) - amount;
        // Using as many as owned or more removes the item rather than storing a count of zero or
        // less: 3 owned minus 5 removes it. The list is not redrawn here.
        if (left > 0) {
            inventory.put(name, left);
        } else {
            inventory.remove(name);
        }
    }

    public void updateInventory() {
        inventoryAdapter.refreshAll();
    }

    public int getSoulIconResource(String soul) {
        return getItemIcon(soul);
    }

    public int randomBetween(int min, int max) {
        return randomInt(min, max);
    }

    public int randomInt(int min, int max) {
        // Both ends are included: randomInt(1, 6) returns 1 to 6. If max is below min the bound is
        // not positive and Random.nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    public static String formatNumber(long number) {
        // UK grouping: 1234567 shows "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.UK).format(number);
    }

    /** A price in Premium Tokens. */
    public static String formatPrice(long price) {
        return formatNumber(price) + " PT";
    }

    // Billing

    public void launchPurchase(u1.e_2 product) {
        billing.launchPurchase(product, this::onTokenPurchase);
    }

    /** A paid pack adds its tokens (x1 or x10) to the player's userinfo document. */
    private void onTokenPurchase(u1.e_2 product, boolean paid) {
        if (!paid) {
            showToast("The purchase was not completed");
            return;
        }
        long tokens = product.productId.equals("premium_tokens_large") ? 10 : 1;
        // The local token count and the message change only after the userinfo write succeeds; a
        // failed write shows nothing.
        databaseManager.firestore.a("userinfo").d(databaseManager.currentUser.b.c).d(u7.s_2.b(tokens), "premiumTokens")
                .addOnSuccessListener(v -> {
                    databaseManager.userData.premiumTokens += tokens;
                    eventManager.updateTokens();
                    showNotification(R.drawable.item_premiumtoken, "Thank you!", "You received " + tokens + " Premium Tokens.");
                });
    }

    // Screens

    public void HideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void ShowView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** The Back control shows on every screen but the plain home one (under the game's title). */
    public void onScreenChanged() {
        // Reads the title, so showTitle calls this only after setting it.
        boolean home = currentScreen == homeScreen && getString(R.string.game_title).contentEquals(screenTitle.getText());
        findViewById(R.id.backButton).setVisibility(home ? View.GONE : View.VISIBLE);
    }

    public void refreshScreen() {
        onScreenChanged();
    }

    public void refreshLayout(View view) {
        view.requestLayout();
    }

    public void scrollToTop() {
        if (currentScreen instanceof ScrollView) {
            currentScreen.scrollTo(0, 0);
        }
    }

    /** Shows the home screen, emptied, under a title, with the current inventory; the caller fills contentLayout. */
    public void showTitle(String title) {
        // Hides whatever screen was shown before switching back to the home screen.
        HideView(currentScreen);
        ShowView(currentScreen = homeScreen);
        contentLayout.removeAllViews();
        updateInventory();
        screenTitle.setText(title);
        onScreenChanged();
        // Scrolls only when currentScreen is a ScrollView.
        scrollToTop();
    }

    // Messages and dialogs

    public void showMessage(String message) {
        addMessage(0, message);
    }

    public void showIconMessage(int icon, String title, String message) {
        addMessage(icon, title + " " + message);
    }

    public void showNotification(int icon, String title, String message) {
        showIconMessage(icon, title, message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The newest message goes on top; five are kept. */
    private void addMessage(int icon, String message) {
        TextView line = new TextView(this);
        line.setText(message);
        line.setTextColor(defaultTextColour);
        line.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        line.setCompoundDrawablePadding(8);
        messageLog.addView(line, 0);
        // Adding at index 0 puts the newest first; the sixth, oldest line is removed, keeping
        // five.
        if (messageLog.getChildCount() > 5) {
            messageLog.removeViewAt(5);
        }
    }

    /** Shows a held badge's icon beside the player's name, once. */
    public void showBadge(String name) {
        Badge badge = profileBadges.findBadge(name);
        // A badge not found, or already shown (found by its tag), adds nothing.
        if (badge == null || badgeStrip.findViewWithTag(name) != null) {
            return;
        }
        ImageView icon = new ImageView(this);
        icon.setTag(name);
        icon.setImageResource(badge.icon);
        badgeStrip.addView(icon, new LinearLayout.LayoutParams(48, 48));
    }

    /** Opens a dialog with an empty list, listContainer and dialogList both, for the caller to fill. */
    public void openListDialog(String title) {
        // The previous dialog is dismissed first, so dialog refers to the one on screen.
        closeDialog();
        // Both fields name the same layout, so callers may fill either.
        listContainer = dialogList = new LinearLayout(this);
        dialogList.setOrientation(LinearLayout.VERTICAL);
        dialogList.setPadding(24, 8, 24, 8);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(dialogList);
        dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Close", null).show();
    }

    public void openInfoDialog(String title) {
        openListDialog(title);
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog(int icon, String title, SpannableString message, String positive, String negative, Runnable onPositive, Runnable onNegative) {
        closeDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(positive, (d, w) -> runIfSet(onPositive));
        // A null or empty negative label leaves the dialog with only the positive button.
        if (negative != null && !negative.isEmpty()) {
            builder.setNegativeButton(negative, (d, w) -> runIfSet(onNegative));
        }
        dialog = builder.show();
    }

    private static void runIfSet(Runnable action) {
        // A null callback lets its button just close the dialog.
        if (action != null) {
            action.run();
        }
    }

    /** A row of an icon (child 0), a title and a description under it. */
    public RelativeLayout createInfoRow(int icon, String title, String description) {
        RelativeLayout row = createRow(icon, title);
        TextView desc = new TextView(this);
        desc.setId(View.generateViewId());
        desc.setText(description);
        desc.setTextColor(defaultTextColour);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Relies on createRow's order: child 0 is the image and child 1 the label, both with
        // generated ids for these rules.
        params.addRule(RelativeLayout.BELOW, row.getChildAt(1).getId());
        params.addRule(RelativeLayout.END_OF, row.getChildAt(0).getId());
        row.addView(desc, params);
        return row;
    }

    /** A row to choose: an icon, a title and a description. */
    public View createOptionView(int icon, String title, String description) {
        RelativeLayout option = createInfoRow(icon, title, description);
        option.setBackgroundColor(Color.rgb(42, 42, 54));
        return option;
    }

    /** A row of an icon (child 0, empty for -1) and a text. */
    public RelativeLayout createRow(int icon, String text) {
        RelativeLayout row = new RelativeLayout(this);
        row.setPadding(0, 12, 0, 12);
        ImageView image = new ImageView(this);
        image.setId(View.generateViewId());
        if (icon != -1) {
            image.setImageResource(icon);
        }
        // An icon of -1 sets no image and a zero width, so the text starts at the row's edge.
        row.addView(image, new RelativeLayout.LayoutParams(icon == -1 ? 0 : 64, 64));
        TextView label = new TextView(this);
        label.setId(View.generateViewId());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setPadding(16, 0, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.END_OF, image.getId());
        row.addView(label, params);
        return row;
    }
}
