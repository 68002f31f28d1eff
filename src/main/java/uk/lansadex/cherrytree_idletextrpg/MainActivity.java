package uk.lansadex.cherrytree_idletextrpg;

import android.graphics.Color;
import android.os.Bundle;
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

import java.util.List;

/**
 * The game screen that Welcome's Continue opens: creates the managers and joins them, and holds
 * the screens, dialogs and messages that they show.
 */
public class MainActivity extends AppCompatActivity {

    DatabaseManager databaseManager;
    BattleManager battleManager;
    ProfileBadges profileBadges;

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
        findViewById(R.id.backButton).setOnClickListener(v -> showTitle(getString(R.string.game_title)));

        databaseManager = new DatabaseManager(this);
        battleManager = new BattleManager();
        profileBadges = new ProfileBadges(this, databaseManager);
        databaseManager.start();
    }

    /** Called once the player's userinfo document has loaded. */
    void onSignedIn(List<String> storedBadges) {
        profileBadges.myStoredBadges.addAll(storedBadges);
        profileBadges.badgesLoaded = true;
        profileBadges.checkBadges();
        profileBadges.checkLoyaltyBadges();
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

    /** The Back control shows on every screen but the home one. */
    public void onScreenChanged() {
        findViewById(R.id.backButton).setVisibility(currentScreen == homeScreen ? View.GONE : View.VISIBLE);
    }

    public void scrollToTop() {
        if (currentScreen instanceof ScrollView) {
            currentScreen.scrollTo(0, 0);
        }
    }

    /** Shows the home screen, emptied, under a title; the caller fills contentLayout. */
    public void showTitle(String title) {
        HideView(currentScreen);
        ShowView(currentScreen = homeScreen);
        contentLayout.removeAllViews();
        screenTitle.setText(title);
        onScreenChanged();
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
        if (messageLog.getChildCount() > 5) {
            messageLog.removeViewAt(5);
        }
    }

    /** Shows a held badge's icon beside the player's name, once. */
    public void showBadge(String name) {
        Badge badge = profileBadges.findBadge(name);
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
        closeDialog();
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
        if (negative != null && !negative.isEmpty()) {
            builder.setNegativeButton(negative, (d, w) -> runIfSet(onNegative));
        }
        dialog = builder.show();
    }

    private static void runIfSet(Runnable action) {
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
        params.addRule(RelativeLayout.BELOW, row.getChildAt(1).getId());
        params.addRule(RelativeLayout.END_OF, row.getChildAt(0).getId());
        row.addView(desc, params);
        return row;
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
