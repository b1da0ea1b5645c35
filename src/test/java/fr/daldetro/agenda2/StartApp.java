package fr.daldetro.agenda2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app in its host, Robolectric, as the launcher does, with the
 * update server stand-in running; writes the screens it shows to target/screens/ and prints the tab titles.
 * Not part of the test run (its name matches no test pattern): mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        UpdateServer.ensureRunning();
        new File("target/screens").mkdirs();
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class).setup();
        shot(splash.get(), "1-splash");
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class, next).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            TabLayout tabs = main.get().findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                for (int j = 0; j < 10; j++) { // lets the lists' background queries end
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                shot(main.get(), "2-main-tab" + i);
                System.out.println("TAB " + i + ": " + tabs.getTabAt(i).getText());
            }
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
