/*
 * Launches the app's launcher activity under Robolectric with native graphics and checks that
 * startup has already stored an install time and 28 actions. It then gathers every text shown on
 * screen, requires each expected label, the version and the buttons to begin one of those texts,
 * and saves a PNG of the drawn window.
 */
package com.x1y9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: the launcher's screen, its texts printed and a screenshot
 * written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsItsButtonsVersionHelpExportAndImport() throws Exception {
        // With a default of 0, a missing key fails this check just as a zero time would, so
        // startup must have written install_ts before any test code runs.
        assertTrue(App.getPrefs().getLong("install_ts", 0) > 0);
        // This pins the number of registered actions, so adding or removing one breaks the test
        // until the count is changed.
        assertEquals(28, App.getActions().size());

        // The launch intent comes from the manifest, so the test follows whichever activity is
        // declared as launcher without naming a class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.x1y9.beautify");
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through its lifecycle so the window is laid out before its
        // texts and size are read.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        List<String> texts = Screens.texts(root);
        System.out.println(String.join("\n", texts));
        for (String text : new String[]{"Quick tiles", "Home menu", "Home icons", "Popup panel", "4.0.4", "Help", "Export", "Import"}) {
            // startsWith lets a wanted text match a longer label, for example a button whose text
            // continues after "Help".
            assertTrue(text + " in " + texts, texts.stream().anyMatch(t -> t.startsWith(text)));
        }

        // The size comes from the laid-out decor view, and createBitmap throws on a zero width or
        // height, so this depends on setup() above.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
