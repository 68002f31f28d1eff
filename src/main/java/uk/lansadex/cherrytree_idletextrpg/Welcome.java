/*
 * Shows a landing screen that checks for an update before letting the user into the game. onCreate
 * hides the content, builds a shared holder once under a class lock, takes the manager from it,
 * registers an UpdateStateListener and queries update info. An UPDATE_AVAILABLE result that allows
 * IMMEDIATE starts the update flow; any other result, a query failure, a send error or a non-OK
 * flow result reveals a Continue button that opens MainActivity. onResume queries again and
 * finishes once a DOWNLOADED state completes e(), while onDestroy unregisters the listener.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import uk.lgl.Main;

public class Welcome extends AppCompatActivity {

    public t2.e updateManager;
    public UpdateStateListener updateListener;
    /**
     * onActivityResult compares against this code to pick out the result of the update flow.
     */
    public final int updateRequestCode = 1354;
    /**
     * Several paths can reach showContinueButton (query failure, send error, cancelled flow), so
     * this flag makes only the first one change the views and attach the click listener.
     */
    public boolean continueShown = false;
    public Intent mainIntent;

    public TextView headingText;
    public TextView subtitleText;
    public TextView continueButton;
    public TextView updateStatusText;
    public ScrollView contentScroll;
    public ConstraintLayout contentLayout;

    /**
     * Marks update.c before launching, so the same info object never starts the intent twice even
     * if this is called again.
     */
    public final void startUpdateFlow(t2.a_2 update) {
        try {
            t2.l_2.a();
            if (update != null) {
                PendingIntent updateIntent = update.b;
                // The update info's intent is only launched once
                if (updateIntent != null && !update.c) {
                    update.c = true;
                    startIntentSenderForResult(updateIntent.getIntentSender(), updateRequestCode, null, 0, 0, 0, null);
                }
            }
        } catch (IntentSender.SendIntentException e) {
            // Without this fallback the screen would stay on the checking message with nothing to
            // tap.
            showContinueButton();
        }
    }

    public final void showContinueButton() {
        // Repeat calls return here, so the listener is attached only once.
        if (continueShown) { return; }
        continueShown = true;
        updateStatusText.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setText("Continue to Game");
        // finish() after startActivity removes this screen from the back stack, so Back from
        // MainActivity does not return here.
        continueButton.setOnClickListener(v -> {
            startActivity(mainIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        });
    }

    /**
     * Takes the same manager-then-registry locks as registration in onCreate; a second call finds
     * updateListener null and only clears updateManager.
     */
    public final void stopUpdateListening() {
        t2.e manager = updateManager;
        if (manager != null && updateListener != null) {
            synchronized (manager) {
                t2.c_2 listenerRegistry = manager.b;
                synchronized (listenerRegistry) {
                    listenerRegistry.a.h("unregisterListener");
                    listenerRegistry.d.remove(updateListener);
                    listenerRegistry.a();
                }
            }
            updateListener = null;
        }
        updateManager = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Main.StartWithoutPermission(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mainIntent = new Intent(this, MainActivity.class);

        headingText     = findViewById(R.id.headingText);
        subtitleText    = findViewById(R.id.subtitleText);
        continueButton  = findViewById(R.id.continueButton);
        updateStatusText = findViewById(R.id.updateStatusText);
        contentScroll   = findViewById(R.id.contentScroll);
        contentLayout   = findViewById(R.id.contentLayout);

        // Start with landing-page content hidden
        contentScroll.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);

        headingText.setText(getString(R.string.game_title));
        subtitleText.setText(getString(R.string.web_subtitle));
        updateStatusText.setText("Checking for updates...");
        updateStatusText.setVisibility(View.VISIBLE);

        // Lazily create the shared update manager holder
        Y1.e managerHolder;
        // The static field is checked and set under the class lock, so concurrent onCreate calls
        // build at most one holder and later activities reuse it.
        synchronized (t2.b_2.class) {
            if (t2.b_2.b == null) {
                Context applicationContext = getApplicationContext();
                // Falls back to the activity itself only when no application context is returned.
                Context context = applicationContext == null ? this : applicationContext;
                M0.k_2 contextModule = new M0.k_2();
                contextModule.a = context;
                t2.b_2.b = new Y1.e(contextModule);
            }
            managerHolder = t2.b_2.b;
        }
        t2.e manager = (t2.e) ((u2.c_2) managerHolder.b).zza();
        updateManager = manager;
        UpdateStateListener listener = updateListener = new UpdateStateListener(this);

        // Register for install state updates
        synchronized (manager) {
            t2.c_2 listenerRegistry = manager.b;
            synchronized (listenerRegistry) {
                listenerRegistry.a.h("registerListener");
                listenerRegistry.d.add(listener);
                listenerRegistry.a();
            }
        }

        updateManager.a()
                .addOnSuccessListener(info -> {
            // Both tests must pass: for example, an available update whose info rejects the
            // IMMEDIATE option ends at the Continue button rather than the flow.
            if (info.d() == t2.l.UPDATE_AVAILABLE && info.a(t2.f.c(t2.e.IMMEDIATE))) {
                startUpdateFlow(info);
            } else {
                showContinueButton();
            }
        })
            .addOnFailureListener(e -> {
                // A failed query is treated like no update, so the user can still reach the game.
                showContinueButton(); });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // updateManager is null after stopUpdateListening, so no query runs once the activity is
        // being torn down.
        if (updateManager != null)
        {
            updateManager.a()
                .addOnSuccessListener(info -> {
                    // Only a DOWNLOADED state triggers e(); this screen closes only when that call
                    // succeeds.
                    if (info.d() == t2.l.DOWNLOADED) {
                        updateManager.e().addOnSuccessListener(ignored -> {
                            finish(); }); }
                });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == updateRequestCode) {
            // RESULT_OK leaves the screen unchanged; any other code, such as a cancelled flow,
            // falls back to the Continue button.
            if (resultCode != RESULT_OK)
            {
                showContinueButton();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy means the registry no longer holds the listener
        // built from this activity.
        stopUpdateListening();
        super.onDestroy();
    }

}
