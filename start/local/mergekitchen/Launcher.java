/*
 * Renders the first screen with Robolectric's native graphics on a 411×891 dp xhdpi configuration.
 * Touch.draw idles the main looper and draws the game view once, then the whole decor view is
 * drawn into a bitmap and written as a PNG to target/screen.png, whose absolute path is printed.
 */
package local.mergekitchen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the game under Robolectric as a device would and saves its first screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launcher {
    @Test public void start() throws Exception {
        MainActivity game = Touch.start();
        Touch.draw(game);
        View screen = game.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file);
    }
}
