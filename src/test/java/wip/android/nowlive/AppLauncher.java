/*
 * startServer runs once before the test and touches TestServer.get(), so the server exists before
 * the activity is built. launch builds and sets up EventsScreen, then hands TestServer.waitFor a
 * condition that turns true five seconds later, which gives loading time to finish. Afterwards it
 * walks the decor view tree for visible texts and draws that same tree into a bitmap sized to it,
 * so the screenshot matches the printed state.
 */
package wip.android.nowlive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wip.android.nowlive.ui.events.EventsScreen;

/**
 * Starts the app the way Android does, in Robolectric as its host: the stand-in server, then
 * NowLiveApplication and the launcher activity EventsScreen. Lets it load, prints the texts the
 * screen shows and writes target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppLauncher {

    @BeforeClass
    public static void startServer() {
        System.out.println("Stand-in server: " + TestServer.get().getBaseUrl());
    }

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(EventsScreen.class).setup().get();
        // Deadline five seconds from now, checked by the waiting condition.
        long end = System.currentTimeMillis() + 5000;
        TestServer.waitFor(() -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h760dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text is not a ViewGroup either, so it prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in drawing order, so the output follows the view
            // hierarchy.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
