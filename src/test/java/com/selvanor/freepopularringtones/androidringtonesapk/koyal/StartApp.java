package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: Robolectric launches the start screen, or the screen named by -Dscreen=ClassName,
 * and writes a PNG screenshot of it to -Dscreenshot (default target/screenshot.png). Not part of the test suite:
 * mvn -q test -Dtest=StartApp [-Dscreen=Audio303016]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> screen = Class.forName(name.contains(".") ? name
                : StartApp.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
        // A ringtone screen is opened from the start screen, with its host (AudioService, the tracks) as in the tests.
        Activity activity = screen == MainActivity.class ? Robolectric.buildActivity(screen).setup().get()
                : new ScreenTestSupport<>(screen).screen;
        for (int i = 0; i < 20; i++)
        {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of " + screen.getSimpleName() + ": " + out);
    }
}
