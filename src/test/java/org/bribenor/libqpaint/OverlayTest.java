package org.bribenor.libqpaint;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Scanner;

import org.cocos2dx.game.PainterActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts PainterActivity and the overlay as the game does, and reads what the player sees. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTest {
    static final String SAMPLE = "sample.svg";
    PainterActivity activity;
    QPaintHelper game;
    SvgContainerView overlay;
    QSvgMapView view;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(PainterActivity.class).setup().get();
        game = new QPaintHelper();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        overlay = (SvgContainerView) root.getChildAt(root.getChildCount() - 1);
        view = overlay.getSVGView();
    }

    /** A level in a 200 x 200 overlay, where one unit of the picture is two pixels. */
    void play(String level, int colorIdx, int reset) throws Exception {
        game.setViewFrame(0, 0, 198, 198);
        game.setTestSvg(level, asset(SAMPLE), "c", "d", colorIdx, reset);
        settle();
    }

    /** Runs the main looper until the draw thread and the renderer are done. */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (view.drawThread != null) view.drawThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        QSvgMapView.RENDERER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String asset(String name) throws Exception {
        return new Scanner(activity.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
    }

    float[] onScreen(float x, float y) {
        float[] point = {x, y};
        view.viewMatrix.mapPoints(point);
        return point;
    }

    Bitmap drawOverlay() {
        Bitmap bitmap = Bitmap.createBitmap(view.viewWidth, view.viewHeight, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The overlay's colour at a point of the picture. */
    int pixel(float x, float y) {
        float[] p = onScreen(x, y);
        return drawOverlay().getPixel((int) p[0], (int) p[1]);
    }

    /** One touch event with a finger at each x, y given, on the screen. */
    void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A tap at a point of the picture. */
    void tap(float x, float y) throws Exception {
        float[] p = onScreen(x, y);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        settle();
    }
}
