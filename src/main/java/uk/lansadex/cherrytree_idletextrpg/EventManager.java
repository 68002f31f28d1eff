/*
 * Runs the community-events features: it loads the active weekly skilling challenge and the
 * premium shop from the remote store, builds the events hub, shop and challenge screens lazily
 * from view stubs, and runs store transactions for progress uploads, reward claims and shop
 * purchases. Skilling actions enter through checkWeeklyEvent, which feeds bounty progress kept by
 * BountyManager and challenge progress kept in storedProgress and myProgress; updateProgress later
 * sends the stored part in one batch at most every ten minutes. Leaderboards are built one per
 * challenge method, filled on demand from participant records plus each player's userinfo record,
 * and reused by ClaimReward to decide between the top-3 and participant rewards. Shared fields
 * such as activeChallenge, claimedReward, premiumShopItems and capItemsPurchased link the paths,
 * so getWeeklyEvent must succeed before the challenge screen or progress tracking works, and
 * getPremiumShop must finish before openPremiumShop shows anything.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the activity and its DatabaseManager and reaches the vault, bounty, battle and avatar
 * managers through the activity, so it needs a fully set-up MainActivity before any screen is
 * opened.
 */
public class EventManager
{
    MainActivity activity;
    DatabaseManager databaseManager;

    // Community Events Hub
    LinearLayout activeEventsWrap, upcomingEventsWrap, highlightedEventsWrap;
    /**
     * Cards and timer labels are kept after generateEvents builds the hub, so updateEvents can
     * refresh their text without inflating the cards again.
     */
    ConstraintLayout vaultView, challengeView, eventBoostView;
    TextView serverTimeView, eventBoostTitle, eventBoostInfo, eventBoostTimer, vaultTimer, skillTimer, skillText,
             baTimer, baText, godsTimer, godsText, challengeTimer;
    /**
     * Formats times as hours and minutes followed by the literal text UTC, for example 14:05 UTC,
     * in the UTC zone whatever the device zone is.
     */
    private final SimpleDateFormat utcDateFormat = createUtcDateFormat();

    // Premium Shop
    LinearLayout premiumShopWrap;
    /**
     * Token counters on the shop screen; they stay null until setShopUI inflates that screen, so
     * updateTokens must not run before the shop has been opened once.
     */
    TextView myPremiumTokens, myPassTokens;
    /**
     * Two purchase rows whose child views at index 1 and 3 hold the quantity label and the price,
     * as setPurchases writes them.
     */
    LinearLayout tokenPurchase1, tokenPurchase2;

    // Weekly Challenge
    TextView learnMore, title, desc, selectLeaderboard, timeRemaining, claimReward;
    LinearLayout leaderboardWrap;

    /**
     * Each screen is null until its stub is inflated on first open; the null check doubles as the
     * flag that inflation has already happened, since a stub can be inflated once.
     */
    ScrollView communityEventsScreen, premiumShopScreen, challengeScreen;

    /**
     * Only stores the references; no view or store work happens until one of the open or get
     * methods is called.
     */
    public EventManager(MainActivity activity, DatabaseManager databaseManager)
    {
        this.activity = activity;
        this.databaseManager = databaseManager;
    }

    /**
     * Ten minutes in milliseconds; the gap between challenge progress uploads and between bounty
     * uploads.
     */
    private static final long UPDATE_INTERVAL = 600000;
    /**
     * Cap on challenge progress held locally between two uploads, summed across all methods.
     */
    private static final long MAX_PROGRESS_PER_INTERVAL = 200;

    /**
     * True while a progress transaction is in flight, so updateProgress starts no second upload
     * until the result or error handler clears it.
     */
    private boolean updatingProgress = false;

    /**
     * Wall-clock milliseconds of the last challenge upload and the last counted action;
     * onChallengeLoaded sets both to the load time.
     */
    long lastUpdate = 0, lastProgress = 0;

    /**
     * Null until onWeeklyEventResult accepts a complete and available challenge; set back to null
     * after ten failed uploads, which stops all challenge tracking.
     */
    WeeklyChallenge activeChallenge = null;

    /**
     * Per-method progress not yet uploaded. Amounts taken for an upload are subtracted here and
     * added back on failure, so entries can sit at zero until a successful upload removes them.
     */
    private final Map<String, Long> storedProgress = new ConcurrentHashMap<>();

    /**
     * Per-method progress shown to the player: seeded from the participant record by
     * onMyProgressResult and raised locally with every counted action, whether or not it has been
     * uploaded yet.
     */
    Map<String, Long> myProgress = new HashMap<>();

    /**
     * Counts failed challenge uploads across the session; the tenth failure drops activeChallenge.
     */
    int failures = 0;

    /**
     * One entry per challenge method, appended by onChallengeLoaded and looked up by name in
     * loadLeaderboard.
     */
    List<Leaderboard> leaderboards = new ArrayList<>();
    List<PremiumShopItem> premiumShopItems = new ArrayList<>();

    /**
     * claimedReward mirrors the participant record and blocks repeat claims; purchasesSet stops
     * setPurchases from rewiring the token rows; generatedEvents makes openEventsHub build the hub
     * cards once and refresh them afterwards.
     */
    boolean claimedReward = false, rewardAvailable = false, purchasesSet = false, generatedEvents = false, addedSkill = false;

    /**
     * Shop item ids bought today for capped items; only the keys are read through containsKey, so
     * entries added after a local purchase carry a null value.
     */
    Map<String, t5.p_2> capItemsPurchased = new HashMap<>();

    /**
     * The end of the running seasonal event, from the store's highlights; null when none runs.
     */
    t5.p_2 seasonalEventEnd = null;

    /**
     * True only while an end is known and the server time in milliseconds is before that end,
     * taken through i() as a Date.
     */
    public boolean isEventActive()
    {
        return seasonalEventEnd != null && databaseManager.getServerTime() < seasonalEventEnd.i().getTime();
    }

    /**
     * The seven tools a Random Golden Tool purchase picks from; grantReward chooses one by a
     * random index into this list.
     */
    List<String> goldenTools = new ArrayList<>(Arrays.asList(
            "Golden Pickaxe", "Golden Hatchet", "Golden Halo", "Golden Thieving Gloves", "Golden Scythe", "Golden Compass", "Golden Fishing Rod"));

    /**
     * Reads the active challenge record once; nothing happens offline, without a signed-in user,
     * or before a server date is known, because the end-date check needs server time.
     */
    public void getWeeklyEvent()
    {
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.getServerDate() == null || databaseManager.offlineMode) {
            return;
        }

        // Only success is handled, so a failed read leaves activeChallenge as it was.
        databaseManager.firestore.a("skillingChallenges").d("activeChallenge").b().addOnSuccessListener(this::onWeeklyEventResult);
    }

    /**
     * Builds a WeeklyChallenge from the record, then loads the leaderboards and the player's own
     * progress.
     */
    private void onWeeklyEventResult(u7.k_2 snapshot)
    {
        // A missing record means there is no challenge, and activeChallenge stays unchanged.
        if (!snapshot.c()) {
            return;
        }

        String id = snapshot.i("id");
        String name = snapshot.i("name");
        String skill = snapshot.i("skill");
        // An absent or non-list methods field gives an empty list, which the check below rejects.
        List<String> methods = getStringList(snapshot, "methods");
        String description = snapshot.i("description");
        t5.p_2 endDate = snapshot.j("endDate");
        Boolean available = snapshot.e("available");
        // The interval is in seconds; checkWeeklyEvent multiplies it by 1000 to space out counted
        // actions.
        long interval = DatabaseManager.getLong(snapshot, "interval");

        // Any missing field, a non-positive interval or available set to false rejects the whole
        // challenge, so activeChallenge is never half filled.
        if (id == null || name == null || skill == null || methods.isEmpty() || description == null || endDate == null || available == null
                || interval <= 0 || !available) {
            return;
        }

        WeeklyChallenge challenge = new WeeklyChallenge();

        challenge.name = name;
        challenge.id = id;
        challenge.endDate = endDate;
        challenge.ended = false;
        challenge.skill = skill;
        challenge.methods = methods;
        challenge.description = description;
        challenge.available = true;
        challenge.interval = interval;

        // The challenge is set even when already ended, so players can still open it and claim
        // rewards.
        activeChallenge = challenge;

        // Seconds of the end timestamp compared against the server time in milliseconds
        if (databaseManager.getServerTime() >= endDate.a * 1000L) {
            activeChallenge.ended = true;
        }

        // onChallengeLoaded must run before any leaderboard is loaded or a reward is checked,
        // because both work on the leaderboards list it fills.
        onChallengeLoaded();
        getMyProgress();
    }

    /**
     * Reads this player's participant record, keyed by currentUser.b.a, to seed myProgress and
     * claimedReward.
     */
    private void getMyProgress()
    {
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null) {
            return;
        }

        // The same value keys the participant record in updateProgress and rewardPrize, and is
        // matched by inTop3 against leaderboard entries.
        String participantId = databaseManager.currentUser.b.a;

        databaseManager.firestore.a("skillingChallenges").d("activeChallenge").a("participants").d(participantId).b()
            .addOnSuccessListener(this::onMyProgressResult);
    }

    /**
     * Without a participant record the player has no uploaded progress, so myProgress and
     * claimedReward keep their defaults.
     */
    private void onMyProgressResult(u7.k_2 snapshot)
    {
        if (!snapshot.c()) {
            return;
        }

        // Only the challenge's own methods are copied; other fields on the record, such as
        // totalProgress, do not enter myProgress.
        for (String method : activeChallenge.methods)
        {
            Long progress = snapshot.h(method);

            if (progress != null) {
                myProgress.put(method, progress);
            }
        }

        // A missing or non-boolean flag counts as not claimed.
        claimedReward = Boolean.TRUE.equals(snapshot.e("claimedReward"));
    }

    /**
     * Keeps only the String elements of a list field; for example a field holding Fishing, 5 and
     * Cooking gives Fishing and Cooking, and a missing or non-list field gives an empty list.
     */
    private List<String> getStringList(u7.k_2 snapshot, String field)
    {
        ArrayList<String> list = new ArrayList<>();

        Object value = snapshot.d(field);

        if (value instanceof List)
        {
            for (Object item : (List<?>) value)
            {
                if (item instanceof String) {
                    list.add((String) item);
                }
            }
        }

        return list;
    }

    /**
     * Formats the time left in the active challenge as days and hours, hours and minutes, or
     * minutes alone, and returns Expired when there is no challenge, it has ended or no time is
     * left.
     */
    @SuppressLint("SetTextI18n")
    public String getTimeRemaining()
    {
        if (activeChallenge != null)
        {
            t5.p_2 time = activeChallenge.endDate;

            if (!activeChallenge.ended)
            {
                // Milliseconds left, from the end date converted through i() minus the server
                // time.
                long remaining = time.i().getTime() - databaseManager.getServerTime();

                if (remaining > 0)
                {
                    // Example: 90061000 ms left gives 1 day, 25 hours mod 24 = 1 hour and 1501
                    // minutes mod 60 = 1 minute, so the result is 1d 1h; the minutes appear only
                    // once under a day remains.
                    long remainingDays = remaining / (24 * 60 * 60 * 1000);
                    long remainingHours = (remaining / (60 * 60 * 1000)) % 24;
                    long remainingMinutes = (remaining / (60 * 1000)) % 60;

                    if (remainingDays > 0) {
                        return remainingDays + "d " + remainingHours + "h";
                    }
                    if (remainingHours > 0) {
                        return remainingHours + "h " + remainingMinutes + "m";
                    }
                    return remainingMinutes + "m";
                }
            }
        }

        return "Expired";
    }

    /**
     * Builds the formatter used by setTime; the UK locale fixes the digits and the zone is forced
     * to UTC.
     */
    private static SimpleDateFormat createUtcDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm 'UTC'", Locale.UK);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format;
    }

    /**
     * Loads the shop items and then this player's purchases; the chain ends in setShopItems, which
     * enables the shop button, so the shop cannot be opened until both reads succeed.
     */
    public void getPremiumShop()
    {
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.getServerDate() == null) {
            return;
        }

        String userId = databaseManager.currentUser.b.a;

        // The user id is captured now, so the purchases read that follows uses the same account
        // even if currentUser changes meanwhile.
        databaseManager.firestore.a("premiumShop").d("main").a("items").a()
            .addOnSuccessListener(s -> onPremiumShopResult(userId, s));
    }

    /**
     * Adds the three highlight cards (skill, battle area, gods) and keeps their text and timer
     * views so updateHighlights can rewrite them; the skill text switch is repeated in
     * updateHighlights and both must be changed together.
     */
    @SuppressLint("SetTextI18n")
    private void addHighlights()
    {
        // Any skill other than the four listed falls to the default text.
        String skillDesc = switch (activity.databaseManager.highlightedSkill) {
            case "Mining" -> "The current highlighted skill is Mining, there's a 10% chance to double all ores mined!";
            case "Forestry" -> "The current highlighted skill is Forestry, there's a 10% chance to double all logs chopped!";
            case "Fishing" -> "The current highlighted skill is Fishing, there's a 10% chance to double all your catches!";
            case "Thieving" -> "The current highlighted skill is Thieving, your daily safecracking limit is increased and you have 100% success rate while Pickpocketing!";
            default -> "No current highlighted skill";
        };

        View skill = addHighlightView(highlightedEventsWrap, "Highlighted Skill", skillDesc);
        skillText = skill.findViewById(R.id.info);
        skillTimer = skill.findViewById(R.id.timeRemaining);

        if (skillTimer != null) {
            skillTimer.setText(activity.getSkillHighlightTimer());
        }

        String highlightedArea = activity.battleManager.highlightedArea;
        // Time left in the current hour, rounded up to whole minutes
        long areaTime = (activity.databaseManager.serverTimeSynced ? 3600000L - activity.databaseManager.getServerTime() % 3600000L : 0L) + 59999L;
        // Example: 1000000 ms into the hour leaves 2600000 ms; adding 59999 gives 2659999, which
        // divides to 44 minutes, the 43.3 minutes left rounded up. When server time is not synced
        // the sum is 59999, so the card shows 0m.
        long areaTimeMinutes = areaTime / 60000;
        View ba = addHighlightView(highlightedEventsWrap, "Highlighted Battle Area", "The current highlighted battle area is " + highlightedArea);
        baText = ba.findViewById(R.id.info);
        baTimer = ba.findViewById(R.id.timeRemaining);
        if (baTimer != null) {
            baTimer.setText(areaTimeMinutes + "m");
        }

        ArrayList<String> activeGods = activity.battleManager.activeGods;
        // Several gods are joined with an ampersand, for example Ares & Zeus; null or empty shows
        // None.
        String gods = activeGods != null && !activeGods.isEmpty() ? String.join(" & ", activeGods) : "None";
        View gView = addHighlightView(highlightedEventsWrap, "Active Gods", "The current active Gods are " + gods + ". Defeat them in Kingdom of the Gods!");
        godsText = gView.findViewById(R.id.info);
        godsTimer = gView.findViewById(R.id.timeRemaining);

        if (godsTimer != null) {
            godsTimer.setText(activity.getGodsTimer());
        }
    }

    /**
     * Inflates the shop screen on first use and looks up its views; later calls return at once
     * because premiumShopScreen is set.
     */
    @SuppressLint("SetTextI18n")
    private void setShopUI()
    {
        if (premiumShopScreen != null) {
            return;
        }

        ViewStub stub = activity.findViewById(R.id.premiumShopStub);

        premiumShopScreen = (ScrollView) stub.inflate();

        premiumShopWrap = premiumShopScreen.findViewById(R.id.premiumShopWrap);
        myPremiumTokens = premiumShopScreen.findViewById(R.id.myPremiumTokens);
        myPassTokens = premiumShopScreen.findViewById(R.id.myPassTokens);
        tokenPurchase1 = premiumShopScreen.findViewById(R.id.tokenPurchase1);
        tokenPurchase2 = premiumShopScreen.findViewById(R.id.tokenPurchase2);
    }

    /**
     * Records which capped items were bought on the same calendar day as the server date, then
     * enables the shop button.
     */
    private void setShopItems(u7.h0_2 snapshots)
    {
        capItemsPurchased.clear();

        // When no server date is known, no purchase counts as today, so capped items look
        // available until the transaction decides.
        Date today = databaseManager.getServerDate();

        for (u7.k_2 snapshot : snapshots)
        {
            t5.p_2 purchasedAt = snapshot.j("purchasedAt");

            if (purchasedAt != null)
            {
                Date purchaseDate = purchasedAt.i();

                // Both dates are turned into calendar days in the device's default zone, so the
                // day boundary follows the device zone, not UTC.
                boolean isToday = today != null && purchaseDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                        .isEqual(today.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

                if (isToday) {
                    // The key is the purchase record id, matched against PremiumShopItem.id, which
                    // comes from the item record the same way.
                    capItemsPurchased.put(snapshot.g(), purchasedAt);
                }
            }
        }

        // Reached only after the purchases read succeeds; an empty purchase list still enables the
        // shop.
        grabbedShop();
    }

    /**
     * Makes the shop button fully opaque and clickable; until then it keeps whatever look and
     * handler the layout gave it.
     */
    private void grabbedShop()
    {
        activity.findViewById(R.id.openPremiumShop).setAlpha(1);
        activity.findViewById(R.id.openPremiumShop).setOnClickListener(v -> openPremiumShop());
    }

    /**
     * Turns the item records into PremiumShopItem objects, then reads the player's purchase
     * records for the daily caps.
     */
    @SuppressLint("SetTextI18n")
    private void onPremiumShopResult(String userId, u7.h0_2 snapshots)
    {
        // With no item records the purchases read is skipped, so the shop button is not enabled.
        if (snapshots.b.b.a.isEmpty()) {
            return;
        }

        // An invalid record ends the whole method: items added before it stay in premiumShopItems,
        // but the purchases read and the shop button setup do not happen.
        for (u7.k_2 snapshot : snapshots)
        {
            if (!snapshot.c()) {
                return;
            }

            String name = snapshot.i("name");
            String desc = snapshot.i("description");
            long price = DatabaseManager.getLong(snapshot, "price");
            long amount = DatabaseManager.getLong(snapshot, "amount");
            boolean capped = Boolean.TRUE.equals(snapshot.e("capped"));
            String docId = snapshot.g();

            // Items need a name, a description and a positive price and amount; capped defaults to
            // false when absent.
            if (name == null || desc == null || price <= 0 || amount <= 0) {
                return;
            }

            PremiumShopItem item = new PremiumShopItem();

            item.name = name;
            item.description = desc;
            item.amount = amount;
            item.price = price;
            item.capped = capped;
            item.id = docId;

            premiumShopItems.add(item);
        }

        // Purchases sit under the item collection, keyed first by user id and then by item id.
        databaseManager.firestore.a("premiumShop").d("main").a("purchases").d(userId).a("items").a()
            .addOnSuccessListener(this::setShopItems);
    }

    /**
     * Fills the two token rows with their quantity labels, prices and purchase handlers once
     * billing details are ready; until then it returns early and is tried again on the next shop
     * open.
     */
    private void setPurchases()
    {
        if (purchasesSet) {
            return;
        }

        ((TextView) tokenPurchase1.getChildAt(1)).setText("x1");
        ((TextView) tokenPurchase2.getChildAt(1)).setText("x10");

        // Both product ids must be present because productDetails is read at the same index as
        // productIds.
        if (!activity.billingReady || activity.productDetails.isEmpty() || !activity.productIds.contains("premium_tokens_small") || !activity.productIds.contains("premium_tokens_large")) {
            return;
        }

        // The index of each id in productIds picks the matching entry in productDetails.
        u1.e_2 smallToken = activity.productDetails.get(activity.productIds.indexOf("premium_tokens_small"));
        u1.e_2 largeToken = activity.productDetails.get(activity.productIds.indexOf("premium_tokens_large"));

        if (smallToken == null || largeToken == null) {
            return;
        }

        ((TextView) tokenPurchase1.getChildAt(3)).setText(Objects.requireNonNull(smallToken.a()).a);
        ((TextView) tokenPurchase2.getChildAt(3)).setText(Objects.requireNonNull(largeToken.a()).a);

        // Each row launches the purchase of the product captured here, the small token pack for
        // the first row and the large pack for the second.
        tokenPurchase1.setOnClickListener(view -> onPurchaseTokenClicked(smallToken, view));
        tokenPurchase2.setOnClickListener(view -> onSecondTokenPurchaseClicked(largeToken, view));

        purchasesSet = true;
    }

    /**
     * Inflates the challenge screen on first open and fills it from activeChallenge; it runs only
     * once, so the title, description and claim button reflect the challenge as it was at that
     * first open.
     */
    private void setChallengeUI()
    {
        if (challengeScreen != null) {
            return;
        }

        ViewStub stub = activity.findViewById(R.id.challengeStub);

        challengeScreen = (ScrollView) stub.inflate();

        learnMore = challengeScreen.findViewById(R.id.learnMore);
        title = challengeScreen.findViewById(R.id.title);
        desc = challengeScreen.findViewById(R.id.desc);
        timeRemaining = challengeScreen.findViewById(R.id.timeRemaining);
        selectLeaderboard = challengeScreen.findViewById(R.id.selectLeaderboard);
        leaderboardWrap = challengeScreen.findViewById(R.id.leaderboardWrap);
        claimReward = challengeScreen.findViewById(R.id.claimReward);

        // activeChallenge is non-null here because openWeeklyChallenge checks it before calling
        // this.
        title.setText(activeChallenge.name);
        desc.setText("Participate in leaderboards for specific skilling methods. Click the button above for more information! " + activeChallenge.description + "!");

        updateTimer();

        learnMore.setOnClickListener(view -> showChallengeInfo(view));
        selectLeaderboard.setOnClickListener(view -> onSelectLeaderboardClicked(view));

        // The claim button is hidden until the challenge has ended; once shown it is dimmed to 0.3
        // if the reward was already claimed, but still clickable, and ClaimReward returns early in
        // that case.
        if (!activeChallenge.ended) {
            activity.HideView(claimReward);
            return;
        }

        activity.ShowView(claimReward);

        if (claimedReward) {
            claimReward.setAlpha(0.3f);
        }

        claimReward.setOnClickListener(view -> onClaimClicked(view));
    }

    private void onClaimClicked(View view) {
        ClaimReward();
    }

    /**
     * Fills the info dialog with three fixed rows and then one row per challenge method, in the
     * order the challenge lists them.
     */
    private void showChallengeInfo(View view)
    {
        activity.openInfoDialog("Weekly Challenge Info");

        RelativeLayout info1 = activity.createInfoRow(R.drawable.help, "How does it work?",
                "Simply carry out any of challenges below to participate in the leaderboards and earn rewards. Challenges last 5 Days, and players will then have 2 days to claim their rewards before the next challenge! Your score stacks up, and is uploaded to the server every 10 minutes.");

        activity.dialogList.addView(info1);

        RelativeLayout info2 = activity.createInfoRow(R.drawable.item_premiumtoken, "Rewards",
                "Rewards are based on your total progress across all challenges. 500+ grants 1 Premium Token, 2,000+ gives 2 Premium Tokens and the Top 3 players from each leaderboard will receive 5 Premium Tokens! Players will be able to collect their rewards once the challenge has ended.");

        activity.dialogList.addView(info2);

        RelativeLayout info3 = activity.createInfoRow(R.drawable.thumbsup, "Fair Play",
                "To make things a little fairer, and the competition more fun, there is a cap of 3 seconds for each skilling action. Meaning even if you're Fishing speed is 0.9 seconds, you will only get 1 action entry every 3 seconds.");

        activity.dialogList.addView(info3);

        // The rows pass -1, matching the method rows in onSelectLeaderboardClicked.
        for (String method : activeChallenge.methods)
        {
            RelativeLayout row = activity.createRow(-1, method);

            activity.dialogList.addView(row);
        }
    }

    /**
     * Lists one clickable row per challenge method; choosing one closes the dialog and shows that
     * method's leaderboard.
     */
    private void onSelectLeaderboardClicked(View view)
    {
        activity.openInfoDialog("Select a Leaderboard");

        for (String method : activeChallenge.methods)
        {
            View item = activity.createRow(-1, method);

            activity.dialogList.addView(item);

            // The method name is captured per row, so each click loads its own leaderboard.
            item.setOnClickListener(v -> onLeaderboardChosen(method, v));
        }
    }

    /**
     * Closes the dialog first, then loads the board and shows the chosen method name on the
     * selector.
     */
    private void onLeaderboardChosen(String leaderboard, View view)
    {
        activity.closeDialog();

        loadLeaderboard(leaderboard);

        selectLeaderboard.setText(leaderboard);
    }

    /**
     * Shows a board at once from what is cached, and when it has not been loaded yet also starts a
     * load that shows it again once complete.
     */
    private void loadLeaderboard(String leaderboard)
    {
        Leaderboard toLoad = leaderboards.stream()
                .filter(l -> l.name.equals(leaderboard))
                .findFirst()
                .orElse(null);

        if (toLoad == null)
        {
            activity.showToast("Leaderboard not found");
            return;
        }

        // A board marked loaded is reused without another read, so its rankings stay as first
        // fetched for the session.
        if (!toLoad.loaded)
        {
            databaseManager.showLoading();

            Task<Leaderboard> task = getLeaderboard(toLoad);

            task.addOnSuccessListener(l -> onLeaderboardLoadedResult(toLoad, l))
                .addOnFailureListener(this::onLeaderboardLoadFailure);
        }

        // Runs before any load finishes, so an unloaded board first shows only the player's own
        // progress row.
        showLeaderboard(toLoad);
    }

    /**
     * The result is the same Leaderboard object that combineLeaderboardResults filled, so showing
     * the original is enough.
     */
    private void onLeaderboardLoadedResult(Leaderboard leaderboard, Leaderboard result)
    {
        databaseManager.hideLoading();

        showLeaderboard(leaderboard);
    }

    private void onLeaderboardLoadFailure(Exception e) {
        databaseManager.hideLoading();
    }

    /**
     * Inflates one hub card into the holder with the given image, title, description and tag,
     * attaches it and returns it so callers can find its timer view.
     */
    @SuppressLint("SetTextI18n")
    private ConstraintLayout addEventView(LinearLayout holder, String title, String desc, String tag, int drawable)
    {
        ConstraintLayout view = (ConstraintLayout) activity.inflater.inflate(R.layout.hubevent, holder, false);

        ((ImageView) view.findViewById(R.id.image)).setImageResource(drawable);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.info)).setText(desc);
        ((TextView) view.findViewById(R.id.eventTag)).setText(tag);

        holder.addView(view);

        return view;
    }

    @SuppressLint("SetTextI18n")
    private ConstraintLayout addHighlightView(LinearLayout holder, String title, String desc)
    {
        ConstraintLayout view = (ConstraintLayout) activity.inflater.inflate(R.layout.hubhighlight, holder, false);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.info)).setText(desc);

        holder.addView(view);

        return view;
    }

    /**
     * Returns a task for a filled leaderboard: a failed task for null, the cached board when
     * loaded, or a query on participant records followed by per-player lookups.
     */
    private Task<Leaderboard> getLeaderboard(Leaderboard leaderboard)
    {
        if (leaderboard == null) {
            return Tasks.forException(new IllegalArgumentException("Leaderboard cannot be null"));
        }

        if (leaderboard.loaded) {
            return Tasks.forResult(leaderboard);
        }

        // The query is built from the method name and the value 10; combineLeaderboardResults also
        // stops at ten entries.
        return databaseManager.firestore.a("skillingChallenges").d("activeChallenge").a("participants")
            .c(leaderboard.name).b(10L).a().continueWithTask(task -> checkLeaderboardEntries(leaderboard, task));
    }

    /**
     * Turns the query result into one lookup task per qualifying participant and combines them
     * once every lookup has finished.
     */
    private Task<Leaderboard> checkLeaderboardEntries(Leaderboard leaderboard, Task<u7.h0_2> task)
    {
        if (!task.isSuccessful())
        {
            Exception e = task.getException();

            return Tasks.forException(e != null ? e : new Exception("Failed to load " + leaderboard.name));
        }

        u7.h0_2 querySnapshot = task.getResult();

        if (querySnapshot == null) {
            return Tasks.forException(new Exception("Leaderboard query returned null"));
        }

        List<Task<LeaderboardEntry>> entryTasks = new ArrayList<>();

        // Entry tasks are added in query order, and combineLeaderboardResults keeps that order, so
        // ranks follow the query.
        for (u7.g0_2 snapshot : querySnapshot)
        {
            String nameId = snapshot.i("displayName");
            String userId = snapshot.g();
            long amount = DatabaseManager.getLong(snapshot, leaderboard.name);

            // Records without a name or with no progress in this method are skipped before any
            // lookup is made.
            if (nameId == null || nameId.trim().isEmpty() || amount <= 0) {
                continue;
            }

            // displayName holds the userinfo key written by buildProgressTransaction, so it is
            // used directly to read the player's profile.
            Task<LeaderboardEntry> entryTask = databaseManager.firestore.a("userinfo").d(nameId).b().continueWith(t -> buildLeaderboardEntry(nameId, amount, userId, t));

            entryTasks.add(entryTask);
        }

        // whenAllComplete finishes even when some lookups fail, so one failed profile read does
        // not fail the whole leaderboard.
        return Tasks.whenAllComplete(entryTasks).continueWith(t -> combineLeaderboardResults(leaderboard, entryTasks, t));
    }

    /**
     * Makes an entry from a profile lookup, or returns null when the read failed, the profile is
     * missing or banned is true; missing avatar and title become 0 and an empty string.
     */
    private static LeaderboardEntry buildLeaderboardEntry(String nameId, long amount, String userId, Task<u7.k_2> task)
    {
        if (!task.isSuccessful()) {
            return null;
        }

        u7.k_2 snapshot = task.getResult();

        if (snapshot == null || !snapshot.c()) {
            return null;
        }

        Boolean banned = snapshot.e("banned");

        if (Boolean.TRUE.equals(banned)) {
            return null;
        }

        // A missing avatar falls back to 0, which is passed to getAvatarResource when rows are
        // drawn.
        Long avatarIdValue = snapshot.h("avatar");
        long avatarId = avatarIdValue == null ? 0L : avatarIdValue;
        String title = snapshot.i("title");

        if (title == null) {
            title = "";
        }

        LeaderboardEntry entry = new LeaderboardEntry();

        entry.displayName = nameId;
        entry.title = title;
        entry.avatar = avatarId;
        entry.amount = amount;
        entry.userId = userId;

        return entry;
    }

    /**
     * Clears the board and fills it from the finished lookups, skipping failures and null results,
     * keeping at most ten, and marks it loaded.
     */
    private static Leaderboard combineLeaderboardResults(Leaderboard leaderboard, List<Task<LeaderboardEntry>> tasks, Task<List<Task<?>>> task)
    {
        leaderboard.entries.clear();

        for (Task<LeaderboardEntry> entryTask : tasks)
        {
            if (!entryTask.isSuccessful()) {
                continue;
            }

            LeaderboardEntry entry = entryTask.getResult();

            if (entry == null) {
                continue;
            }

            leaderboard.entries.add(entry);

            // Example: if the third of twelve lookups failed, the board holds lookups 1, 2 and 4
            // to 11.
            if (leaderboard.entries.size() >= 10) {
                break;
            }
        }

        leaderboard.loaded = true;

        return leaderboard;
    }

    /**
     * Rebuilds the board view: the player's own progress row first, then one numbered row per
     * entry.
     */
    @SuppressLint("SetTextI18n")
    private void showLeaderboard(Leaderboard leaderboard)
    {
        // Removing the old rows matters for numbering, because AddLeaderboardEntry numbers rows by
        // the child count.
        leaderboardWrap.removeAllViews();

        addMyEntry(leaderboard);

        if (leaderboard.entries == null || leaderboard.entries.isEmpty()) {
            return;
        }

        for (LeaderboardEntry entry : leaderboard.entries) {
            AddLeaderboardEntry(entry.displayName, entry.title, entry.avatar, entry.amount);
        }
    }

    /**
     * Adds one ranked row whose position is the count of rows already present; since addMyEntry
     * adds its row first, the first ranked entry shows 1, the second 2 and so on.
     */
    @SuppressLint("SetTextI18n")
    private void AddLeaderboardEntry(String name, String title, long avatarId, long amount)
    {
        ConstraintLayout entry = (ConstraintLayout) activity.inflater.inflate(R.layout.leaderboardentry, leaderboardWrap, false);

        ((TextView) entry.findViewById(R.id.position)).setText(String.valueOf(leaderboardWrap.getChildCount()));
        ((ImageView) entry.findViewById(R.id.avatar)).setImageResource(activity.avatarManager.getAvatarResource((int) avatarId));

        String fullName = name + " " + title;

        if (!title.isEmpty())
        {
            SpannableString text = new SpannableString(fullName);

            // Example: name Ann and title Hero give Ann Hero, coloured from index 4 to 8; indexOf
            // finds the first match, so a name that contains the title text moves the colour onto
            // the name.
            int startIndex = fullName.indexOf(title);
            int endIndex = startIndex + title.length();

            text.setSpan(new ForegroundColorSpan(activity.getColor(R.color.pal_yellow)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((TextView) entry.findViewById(R.id.name)).setText(text);
        }
        else {
            ((TextView) entry.findViewById(R.id.name)).setText(name);
        }

        ((TextView) entry.findViewById(R.id.kills)).setText(MainActivity.formatNumber(amount));

        leaderboardWrap.addView(entry);
    }

    /**
     * Adds the unnumbered own-progress row with the player's selected avatar and their myProgress
     * total for this board's method.
     */
    @SuppressLint("SetTextI18n")
    private void addMyEntry(Leaderboard leaderboard)
    {
        ConstraintLayout entry = (ConstraintLayout) activity.inflater.inflate(R.layout.leaderboardentry, leaderboardWrap, false);

        activity.HideView(entry.findViewById(R.id.position));

        entry.setBackgroundResource(R.drawable.banner_darkgradiant);

        ((ImageView) entry.findViewById(R.id.avatar)).setImageResource(activity.avatarManager.getAvatarResource(activity.unlockedAvatars.get(activity.selectedAvatar)));

        ((TextView) entry.findViewById(R.id.name)).setText("My Current Progress (Includes data not uploaded yet)");

        // Board names are method names, so the board name is also the myProgress key; no local
        // progress shows 0.
        Long amount = myProgress.getOrDefault(leaderboard.name, 0L);

        ((TextView) entry.findViewById(R.id.kills)).setText(MainActivity.formatNumber(amount == null ? 0L : amount));

        leaderboardWrap.addView(entry);
    }

    /**
     * Checks login, challenge state and local eligibility, then looks for a top-3 place across the
     * boards before claiming the matching reward.
     */
    private void ClaimReward()
    {
        if (claimedReward) {
            return;
        }

        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null)
        {
            activity.showToast("You must be logged in to access this feature");
            return;
        }

        if (activeChallenge == null || !activeChallenge.available)
        {
            activity.showToast("Challenge not available");
            return;
        }

        if (!activeChallenge.ended)
        {
            activity.showToast("You can claim your reward once the Challenge has ended.");
            return;
        }

        String userId = databaseManager.currentUser.b.c;
        if (userId == null || userId.isEmpty())
        {
            activity.showToast("You must be logged in to access this feature");
            return;
        }

        // The local check uses myProgress; the transaction checks totalProgress on the participant
        // record again, so the stored total decides in the end.
        if (!soloReward())
        {
            activity.showToast("You are not eligible for a reward from this challenge.");
            rewardAvailable = false;
            return;
        }

        databaseManager.showLoading();

        // Loading stays visible until onRewardSucceeded or onRewardError hides it.
        checkLeaderboardPrize(0, () -> claimRewardAsTop3(), () -> claimRewardAsParticipant());
    }

    /**
     * Sums myProgress across all methods; for example 300 Fishing plus 250 Cooking is 550, which
     * reaches the 500 needed.
     */
    private boolean soloReward()
    {
        long total = 0L;

        for (Map.Entry<String, Long> entry : myProgress.entrySet()) {
            total += entry.getValue();
        }

        return total >= 500L;
    }

    /**
     * Walks the boards one index at a time, loading any that are not loaded, and runs onTop3 at
     * the first board where the player is in the top three; after the last board it runs
     * onParticipant.
     */
    private void checkLeaderboardPrize(int index, Runnable onTop3, Runnable onParticipant)
    {
        if (index >= leaderboards.size()) {
            onParticipant.run();
            return;
        }

        Leaderboard leaderboard = leaderboards.get(index);

        // Null slots are skipped without counting as a miss or a failure.
        if (leaderboard == null)
        {
            checkLeaderboardPrize(index + 1, onTop3, onParticipant);
            return;
        }

        // The loading branch continues the walk from its callbacks, so this call returns without
        // checking later boards itself.
        if (!leaderboard.loaded)
        {
            getLeaderboard(leaderboard).addOnSuccessListener(l -> checkPrizeSuccess(onTop3, index, onParticipant, l))
                    .addOnFailureListener(e -> checkPrizeFailure(index, onTop3, onParticipant, e));
            return;
        }

        // Example: with three boards and the player second on board 1, board 0 misses, board 1
        // runs onTop3 and board 2 is never checked.
        if (inTop3(leaderboard))
        {
            onTop3.run();
            return;
        }

        checkLeaderboardPrize(index + 1, onTop3, onParticipant);
    }

    /**
     * Continues the walk after a board finishes loading; loaded is already set by
     * combineLeaderboardResults and is set again here.
     */
    private void checkPrizeSuccess(Runnable onTop3, int index, Runnable onParticipant, Leaderboard l)
    {
        l.loaded = true;

        if (inTop3(l))
        {
            onTop3.run();
            return;
        }

        checkLeaderboardPrize(index + 1, onTop3, onParticipant);
    }

    /**
     * A board that fails to load counts as not placed, and the walk moves to the next one.
     */
    private void checkPrizeFailure(int index, Runnable onTop3, Runnable onParticipant, Exception ignored)
    {
        checkLeaderboardPrize(index + 1, onTop3, onParticipant);
    }

    private void claimRewardAsTop3() {
        rewardPrize(true);
    }

    private void claimRewardAsParticipant() {
        rewardPrize(false);
    }

    /**
     * True when one of the first three entries, or fewer if the board is shorter, has a userId
     * equal to currentUser.b.a.
     */
    private boolean inTop3(Leaderboard leaderboard)
    {
        f6.f_2 user = databaseManager.currentUser;
        if (user == null) {
            return false;
        }

        // entry.userId comes from snapshot.g() in checkLeaderboardEntries and is compared with
        // currentUser.b.a, the value that keys the player's participant record.
        String me = user.b.a;

        int max = Math.min(3, leaderboard.entries.size());

        for (int i = 0; i < max; i++)
        {
            LeaderboardEntry entry = leaderboard.entries.get(i);

            if (entry == null || !me.equals(entry.userId)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Repeats the login and challenge checks, then runs a transaction that credits the tokens and
     * marks the participant as claimed.
     */
    private void rewardPrize(boolean top3)
    {
        if (claimedReward) {
            return;
        }

        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null)
        {
            activity.showToast("You must be logged in to access this feature");
            return;
        }

        if (activeChallenge == null || !activeChallenge.available)
        {
            activity.showToast("Challenge not available");
            return;
        }

        if (!activeChallenge.ended)
        {
            activity.showToast("You can claim your reward once the Challenge has ended.");
            return;
        }

        String userId = databaseManager.currentUser.b.c;

        if (userId == null || userId.isEmpty())
        {
            activity.showToast("You must be logged in to access this feature");
            return;
        }

        // The token credit goes to the userinfo record keyed by b.c, while the claim flag goes to
        // the participant record keyed by b.a.
        String participantId = databaseManager.currentUser.b.a;

        u7.j_2 userRef = databaseManager.firestore.a("userinfo").d(userId);
        u7.j_2 participantRef = databaseManager.firestore.a("skillingChallenges").d("activeChallenge").a("participants").d(participantId);

        // The result handler gets the RewardResult that applyRewardTransaction returns, or the
        // exception it throws.
        databaseManager.firestore.d(u7.q0_2.b, t -> applyRewardTransaction(userRef, participantRef, top3, t))
            .addOnSuccessListener(result -> onRewardSucceeded(top3, result))
            .addOnFailureListener(this::onRewardError);
    }

    /**
     * Reads both records before any write, rejects a missing record, progress under 500 or a claim
     * already made, and otherwise writes the token change and the claim flag together.
     */
    private RewardResult applyRewardTransaction(u7.j_2 userRef, u7.j_2 participantRef, boolean top3, u7.p0_2 transaction) throws u7.u_2
    {
        u7.k_2 user = transaction.a(userRef);

        if (!user.c()) {
            throw new u7.u_2("User does not exist.", u7.t_2.NOT_FOUND);
        }

        u7.k_2 participant = transaction.a(participantRef);

        if (!participant.c()) {
            throw new u7.u_2("Participation not found", u7.t_2.NOT_FOUND);
        }

        // A missing total reads as 0 through DatabaseManager.getLong and is rejected as not
        // eligible.
        long progress = DatabaseManager.getLong(participant, "totalProgress");

        if (progress < 500) {
            throw new u7.u_2("You are not eligible for a reward", u7.t_2.ABORTED);
        }

        if (Boolean.TRUE.equals(participant.e("claimedReward"))) {
            throw new u7.u_2("You have already claimed your reward", u7.t_2.ABORTED);
        }

        // Example: 1500 progress earns 1 token, 2500 earns 2, and a top-3 place earns 5 whatever
        // the progress.
        long reward = progress >= 2000 ? 2 : 1;

        if (top3) {
            reward = 5;
        }

        // newToken is worked out from the value read in this transaction, to refresh the local
        // balance after it commits.
        long token = DatabaseManager.getLong(user, "premiumTokens");
        long newToken = token + reward;

        // The balance is changed through u7.s_2.b with the reward, not by writing newToken.
        transaction.d(userRef, "premiumTokens", u7.s_2.b(reward));
        transaction.d(participantRef, "claimedReward", Boolean.TRUE);

        RewardResult result = new RewardResult();

        result.premiumTokens = newToken;
        result.reward = reward;

        return result;
    }

    /**
     * Marks the claim done locally, copies the new balance into userData, unlocks the matching
     * badge and shows the reward dialog.
     */
    private void onRewardSucceeded(boolean top3, RewardResult result)
    {
        claimedReward = true;
        rewardAvailable = false;

        // The local balance comes from the transaction result rather than another read.
        databaseManager.userData.premiumTokens = result.premiumTokens;

        databaseManager.hideLoading();

        SpannableString message = top3
                ? new SpannableString("Congratulations, you placed in the top 3 on a leader board! You are awarded " + result.reward + " Premium Tokens! You will also receive the Challenger Profile badge if you don't already have it.")
                : new SpannableString("Congratulations, you earned " + result.reward + " Premium Token(s). Thank you for participating in this weeks challenge! You will also receive the Participant Profile badge if you don't already have it.");

        // The Challenger badge goes with a top-3 reward and the Participant badge with the others;
        // both are skipped when profileBadges is null.
        if (top3)
        {
            if (activity.profileBadges != null) {
                activity.profileBadges.unlockBadge("Challenger");
            }
        }
        else if (activity.profileBadges != null) {
            activity.profileBadges.unlockBadge("Participant");
        }

        activity.showDialog(R.drawable.item_premiumtoken, "Congratulations!", message, "Awesome", "", null, null);
    }

    private void onRewardError(Exception e)
    {
        // A failed claim stays unclaimed so the player can try again; the transaction refuses a
        // second claim.
        claimedReward = false;
        rewardAvailable = false;

        databaseManager.hideLoading();

        // PERMISSION_DENIED shows only Error; other failures show their own message or a fallback.
        if (e instanceof u7.u_2 && ((u7.u_2) e).b == u7.t_2.PERMISSION_DENIED) {
            activity.showToast("Error");
        }
        else {
            activity.showToast(e.getMessage() == null ? "Failed to claim reward. Please try again later." : e.getMessage());
        }
    }

    /**
     * Opens the bounty screen owned by BountyManager, inflating its stub and wiring its buttons on
     * first use, then asks BountyManager to refresh the bounties.
     */
    private void openBountyBoard(View v)
    {
        BountyManager bm = activity.bountyManager;
        MainActivity main = bm.activity;

        if (!bm.isLoggedIn() || bm.databaseManager.currentUser == null)
        {
            main.showToast("You must be logged in to view Bounties");
            return;
        }

        com.google.android.gms.common.api.internal.j_2 found = bm.activeBounty;

        // A bounty counts as running only when activeBounty is set and its a_3 flag is true.
        if (found == null || !found.a_3)
        {
            main.showToast("There is no active Bounty event at this time");
            return;
        }

        // The bounty screen lives in BountyManager, so inflating it here also sets the view fields
        // that BountyManager reads later.
        if (bm.bountyScreen == null)
        {
            ViewStub stub = main.findViewById(R.id.bountyBoardStub);

            if (stub != null)
            {
                bm.bountyScreen = (ScrollView) stub.inflate();

                bm.timeRemaining = bm.bountyScreen.findViewById(R.id.timeRemaining);
                bm.bountiesWrap = bm.bountyScreen.findViewById(R.id.bountiesWrap);
                bm.claimRewardsView = bm.bountyScreen.findViewById(R.id.claimRewards);
                bm.learnMoreView = bm.bountyScreen.findViewById(R.id.learnMore);

                bm.claimRewardsView.setOnClickListener(view -> bm.claimRewards());
                bm.learnMoreView.setOnClickListener(view -> bm.showBountyInfo());
            }
        }

        if (bm.bountyScreen == null) {
            return;
        }

        // The current screen is swapped and currentScreen updated before onScreenChanged runs, the
        // order the other open methods also use.
        main.HideView(main.currentScreen);
        main.ShowView(main.currentScreen = bm.bountyScreen);
        main.onScreenChanged();

        // Scrolling is posted so it runs after the new screen has been laid out.
        bm.bountyScreen.post(main::scrollToTop);

        bm.refreshBounties();
    }

    /**
     * Opens the vault screen owned by VaultManager, inflating it and wiring the keypad on first
     * use, then resets the guess and refreshes the timer each time.
     */
    private void openVault(View v)
    {
        VaultManager vault = activity.vaultManager;

        if (vault == null) {
            return;
        }

        MainActivity main = vault.activity;
        DatabaseManager db = vault.databaseManager;

        if (db == null || db.firestore == null || db.currentUser == null) {
            return;
        }

        Vault.ActiveVault activeVault = vault.activeVault;

        // A missing, unavailable or finished vault shows a toast instead of the screen.
        if (activeVault == null || !activeVault.isAvailable() || vault.activeVault.isFinished())
        {
            main.showToast("There is no vault currently available");
            return;
        }

        // The list belongs to VaultManager; buttons are added to it only inside the
        // first-inflation block, so it holds ten buttons after that.
        ArrayList<TextView> digitButtons = vault.digitButtons;

        if (vault.vaultScreen == null)
        {
            ViewStub stub = main.findViewById(R.id.vaultStub);

            vault.vaultScreen = (ScrollView) stub.inflate();

            vault.vaultReward = vault.vaultScreen.findViewById(R.id.vaultReward);
            vault.timeRemaining = vault.vaultScreen.findViewById(R.id.timeRemaining);
            vault.input1 = vault.vaultScreen.findViewById(R.id.input1);
            vault.input2 = vault.vaultScreen.findViewById(R.id.input2);
            vault.input3 = vault.vaultScreen.findViewById(R.id.input3);
            vault.input4 = vault.vaultScreen.findViewById(R.id.input4);
            vault.input5 = vault.vaultScreen.findViewById(R.id.input5);
            vault.input6 = vault.vaultScreen.findViewById(R.id.input6);
            vault.input7 = vault.vaultScreen.findViewById(R.id.input7);
            vault.input8 = vault.vaultScreen.findViewById(R.id.input8);
            vault.input9 = vault.vaultScreen.findViewById(R.id.input9);
            vault.input0 = vault.vaultScreen.findViewById(R.id.input0);
            vault.inputDel = vault.vaultScreen.findViewById(R.id.inputDel);
            vault.totalAttempts = vault.vaultScreen.findViewById(R.id.totalAttempts);
            vault.unlockVaultButton = vault.vaultScreen.findViewById(R.id.unlockVault);
            vault.currentGuess = vault.vaultScreen.findViewById(R.id.currentGuess);
            vault.rewardIcon = vault.vaultScreen.findViewById(R.id.rewardIcon);

            vault.totalAttempts.setText(MainActivity.formatNumber(vault.attempts));

            // Digit buttons are ordered so that the list index is the digit they enter
            digitButtons.add(vault.input0);
            digitButtons.add(vault.input1);
            digitButtons.add(vault.input2);
            digitButtons.add(vault.input3);
            digitButtons.add(vault.input4);
            digitButtons.add(vault.input5);
            digitButtons.add(vault.input6);
            digitButtons.add(vault.input7);
            digitButtons.add(vault.input8);
            digitButtons.add(vault.input9);

            vault.vaultScreen.findViewById(R.id.joinDiscordVault).setOnClickListener(view -> vault.joinDiscord());

            vault.vaultReward.setText(MainActivity.formatNumber(vault.activeVault.getRewardAmount()) + "x " + vault.activeVault.getReward());
            vault.rewardIcon.setImageResource(main.getItemIcon(vault.activeVault.getReward()));

            vault.unlockVaultButton.setOnClickListener(view -> vault.tryUnlock());

            // Each button captures its own digit string, so the button at index 7 enters 7.
            for (int i = 0; i < digitButtons.size(); i++)
            {
                String digit = String.valueOf(i);

                digitButtons.get(i).setOnClickListener(view -> vault.enterDigit(digit));
            }

            vault.inputDel.setOnClickListener(view -> vault.deleteDigit());
        }

        // The guess restarts on every open with one dash per code character; a four-character code
        // gives four dashes.
        ArrayList<String> guess = vault.guessDigits;

        guess.clear();

        for (int i = 0; i < vault.activeVault.getCode().length(); i++) {
            guess.add("-");
        }

        vault.updateGuessDisplay();

        vault.timeRemaining.setText(vault.getTimeRemaining());

        // A vault already claimed keeps its unlock button dimmed to 0.3; the click handler stays
        // attached.
        if (vault.activeVault.claimedVault()) {
            vault.unlockVaultButton.setAlpha(0.3f);
        }

        main.HideView(main.currentScreen);
        main.ShowView(main.currentScreen = vault.vaultScreen);
        main.onScreenChanged();

        main.currentScreen.post(main::scrollToTop);
    }

    /**
     * Shows the activity's server time in UTC, or N/A while it is zero or negative; nothing
     * happens before the hub is inflated.
     */
    private void setTime()
    {
        long serverTimeMs = activity.serverTime;

        if (serverTimeView == null) {
            return;
        }

        String formattedTime = serverTimeMs <= 0L ? "N/A" : utcDateFormat.format(new Date(serverTimeMs));

        serverTimeView.setText("Server Time: " + formattedTime);
    }

    private void openWeeklyChallengeFromHub(View v) {
        openWeeklyChallenge();
    }

    /**
     * Shows the hub, building its cards on the first visit and only refreshing timers and texts on
     * later visits.
     */
    public void openEventsHub()
    {
        initHub();

        activity.HideView(activity.currentScreen);
        activity.ShowView(activity.currentScreen = communityEventsScreen);
        activity.onScreenChanged();

        // The cards are built after the screen is shown, so the hub is visible even while the
        // content is still being added.
        if (!generatedEvents) {
            generateEvents();
        }
        else {
            updateEvents();
        }

        setTime();

        // Scrolling to the top waits until the hub has been laid out.
        activity.currentScreen.post(this::prepareHubScreen);
    }

    private void prepareHubScreen() {
        activity.scrollToTop();
    }

    /**
     * Inflates the hub on first use and looks up its holders and server time label; later calls
     * return because communityEventsScreen is set.
     */
    private void initHub()
    {
        if (communityEventsScreen != null) {
            return;
        }

        ViewStub stub = activity.findViewById(R.id.communityEventsStub);

        communityEventsScreen = (ScrollView) stub.inflate();

        activeEventsWrap = communityEventsScreen.findViewById(R.id.activeEventsWrap);
        upcomingEventsWrap = communityEventsScreen.findViewById(R.id.upcomingEventsWrap);
        highlightedEventsWrap = communityEventsScreen.findViewById(R.id.highlightedEventsWrap);
        serverTimeView = communityEventsScreen.findViewById(R.id.serverTime);
    }

    /**
     * Opens the shop only after items were loaded and user data exists, builds the item list on
     * the first open and refreshes token prices and counts each time.
     */
    public void openPremiumShop()
    {
        // Without loaded items the method returns silently, which is the state until
        // getPremiumShop has finished.
        if (premiumShopItems.isEmpty() || databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.userData == null) {
            return;
        }

        setShopUI();

        activity.HideView(activity.currentScreen);
        activity.ShowView(activity.currentScreen = premiumShopScreen);
        activity.onScreenChanged();

        // The item list is built once, so later changes such as a badge bought elsewhere do not
        // hide an item until the list is rebuilt.
        if (premiumShopWrap.getChildCount() == 0) {
            generateShop();
        }

        // Retried on every open until billing details are available.
        setPurchases();

        activity.currentScreen.post(this::prepareShopScreen);
    }

    /**
     * Runs after layout: scrolls to the top, then writes the token counts, which the shop views
     * must exist for.
     */
    private void prepareShopScreen()
    {
        activity.scrollToTop();

        updateTokens();
    }

    /**
     * Copies the premium and pass token balances from userData into the shop labels; it needs
     * setShopUI to have run, since both labels are null before that.
     */
    @SuppressLint("StringFormatInvalid")
    public void updateTokens()
    {
        myPremiumTokens.setText(MainActivity.formatNumber(databaseManager.userData.premiumTokens));
        myPassTokens.setText(MainActivity.formatNumber(databaseManager.userData.passTokens));
    }

    /**
     * Opens the challenge screen when the player is signed in and an available challenge is
     * loaded, otherwise shows a toast.
     */
    public void openWeeklyChallenge()
    {
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null)
        {
            activity.showToast("You must be logged in to access this feature");
            return;
        }

        if (activeChallenge == null || !activeChallenge.available)
        {
            activity.showToast("There is no challenge currently available");
            return;
        }

        // setChallengeUI reads activeChallenge, which the check above makes non-null.
        setChallengeUI();

        activity.HideView(activity.currentScreen);
        activity.ShowView(activity.currentScreen = challengeScreen);
        activity.onScreenChanged();

        activity.currentScreen.post(this::prepareChallengeScreen);
    }

    private void prepareChallengeScreen()
    {
        activity.scrollToTop();

        updateTimer();
    }

    /**
     * Writes getTimeRemaining into the challenge screen label; the challenge screen must be
     * inflated first.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimer()
    {
        timeRemaining.setText(getTimeRemaining());
    }

    /**
     * Adds one row per shop item, skipping an owned Premium Badge, with its icon, display name,
     * description, daily-cap note and buy handler.
     */
    private void generateShop()
    {
        if (premiumShopWrap.getChildCount() > 0) {
            return;
        }

        for (PremiumShopItem item : premiumShopItems)
        {
            String name = item.name;
            long amount = item.amount;

            // The badge check reads profileBadges without a null check, unlike onRewardSucceeded.
            if (name.equals("Premium Badge") && activity.profileBadges.myStoredBadges.contains("Premium")) {
                continue;
            }

            int icon = getIcon(item);

            ConstraintLayout entry = (ConstraintLayout) activity.inflater.inflate(R.layout.eventshopitem, premiumShopWrap, false);

            y9.t_2.d().e(icon).a((ImageView) entry.findViewById(R.id.icon));

            TextView itemName = entry.findViewById(R.id.itemName);

            // Names containing # show only the part after it, so a name like Avatar # Knight shows
            // Knight.
            name = name.contains("#") ? name.split("\\s*#\\s*")[1] : name;

            if (amount > 1) {
                itemName.setText(name + " x" + MainActivity.formatNumber(amount));
            }
            else {
                itemName.setText(name);
            }

            String desc = item.description;

            // A capped item bought today is dimmed to 0.4, while its buy button stays active and
            // confirmShopPurchase turns it away.
            if (item.capped)
            {
                desc = desc + " (This item can only be purchased once/day)";

                if (capItemsPurchased.containsKey(item.id)) {
                    entry.setAlpha(0.4f);
                }
            }

            ((TextView) entry.findViewById(R.id.itemDescription)).setText(desc);

            TextView buy = entry.findViewById(R.id.buy);

            // The price and icon are captured into the click handler, so the confirmation shows
            // the values of this row.
            buy.setText(MainActivity.formatPrice(item.price));
            buy.setOnClickListener(v -> confirmShopPurchase(item, icon, v));

            premiumShopWrap.addView(entry);
        }
    }

    /**
     * Two names have fixed drawables; any other name uses the activity's item icon lookup.
     */
    private int getIcon(PremiumShopItem item)
    {
        String name = item.name;

        if (name.equals("Random Golden Tool")) {
            return R.drawable.icon_goldenegg;
        }

        if (name.equals("Premium Badge")) {
            return R.drawable.badge_premium;
        }

        return activity.getItemIcon(name);
    }

    /**
     * Checks the balance, the daily cap, avatar ownership, inventory space and an owned badge, in
     * that order, before asking the player to confirm.
     */
    private void confirmShopPurchase(PremiumShopItem item, int icon, View v)
    {
        // This local balance check is repeated inside the transaction against the stored balance
        // and price.
        if (databaseManager.userData.premiumTokens < item.price)
        {
            activity.showToast("You don't have enough Premium Tokens");
            return;
        }

        String docId = item.id;

        if (item.capped && capItemsPurchased.containsKey(docId))
        {
            activity.showToast("You have already purchased this item today");
            return;
        }

        String name = item.name;

        // For avatar items the name after # must match an avatar, and an avatar already unlocked
        // ends the purchase without a message.
        if (name.matches("Avatar\\s*#.*"))
        {
            String[] parts = name.split("\\s*#\\s*");
            AvatarItem avatarItem = activity.avatarManager.getAvatar(parts[1]);

            if (avatarItem == null) {
                return;
            }

            // unlockedAvatars holds indexes into avatarList, so the found avatar's index is what
            // is looked for.
            if (activity.unlockedAvatars.contains(activity.avatarManager.avatarList.indexOf(avatarItem))) {
                return;
            }
        }

        // Checked for every item, including counter goods that never enter the inventory.
        if (!activity.hasInventorySpace(name))
        {
            activity.showToast("You need at least 1 free space in your Inventory");
            return;
        }

        if (name.equals("Premium Badge") && activity.profileBadges.myStoredBadges.contains("Premium"))
        {
            activity.showToast("You already have this badge");
            return;
        }

        // The price is shown as a plain number, not through formatPrice as on the buy button.
        SpannableString message = new SpannableString("Are you sure you'd like to purchase " + name + " for " + item.price + " Premium Tokens?");

        activity.showDialog(icon, name, message, "Yes", "No",
                () -> purchaseShopItem(item), null);
    }

    private void purchaseShopItem(PremiumShopItem item) {
        purchaseItem(item);
    }

    /**
     * Validates again, then runs the purchase transaction against the item, the user and the
     * purchase record.
     */
    private void purchaseItem(PremiumShopItem item)
    {
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.userData == null || item == null ||
                (item.capped && capItemsPurchased.containsKey(item.id)))
        {
            return;
        }

        // b.c keys the userinfo record and b.a keys the purchase records, the same split as in
        // rewardPrize.
        String userId = databaseManager.currentUser.b.c;

        if (userId == null || userId.isEmpty()) {
            return;
        }

        String myId = databaseManager.currentUser.b.a;

        String docId = item.id;

        // These goods are credited to counters on the user document, whatever item.capped (the
        // once-per-day limit) says.
        List<String> counterItems = new ArrayList<>(Arrays.asList(
                "Friendship Gift", "Pass Token", "Event Ticket"
        ));

        databaseManager.showLoading();

        // The item record is read inside the transaction so the stored price is charged, not the
        // cached item.price.
        u7.j_2 itemRef = databaseManager.firestore.a("premiumShop").d("main").a("items").d(docId);
        u7.j_2 participantRef = databaseManager.firestore.a("premiumShop").d("main").a("purchases").d(myId).a("items").d(docId);
        u7.j_2 userRef = databaseManager.firestore.a("userinfo").d(userId);

        // The handlers receive the PurchaseResult, or the exception thrown by
        // runPurchaseTransaction.
        databaseManager.firestore.d(u7.q0_2.b, t -> runPurchaseTransaction(itemRef, userRef, item, participantRef, counterItems, t))
                .addOnSuccessListener(r -> onPurchaseSucceeded(counterItems, item, r))
                .addOnFailureListener(this::onPurchaseError);
    }

    /**
     * Reads the item and the user, rejects a missing record or too few tokens, then subtracts the
     * stored price, records a capped purchase and credits counter goods in one transaction.
     */
    private PurchaseResult runPurchaseTransaction(u7.j_2 itemRef, u7.j_2 userRef, PremiumShopItem item, u7.j_2 participantRef, List<String> counterItems, u7.p0_2 transaction) throws u7.u_2
    {
        u7.k_2 itemSnapshot = transaction.a(itemRef);
        u7.k_2 userSnapshot = transaction.a(userRef);

        if (!itemSnapshot.c()) {
            throw new u7.u_2("Item not found", u7.t_2.NOT_FOUND);
        }

        if (!userSnapshot.c()) {
            throw new u7.u_2("User not found", u7.t_2.NOT_FOUND);
        }

        // A missing price reads as 0, so such an item costs nothing here.
        long price = DatabaseManager.getLong(itemSnapshot, "price");
        long currentPremiumTokens = DatabaseManager.getLong(userSnapshot, "premiumTokens");

        if (currentPremiumTokens < price) {
            throw new u7.u_2("You don't have enough Premium Tokens", u7.t_2.ABORTED);
        }

        // The subtraction is written through u7.s_2.b with the negative price; newPremiumTokens
        // repeats it on the value read, for the local balance.
        transaction.d(userRef, "premiumTokens", u7.s_2.b(-price));

        long newPremiumTokens = currentPremiumTokens - price;

        // Only capped items get a purchase record with purchasedAt, which setShopItems reads on
        // the next shop load to enforce the daily limit.
        if (item.capped)
        {
            Map<String, Object> purchase = new HashMap<>();

            purchase.put("purchasedAt", u7.s_2.a);
            transaction.c(participantRef, purchase, u7.l0_2.b);
        }

        long amount = item.amount;
        String name = item.name;

        // Each counter good raises its own field by the item amount, for example a Pass Token item
        // with amount 5 adds 5 to passTokens.
        if (counterItems.contains(name))
        {
            if (name.equals("Friendship Gift")) {
                transaction.d(userRef, "friendGifts", u7.s_2.b(amount));
            }

            if (name.equals("Pass Token")) {
                transaction.d(userRef, "passTokens", u7.s_2.b(amount));
            }

            if (name.equals("Event Ticket")) {
                transaction.d(userRef, "eventTokens", u7.s_2.b(amount));
            }
        }

        PurchaseResult result = new PurchaseResult();

        result.premiumTokens = newPremiumTokens;

        return result;
    }

    /**
     * Applies a committed purchase locally: inventory goods go through grantReward, counter goods
     * raise the matching userData field, and the token labels are refreshed.
     */
    private void onPurchaseSucceeded(List<String> counterItems, PremiumShopItem item, PurchaseResult result)
    {
        databaseManager.hideLoading();

        // The new balance comes from the transaction, so the local count matches what it read and
        // changed.
        databaseManager.userData.premiumTokens = result.premiumTokens;

        long amount = item.amount;
        String name = item.name;

        // Goods outside the counter list are added to the inventory by grantReward, which also
        // records the daily cap.
        if (!counterItems.contains(name))
        {
            grantReward(item);
            updateTokens();
            return;
        }

        if (name.equals("Friendship Gift")) {
            databaseManager.userData.friendGifts += amount;
        }

        if (name.equals("Pass Token")) {
            databaseManager.userData.passTokens += amount;
        }

        if (name.equals("Event Ticket")) {
            databaseManager.userData.eventTokens += amount;
        }

        if (name.equals("Premium Badge")) {
            activity.profileBadges.unlockBadge("Premium");
        }

        // Recording the id blocks a second purchase today without reloading the purchase records.
        if (item.capped) {
            capItemsPurchased.put(item.id, null);
        }

        activity.showNotification(activity.getItemIcon(name), "Congratulations", "You purchased " + MainActivity.formatNumber(amount) + "x " + name + "!");

        updateTokens();
    }

    private void onPurchaseError(Exception e)
    {
        databaseManager.hideLoading();

        if (e instanceof u7.u_2 && ((u7.u_2) e).b == u7.t_2.PERMISSION_DENIED) {
            activity.showToast("Error");
        }
        else {
            activity.showToast(e.getMessage() == null ? "Failed to purchase item. Please try again later." : e.getMessage());
        }
    }

    /**
     * Adds a purchased item to the inventory, picking a random golden tool locally when the item
     * is Random Golden Tool, and records capped items as bought today.
     */
    private void grantReward(PremiumShopItem item)
    {
        if (item == null) {
            return;
        }

        long quantity = item.amount;
        String itemName = item.name;

        // Example: with seven tools, nextInt(7) returning 2 grants the Golden Halo.
        if (itemName.equals("Random Golden Tool")) {
            itemName = goldenTools.get(activity.random.nextInt(goldenTools.size()));
        }

        if (item.capped) {
            capItemsPurchased.put(item.id, null);
        }

        // The chosen name is used for both the inventory and the notification, so they agree on
        // which tool was granted.
        activity.addItem(quantity, itemName, false);
        activity.showNotification(activity.getItemIcon(itemName), "Congratulations", "You purchased " + MainActivity.formatNumber(quantity) + "x " + itemName + "!");
    }

    /**
     * Launches the billing flow for the small token product that setPurchases captured.
     */
    private void onPurchaseTokenClicked(u1.e_2 purchase, View v) {
        activity.launchPurchase(purchase);
    }

    private void onSecondTokenPurchaseClicked(u1.e_2 purchase, View v) {
        activity.launchPurchase(purchase);
    }

    /**
     * Counts one skilling action for any running bounty and for the weekly challenge; the two
     * parts use separate clocks and limits and run one after the other.
     */
    public void checkWeeklyEvent(String skill, String method)
    {
        BountyManager bm = activity.bountyManager;

        if (bm != null)
        {
            HashMap<String, Long> bountyProgress = bm.myProgress;
            HashMap<String, Long> pendingProgress = bm.pendingProgress;
            DatabaseManager db = bm.databaseManager;

            // Bounty counting needs an enabled, signed-in BountyManager, an active bounty whose
            // a_3 flag is true and whose e check on the server time is false, and non-empty skill
            // and method.
            if (!bm.disabled && bm.isLoggedIn() && bm.activeBounty != null && bm.activeBounty.a_3 && !bm.activeBounty.e(db.getServerTime())
                    && skill != null && method != null && !skill.isEmpty() && !method.isEmpty())
            {
                long now = SystemClock.elapsedRealtime();

                // At most one bounty point per 3000 ms of elapsed realtime, measured across all
                // bounty tasks together.
                if (now - bm.lastActionTime >= 3000L)
                {
                    boolean changed = false;

                    ArrayList<BountyTask> tasks = (ArrayList<BountyTask>) bm.activeBounty.d;
                    for (BountyTask task : tasks)
                    {
                        // Only tasks whose skill and method both match get a point, so one action
                        // can raise several matching tasks.
                        if (!task.skill.equals(skill) || !task.method.equals(method)) {
                            continue;
                        }

                        String bountyKey = task.id;

                        // pendingProgress waits for the next upload while bountyProgress is what
                        // the player sees; both get the same point.
                        pendingProgress.merge(bountyKey, 1L, Long::sum);
                        bountyProgress.merge(bountyKey, 1L, Long::sum);

                        changed = true;
                    }

                    // The 3000 ms window restarts only when a task matched, so unrelated actions
                    // do not delay the next counted one.
                    if (changed) {
                        bm.lastActionTime = now;
                    }

                    HashMap<String, Long> uploadingProgress = bm.uploadingProgress;

                    // The upload check runs after every action that passes the throttle, so points
                    // left from earlier actions are sent even when this action matched nothing.
                    if (!bm.disabled && !bm.uploading && !pendingProgress.isEmpty() && bm.activeBounty != null && bm.isLoggedIn()
                            && bm.activeBounty.a_3 && !bm.activeBounty.e(db.getServerTime()))
                    {
                        long uploadTime = SystemClock.elapsedRealtime();

                        // Bounty progress is sent at most once every UPDATE_INTERVAL (10 minutes)
                        // of elapsed realtime. Until then it only accumulates locally.
                        if (uploadTime - bm.lastUploadTime >= UPDATE_INTERVAL)
                        {
                            String myId = db.currentUser.b.a;
                            String userId = db.currentUser.b.c;
                            String bountyId = (String) bm.activeBounty.b;

                            if (userId != null && !userId.trim().isEmpty())
                            {
                                // The copy is what gets sent; pendingProgress is cleared before
                                // the transaction so new points collect separately.
                                HashMap<String, Long> toUpload = new HashMap<>(pendingProgress);

                                if (!toUpload.isEmpty())
                                {
                                    // uploadingProgress keeps the batch in flight and uploading
                                    // blocks another until BountyManager's success or failure
                                    // handler runs.
                                    pendingProgress.clear();
                                    uploadingProgress.clear();
                                    uploadingProgress.putAll(toUpload);
                                    bm.uploading = true;
                                    bm.lastUploadTime = uploadTime;

                                    u7.j_2 eventRef = bm.getEventRef();
                                    u7.j_2 eventSpecific = bm.getEventRef().a("participants").d(myId);

                                    HashMap<String, u7.j_2> bountyRefs = new HashMap<>();

                                    for (String key : toUpload.keySet()) {
                                        bountyRefs.put(key, bm.getEventRef().a("bounties").d(key));
                                    }

                                    // The transaction and both result handlers belong to
                                    // BountyManager; this method only gathers the references and
                                    // the batch.
                                    db.firestore.d(new u7.q0_2(3), t -> bm.runUploadTransaction(eventRef, eventSpecific, bountyRefs, bountyId, toUpload, userId, t))
                                            .addOnSuccessListener(result -> bm.onUploadSuccess(bountyId, result))
                                            .addOnFailureListener(e -> bm.onUploadFailure(bountyId, toUpload, e));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Challenge counting stops once the challenge is missing, ended or unavailable.
        if (activeChallenge == null || activeChallenge.ended || !activeChallenge.available) {
            return;
        }

        // The action must match the challenge skill and one of its methods, and offline play is
        // not counted.
        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.offlineMode || skill == null || method == null || skill.isEmpty() ||
                method.isEmpty() || !activeChallenge.skill.equals(skill) || !activeChallenge.methods.contains(method)) {
            return;
        }

        // Wall-clock time is used here, unlike the elapsed realtime used for bounties.
        long current = System.currentTimeMillis();

        // Example: with an interval of 3, actions at 0, 1, 2 and 3.5 seconds after the last
        // counted one give a single point, at 3.5 seconds.
        if (current - lastProgress < activeChallenge.interval * 1000L) {
            return;
        }

        // The timer restarts even when the cap below stops the point from counting.
        lastProgress = current;

        long totalProgress = 0;

        // Sums only progress waiting to be uploaded, across all methods.
        for (long value : storedProgress.values()) {
            totalProgress += value;
        }

        // The cap counts only progress not yet uploaded, so it limits each upload window, not the
        // whole challenge. With a 3-second interval, 10 minutes holds 600000 / 3000 = 200 actions,
        // the same as MAX_PROGRESS_PER_INTERVAL. Once capped, neither storedProgress nor myProgress
        // grows.
        if (totalProgress >= MAX_PROGRESS_PER_INTERVAL) {
            storedProgress.computeIfPresent(method, (key, value) -> Math.min(value, MAX_PROGRESS_PER_INTERVAL));
        }
        else
        {
            storedProgress.merge(method, 1L, Long::sum);
            myProgress.merge(method, 1L, Long::sum);
        }

        // updateProgress runs after each counted action but uploads only when its ten-minute
        // window has passed.
        updateProgress();
    }

    /**
     * Sends the stored progress in a single transaction at most every ten minutes, taking the sent
     * amounts out beforehand and putting them back if the upload fails.
     */
    private void updateProgress()
    {
        if (updatingProgress || storedProgress.isEmpty() || activeChallenge == null || activeChallenge.ended || !activeChallenge.available) {
            return;
        }

        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null || databaseManager.offlineMode) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // lastUpdate moves forward before the upload is known to succeed, so a failed batch waits
        // another full window.
        if (currentTime - lastUpdate < UPDATE_INTERVAL) {
            return;
        }

        // Both the time and the in-flight flag are set before the user id check, so a missing id
        // still waits a full window before the next attempt.
        lastUpdate = currentTime;

        updatingProgress = true;

        String participantId = databaseManager.currentUser.b.a;
        String userId = databaseManager.currentUser.b.c;

        if (userId == null || userId.trim().isEmpty())
        {
            updatingProgress = false;
            return;
        }

        // The copy is the batch; actions counted while it uploads go to storedProgress and are
        // sent next time.
        HashMap<String, Long> toUpload = new HashMap<>(storedProgress);

        // Take the uploaded amounts out of the stored progress; they are added back if the upload fails
        for (Map.Entry<String, Long> entry : toUpload.entrySet()) {
            storedProgress.merge(entry.getKey(), entry.getValue(), (stored, uploaded) -> stored - uploaded);
        }

        // Reached with an empty copy only if storedProgress emptied after the earlier check.
        if (toUpload.isEmpty())
        {
            updatingProgress = false;
            return;
        }

        u7.j_2 challengeRef = databaseManager.firestore.a("skillingChallenges").d("activeChallenge");
        u7.j_2 participantRef = challengeRef.a("participants").d(participantId);

        // The string from buildProgressTransaction tells onProgressUpdateResult whether to keep,
        // end or disable the challenge.
        databaseManager.firestore.d(u7.q0_2.b, t -> buildProgressTransaction(challengeRef, participantRef, toUpload, userId, t))
            .addOnSuccessListener(this::onProgressUpdateResult)
            .addOnFailureListener(e -> onProgressUpdateError(toUpload, e));
    }

    /**
     * Reads the challenge and the participant record, returns deleted, unavailable or expired when
     * the stored challenge no longer matches the loaded one, and otherwise writes the batch and
     * returns success.
     */
    private String buildProgressTransaction(u7.j_2 eventRef, u7.j_2 participantRef, Map<String, Long> toUpload, String userId, u7.p0_2 transaction) throws u7.u_2
    {
        u7.k_2 challengeDoc = transaction.a(eventRef);

        u7.k_2 existing = transaction.a(participantRef);

        if (!challengeDoc.c()) {
            return "deleted";
        }

        Boolean available = challengeDoc.e("available");

        if (!Boolean.TRUE.equals(available)) {
            return "unavailable";
        }

        String challengeId = challengeDoc.i("id");

        // A different id means a new challenge has replaced the loaded one, so the batch is
        // dropped rather than counted toward it.
        if (challengeId == null || !challengeId.equals(activeChallenge.id)) {
            return "expired";
        }

        t5.p_2 endTime = challengeDoc.j("endDate");

        if (endTime == null || endTime.b(t5.p_2.d()) <= 0) {
            return "expired";
        }

        // Example: a batch of 4 Fishing and 2 Cooking adds 6 to totalProgress as well as 4 and 2
        // to the method fields.
        long totalProgress = 0;
        for (long val : toUpload.values()) {
            totalProgress += val;
        }

        HashMap<String, Object> updates = new HashMap<>();

        updates.put("updatedAt", u7.s_2.a);

        // A first upload creates the record with plain values: displayName set to the userinfo
        // key, claimedReward false and the batch totals.
        if (!existing.c())
        {
            updates.put("displayName", userId);
            updates.put("claimedReward", false);
            updates.put("totalProgress", totalProgress);

            updates.putAll(toUpload);
        }
        else
        {
            // An existing record gets totalProgress through u7.s_2.b and each method through
            // u7.q_2 rather than plain numbers.
            updates.put("totalProgress", u7.s_2.b(totalProgress));

            for (Map.Entry<String, Long> entry : toUpload.entrySet()) {
                updates.put(entry.getKey(), new u7.q_2(entry.getValue()));
            }
        }

        // The write passes u7.l0_2.c, the same write call and option class used for capped shop
        // purchases.
        transaction.c(participantRef, updates, u7.l0_2.c);

        return "success";
    }

    /**
     * Clears the in-flight flag, then keeps progress on success or ends the challenge locally for
     * any other result.
     */
    private void onProgressUpdateResult(String result)
    {
        updatingProgress = false;

        if ("success".equals(result))
        {
            // Entries left at zero by the subtraction in updateProgress are removed; ones that
            // grew during the upload stay for the next batch.
            storedProgress.entrySet().removeIf(entry -> entry.getValue() <= 0);
            return;
        }

        // An unavailable challenge is marked both ended and unavailable, so openWeeklyChallenge
        // refuses it afterwards.
        if ("unavailable".equals(result))
        {
            activeChallenge.ended = true;
            activeChallenge.available = false;
            storedProgress.clear();
            return;
        }

        // deleted and expired only mark it ended, so the screen can still be opened to claim a
        // reward.
        activeChallenge.ended = true;
        storedProgress.clear();
    }

    /**
     * Puts the failed batch back into storedProgress so it goes with the next upload.
     */
    private void onProgressUpdateError(Map<String, Long> toUpload, Exception e)
    {
        updatingProgress = false;

        for (Map.Entry<String, Long> entry : toUpload.entrySet()) {
            storedProgress.merge(entry.getKey(), entry.getValue(), Long::sum);
        }

        // The tenth failed upload sets activeChallenge to null, which stops checkWeeklyEvent and
        // updateProgress from doing any more challenge work.
        if (++failures >= 10) {
            activeChallenge = null;
        }
    }

    /**
     * Resets both challenge timers and appends one empty, unloaded leaderboard per method.
     */
    public void onChallengeLoaded()
    {
        // Starting both clocks at load time makes the first point wait one interval and the first
        // upload wait ten minutes.
        lastUpdate = lastProgress = System.currentTimeMillis();

        for (String leaderboard : activeChallenge.methods)
        {
            Leaderboard board = new Leaderboard();

            board.name = leaderboard;
            board.entries = new ArrayList<>();
            board.loaded = false;

            leaderboards.add(board);
        }
    }

    /**
     * Refreshes the vault timer, the challenge timer and the highlight texts on the cards already
     * built; the bounty card is not refreshed here.
     */
    private void updateEvents()
    {
        updateVault();
        updateChallenge();
        updateHighlights();
    }

    /**
     * Rewrites the highlight cards built by addHighlights with current values; each card is
     * updated only when both of its views exist.
     */
    private void updateHighlights()
    {
        long areaTime = (activity.databaseManager.serverTimeSynced ? 3600000L - activity.databaseManager.getServerTime() % 3600000L : 0L) + 59999L;
        long areaTimeMinutes = areaTime / 60000;

        if (skillTimer != null && skillText != null)
        {
            // Same text table as in addHighlights; the two must stay in step.
            String skillDesc = switch (activity.databaseManager.highlightedSkill) {
                case "Mining" -> "The current highlighted skill is Mining, there's a 10% chance to double all ores mined!";
                case "Forestry" -> "The current highlighted skill is Forestry, there's a 10% chance to double all logs chopped!";
                case "Fishing" -> "The current highlighted skill is Fishing, there's a 10% chance to double all your catches!";
                case "Thieving" -> "The current highlighted skill is Thieving, your daily safecracking limit is increased and you have 100% success rate while Pickpocketing!";
                default -> "No current highlighted skill";
            };

            skillText.setText(skillDesc);
            skillTimer.setText(activity.getSkillHighlightTimer());
        }

        if (baTimer != null && baText != null)
        {
            String highlightedArea = activity.battleManager.highlightedArea;

            baText.setText("The current highlighted battle area is " + highlightedArea);
            baTimer.setText(areaTimeMinutes + "m");
        }

        if (godsTimer != null && godsText != null)
        {
            ArrayList<String> activeGods = activity.battleManager.activeGods;
            String gods = activeGods != null && !activeGods.isEmpty() ? String.join(" & ", activeGods) : "None";

            godsText.setText("The current active Gods are " + gods + ". Defeat them in Kingdom of the Gods!");
            godsTimer.setText(activity.getGodsTimer());
        }
    }

    /**
     * Builds the hub cards once: vault, weekly challenge and bounty go into the active list and
     * the highlights into their own list.
     */
    private void generateEvents()
    {
        if (generatedEvents) {
            return;
        }

        // The highlighted list is not cleared here, since this runs only while generatedEvents is
        // false.
        activeEventsWrap.removeAllViews();
        upcomingEventsWrap.removeAllViews();

        // The order of these calls is the order the cards appear in the active list.
        addVault();
        addWeeklyChallenge();
        addBounty();
        addHighlights();

        generatedEvents = true;
    }

    /**
     * Adds the vault card, keeps its timer view for updateVault and opens the vault screen on
     * click.
     */
    private void addVault()
    {
        ConstraintLayout vault = addEventView(activeEventsWrap, "The Vault",
                "Work together with the Community to find the code and crack the Vault before the time runs out!",
                "Active", R.drawable.event_vault);
        vaultView = vault;
        vaultTimer = vault.findViewById(R.id.timeRemaining);

        updateVault();

        vault.setOnClickListener(v -> openVault(v));
    }

    /**
     * Shows the vault manager's time remaining, or Unavailable without a signed-in store
     * connection; it does nothing before the card exists.
     */
    private void updateVault()
    {
        if (vaultView == null || vaultTimer == null || activity.vaultManager == null) {
            return;
        }

        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null)
        {
            vaultTimer.setText("Unavailable");
            return;
        }

        vaultTimer.setText(activity.vaultManager.getTimeRemaining());
    }

    /**
     * Adds the challenge card, keeps its timer view for updateChallenge and opens the challenge
     * screen on click.
     */
    private void addWeeklyChallenge()
    {
        ConstraintLayout challenge = addEventView(activeEventsWrap, "Weekly Challenge",
                "Fight for the leader board and earn Premium Tokens!", "Active", R.drawable.friendsbanner);
        challengeView = challenge;
        challengeTimer = challenge.findViewById(R.id.timeRemaining);

        updateChallenge();

        challenge.setOnClickListener(v -> openWeeklyChallengeFromHub(v));
    }

    /**
     * Shows getTimeRemaining on the challenge card, or Unavailable when not signed in; Expired is
     * what getTimeRemaining returns when there is no challenge.
     */
    private void updateChallenge()
    {
        if (challengeView == null || challengeTimer == null) {
            return;
        }

        if (databaseManager == null || databaseManager.firestore == null || databaseManager.currentUser == null)
        {
            challengeTimer.setText("Unavailable");
            return;
        }
        
        challengeTimer.setText(getTimeRemaining());
    }

    /**
     * Adds the bounty card; with a running bounty it shows the time to its end and opens the
     * bounty board, otherwise it shows Unavailable and a toast on click.
     */
    private void addBounty()
    {
        if (activity.bountyManager == null) {
            return;
        }

        com.google.android.gms.common.api.internal.j_2 found = activity.bountyManager.activeBounty;

        ConstraintLayout bounty = addEventView(activeEventsWrap, "Community Bounties",
                "Work together with everyone to complete bounty tasks and earn rewards", "Active", R.drawable.bountyboard);
        TextView timer = bounty.findViewById(R.id.timeRemaining);

        if (found != null && found.a_3)
        {
            if (timer != null)
            {
                // The bounty end is stored in field c and cast here; a null end leaves the timer
                // text as the layout set it.
                t5.p_2 endTime = (t5.p_2) found.c;

                if (endTime != null)
                {
                    long remaining = endTime.i().getTime() - activity.databaseManager.getServerTime();

                    if (remaining > 0) {
                        timer.setText(BountyManager.formatTime(remaining));
                    }
                    else {
                        timer.setText("Ended");
                    }
                }
            }

            // The click handler is chosen once when the card is built, since updateEvents does not
            // rebuild this card.
            bounty.setOnClickListener(v -> openBountyBoard(v));
        }
        else
        {
            if (timer != null) {
                timer.setText("Unavailable");
            }

            bounty.setOnClickListener(v -> showNoBounties(v));
        }
    }

    private void addUpcoming()
    {
        View halloween = addEventView(activeEventsWrap, "Halloween - Phase 1",
                "The spooky season is upon us. Collect Treat Bags and Pumpkin Coins as you play!", "Active", R.drawable.event_halloween);
        ((TextView) halloween.findViewById(R.id.timeRemaining)).setText("2nd November");
        activity.HideView(halloween.findViewById(R.id.chevron));

        View bounty = addEventView(upcomingEventsWrap, "Community Bounties",
                "Work with everyone to complete bounty tasks and earn rewards", "Upcoming", R.drawable.bountyboard);
        activity.HideView(bounty.findViewById(R.id.chevron));
        activity.HideView(bounty.findViewById(R.id.timerWrap));
    }

    /**
     * Click handler for the bounty card when no bounty is running; it only shows a toast.
     */
    private void showNoBounties(View view) {
        activity.showToast("No active bounties");
    }
}
