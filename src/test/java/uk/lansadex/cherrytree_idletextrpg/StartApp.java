/*
 * Launches the app through its launcher activity, taps Continue, and saves the welcome and main
 * screens as PNG files.
 */
package uk.lansadex.cherrytree_idletextrpg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host (the README's start command, not a test): Robolectric launches
 * the launcher activity as Android would, Continue is tapped once it shows, and each screen
 * reached is saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is resolved from the package's launch intent rather than named
        // directly, so the run follows whatever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
        save(welcome, "welcome.png");

        View continueButton = welcome.findViewById(R.id.continueButton);
        // The check stops the run when Continue is not visible; without it the click would still
        // go through even though a user could not see the button.
        if (continueButton.getVisibility() != View.VISIBLE) {
            throw new IllegalStateException("Continue did not show");
        }
        continueButton.performClick();
        // The shadow only records the intent that welcome started, so the test builds MainActivity
        // from that intent itself.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling runs the work posted during startup before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        save(main, "main.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size. A width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist. The quality argument of 100 has no effect on PNG, which is
        // lossless.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
