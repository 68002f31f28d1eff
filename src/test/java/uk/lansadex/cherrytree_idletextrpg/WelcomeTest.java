/*
 * Tests the Welcome activity's update check under Robolectric by setting static fields of t2.e
 * before each activity is built, then checking which path the activity takes: show Continue,
 * launch the update flow, or complete a downloaded update and finish. Each test builds its own
 * activity, but the update state lives in static fields shared by every test, so it is reset
 * before and after each one.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void resetUpdateService() {
        // The static holder kept in b_2 would otherwise carry over from an earlier test into this
        // one.
        t2.b_2.b = null;
        t2.e.availability = t2.l.UPDATE_NOT_AVAILABLE;
        t2.e.queryFailure = null;
    }

    @After
    public void noUpdate() {
        // Resetting again afterwards stops a value a test set, such as DOWNLOADED, from reaching
        // later test classes in the same JVM.
        resetUpdateService();
    }

    private Welcome start() {
        // setup() takes the activity through create, start and resume, so the update query has
        // already run by the time it returns.
        return Robolectric.buildActivity(Welcome.class).setup().get();
    }

    @Test
    public void noUpdateShowsContinueWhichOpensTheGame() {
        Welcome welcome = start();
        assertEquals(View.VISIBLE, welcome.continueButton.getVisibility());
        assertEquals("Continue to Game", welcome.continueButton.getText().toString());
        assertEquals(View.GONE, welcome.updateStatusText.getVisibility());

        welcome.continueButton.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void availableUpdateStartsTheFlowAndACancelShowsContinue() {
        // With UPDATE_AVAILABLE the query's info holds a PendingIntent, so a_2.a allows the
        // immediate type and Robolectric records the launched intent-sender request.
        t2.e.availability = t2.l.UPDATE_AVAILABLE;
        Welcome welcome = start();
        assertNotNull(shadowOf(welcome).getLastIntentSenderRequest());
        assertEquals(welcome.updateRequestCode, shadowOf(welcome).getLastIntentSenderRequest().requestCode);
        assertEquals(View.GONE, welcome.continueButton.getVisibility());
        assertEquals("Checking for updates...", welcome.updateStatusText.getText().toString());

        // A RESULT_CANCELED result under the flow's request code plays the user dismissing the
        // update.
        welcome.onActivityResult(welcome.updateRequestCode, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, welcome.continueButton.getVisibility());
    }

    @Test
    public void failedQueryShowsContinue() {
        // While queryFailure is set, the query returns a failed task instead of update info.
        t2.e.queryFailure = new Exception("offline");
        Welcome welcome = start();
        assertEquals(View.VISIBLE, welcome.continueButton.getVisibility());
    }

    @Test
    public void downloadedUpdateOnResumeCompletesAndCloses() {
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        Welcome welcome = controller.get();
        assertFalse(welcome.isFinishing());
        // Set only after setup, so the first check saw no update and only the resume's check sees
        // DOWNLOADED.
        t2.e.availability = t2.l.DOWNLOADED;
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertEquals(t2.l.UPDATE_NOT_AVAILABLE, t2.e.availability);
    }

    @Test
    public void listenerCompletesADownloadedUpdateAndIsRemovedOnDestroy() {
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        Welcome welcome = controller.get();
        t2.c_2 registry = welcome.updateManager.b;
        // Exactly one install-state listener is registered after setup.
        assertEquals(1, registry.d.size());
        registry.d.iterator().next().onStateUpdate(t2.l.DOWNLOADED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());

        // Destroying the activity must unregister the listener and drop its manager reference.
        controller.destroy();
        assertTrue(registry.d.isEmpty());
        assertNull(welcome.updateManager);
    }
}
