/*
 * Starts MainActivity through Robolectric's full setup lifecycle and turns design coordinates into
 * touches on its GameView. tap and drag call draw before and after sending, and draw idles the
 * main looper and paints the view into an offscreen bitmap, so posted work and a drawing pass run
 * around every touch. tapCell and drag aim at the view's cx and cy cell centres. answer clicks a
 * button of the newest dialog and idles again, so the click's effects are done before the test
 * asserts.
 */
package local.mergekitchen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game as the host does and touches its GameView at design coordinates (420×850). */
final class Touch {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void draw(MainActivity game) {
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.GameView view = game.view;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void send(MainActivity game, int action, float x, float y) {
        MainActivity.GameView view = game.view;
        long now = SystemClock.uptimeMillis();
        // A design point becomes view pixels as ox + x × scale and oy + y × scale, so the same
        // design coordinates hit the same spot on any screen size; the final 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.ox + x * view.scale, view.oy + y * view.scale, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(MainActivity game, float x, float y) {
        draw(game);
        send(game, MotionEvent.ACTION_DOWN, x, y);
        send(game, MotionEvent.ACTION_UP, x, y);
        draw(game);
    }

    static void tapCell(MainActivity game, int cell) {
        tap(game, game.view.cx(cell), game.view.cy(cell));
    }

    static void drag(MainActivity game, int from, int to) {
        MainActivity.GameView view = game.view;
        draw(game);
        send(game, MotionEvent.ACTION_DOWN, view.cx(from), view.cy(from));
        send(game, MotionEvent.ACTION_MOVE, view.cx(to), view.cy(to));
        send(game, MotionEvent.ACTION_UP, view.cx(to), view.cy(to));
        draw(game);
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
