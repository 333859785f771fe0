/*
 * Checks QPaintHelper's game-facing calls against the overlay view that sits over the game's GL
 * surface. Each test loads a level through play or the setters, then drives colour choice, taps
 * and touches. It then reads overlay pixels, view fields and the strings stored through
 * PrefsHelper. A level's progress is a string of '&'-prefixed region numbers in paint order, and
 * the key over_level lists finished levels the same way. getString reports the colour number of a
 * wrong tap, or is empty.
 */
package org.bribenor.libqpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

public class QPaintHelperTest extends OverlayTest {
    /**
     * ARGB values of the sample's palette entries 1, 2 and 3 (paletteQueriesAnswerFromTheLevel
     * checks them); WHITE is what an unpainted region shows.
     */
    static final int WHITE = 0xFFFFFFFF, BLUE = 0xFF4FA3E0, GREEN = 0xFF5CB85C, ORANGE = 0xFFF0A030;

    /**
     * Reads the stored string for key, either a level's painted-region list or the over_level
     * finished list; the reset test expects it to be empty once wiped.
     */
    String progress(String key) {
        return PrefsHelper.getValue(activity, key);
    }

    @Test
    public void overlayLiesOverTheTranslucentGameView() throws Exception {
        // Clears QPaintHelper's static _View by reflection, so getString on a fresh helper runs
        // with no view and must answer an empty string.
        java.lang.reflect.Field field = QPaintHelper.class.getDeclaredField("_View");
        field.setAccessible(true);
        field.set(null, null);
        assertEquals("", new QPaintHelper().getString());
        assertSame(activity.getWindow().getDecorView(), overlay.getParent());
        assertEquals(PixelFormat.TRANSLUCENT, shadowOf(activity.getGLSurfaceView()).getFakeSurfaceHolder().getRequestedFormat());
    }

    @Test
    public void setViewFramePlacesTheOverlay() {
        // A frame of 198 by 98 at (10,20) gives a 200 by 100 overlay: width and height come out
        // two more than the values passed, both in the layout params and in the view's own size.
        game.setViewFrame(10, 20, 198, 98);
        // Runs the main looper's pending tasks before the layout params are read.
        shadowOf(activity.getMainLooper()).idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 200, 100, 200, 100, View.VISIBLE},
                new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height, view.viewWidth, view.viewHeight, overlay.getVisibility()});
    }

    @Test
    public void setTestSvgShowsTheLevelWithItsStartColour() throws Exception {
        // Stores 'big'+SAMPLE, a different name that only contains SAMPLE, so the level must not
        // count as finished. It still opens with colour 1 highlighted rather than painted, unlike
        // finishedLevelOpensPaintedAndLocked.
        PrefsHelper.appendValue(activity, "over_level", "big" + SAMPLE);
        play(SAMPLE, 1, 0);
        assertEquals(QSvgMapView.HIGHLIGHT, pixel(10, 10));
        assertEquals(WHITE, pixel(10, 90));
        assertEquals(0xFF000000, pixel(35, 71));
    }

    @Test
    public void setSvgStringLoadsTheLevelWithItsProgress() throws Exception {
        // Progress '3' is stored under plain.svg while the SVG text comes from the sample asset,
        // and region 3 shows orange on load. So progress is keyed by the name passed to
        // setSvgString, not by the asset.
        PrefsHelper.appendValue(activity, "plain.svg", "3");
        PrefsHelper.appendValue(activity, "over_level", "big plain.svg");
        game.setViewFrame(0, 0, 198, 198);
        game.setSvgString("plain.svg", asset(SAMPLE), "c", 1);
        settle();
        assertEquals(ORANGE, pixel(78, 22));
        assertEquals(WHITE, pixel(45, 88));
        assertEquals(3, game.getMaxColorCountA(0));
    }

    @Test
    public void changeSelectColorHighlightsAColourInRange() throws Exception {
        play(SAMPLE, 1, 0);
        // Colour 2 is in range, but 4 and 0 fall outside the sample's three colours and change
        // nothing. Colour 2, style st1, therefore stays selected and highlighted.
        game.changeSelectColor(2);
        game.changeSelectColor(4);
        game.changeSelectColor(0);
        settle();
        assertEquals("st1", QSvgMapView.selectedColorName);
        assertEquals(2, QSvgMapView.lastColorIndex);
        assertEquals(QSvgMapView.HIGHLIGHT, pixel(10, 90));
        assertEquals(WHITE, pixel(10, 10));
    }

    @Test
    public void tapPaintsARegionOfTheCurrentColour() throws Exception {
        play(SAMPLE, 3, 0);
        // Region 3 at (78,22) is a colour-3 region, so the tap paints it orange, stores '&3' and
        // leaves getString empty.
        tap(78, 22);
        assertEquals(ORANGE, pixel(78, 22));
        assertEquals("&3", progress(SAMPLE));
        assertEquals("", game.getString());
    }

    @Test
    public void tapOfTheWrongColourReportsItsNumber() throws Exception {
        play(SAMPLE, 3, 0);
        // (10,10) is a colour-1 region while colour 3 is selected: nothing is painted and
        // getString reports '1'. The next correct tap at (45,88) clears that report.
        tap(10, 10);
        assertEquals("1", game.getString());
        assertEquals(WHITE, pixel(10, 10));
        tap(45, 88);
        assertEquals("", game.getString());
    }

    @Test
    public void dragPansAndPinchZooms() throws Exception {
        play(SAMPLE, 1, 0);
        // Dragging from (100,100) to (130,110) shifts the content by (30,10), which carries
        // picture point (50,50) to (130,110).
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 110);
        touch(MotionEvent.ACTION_UP, 130, 110);
        assertArrayEquals(new float[] {130, 110}, onScreen(50, 50), 0.01f);
        touch(MotionEvent.ACTION_DOWN, 30, 110);
        // Finger 1 joins at index 1. The two fingers, centred on x 130, spread from 200 apart to
        // 260 and then 320, so zoom passes 1.2 while (50,50) stays under the centre.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 110, 230, 110);
        touch(MotionEvent.ACTION_MOVE, 0, 110, 260, 110);
        touch(MotionEvent.ACTION_MOVE, -30, 110, 290, 110);
        assertTrue(view.zoom > 1.2f);
        assertArrayEquals(new float[] {130, 110}, onScreen(50, 50), 0.01f);
        // The action carries no index bits, so pointer 0 lifts and the finger at x 290 remains.
        // Moving it to 300 pans by only 10, to (140,110), with no jump.
        touch(MotionEvent.ACTION_POINTER_UP, -30, 110, 290, 110);
        touch(MotionEvent.ACTION_MOVE, 300, 110);
        assertArrayEquals(new float[] {140, 110}, onScreen(50, 50), 0.01f);
        assertEquals("", progress(SAMPLE));
    }

    @Test
    public void targetPathMovesOntoTheNextRegionAndMarksIt() throws Exception {
        play(SAMPLE, 3, 0);
        // targetPath brings region 3, a colour-3 region, to the view centre (100,100). It sets
        // selectionBounds to the 20-unit box around (78,22), whose left edge at x 68 draws in red.
        game.targetPath();
        settle();
        assertArrayEquals(new float[] {100, 100}, onScreen(78, 22), 0.01f);
        assertEquals(new RectF(68, 12, 88, 32), view.selectionBounds);
        assertEquals(0xFFFF0000, pixel(68, 22));
    }

    @Test
    public void paletteQueriesAnswerFromTheLevel() throws Exception {
        play(SAMPLE, 1, 0);
        assertEquals(3, game.getMaxColorCountA(0));
        // Colour indexes start at 1; index 4 is past the three colours and gives 0.
        assertArrayEquals(new int[] {BLUE, GREEN, ORANGE, 0},
                new int[] {game.getColorValue(1), game.getColorValue(2), game.getColorValue(3), game.getColorValue(4)});
    }

    @Test
    public void clearCanvasHidesTheOverlayAndKeepsTheShapes() throws Exception {
        play(SAMPLE, 1, 0);
        game.clearCanvas();
        settle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, pixel(10, 10));
        // Nine shapes remain, matching the sample's parsed element count.
        assertEquals(9, view.shapes.size());
    }

    @Test
    public void paintingTheLastRegionFinishesTheLevel() throws Exception {
        play(SAMPLE, 1, 0);
        // The regions are listed in paint order, and the ternary picks colours 1, 1, 2, 3, 3 for
        // them. over_level stays empty until the fifth tap. After it, SAMPLE is added with a '&'
        // prefix, and progress lists region numbers 1, 5, 2, 3, 4 in tap order.
        float[][] regions = {{10, 10}, {35, 90}, {10, 90}, {78, 22}, {45, 88}};
        for (int i = 0; i < regions.length; i++) {
            game.changeSelectColor(i < 2 ? 1 : i < 3 ? 2 : 3);
            settle();
            assertEquals("", progress("over_level"));
            tap(regions[i][0], regions[i][1]);
        }
        assertEquals("&1&5&2&3&4", progress(SAMPLE));
        assertEquals("&" + SAMPLE, progress("over_level"));
    }

    @Test
    public void finishedLevelOpensPaintedAndLocked() throws Exception {
        // With SAMPLE in over_level, the level opens painted and locked. Even after st0 is
        // selected and shape 0 is forced unpainted, a tap stores no progress.
        PrefsHelper.appendValue(activity, "over_level", SAMPLE);
        play(SAMPLE, 1, 0);
        assertEquals(BLUE, pixel(10, 10));
        assertTrue(view.locked);
        QSvgMapView.selectedColorName = "st0";
        view.shapes.get(0).painted = 0;
        tap(10, 10);
        assertEquals("", progress(SAMPLE));
    }

    @Test
    public void resetWipesProgressAndTheFinishedList() throws Exception {
        PrefsHelper.appendValue(activity, SAMPLE, "3");
        PrefsHelper.appendValue(activity, "over_level", SAMPLE);
        // Progress '3' and the finished entry would otherwise show region 3 painted. Play with 1
        // as its last argument wipes both, so (78,22) is white and both stored strings are empty.
        play(SAMPLE, 1, 1);
        assertEquals(WHITE, pixel(78, 22));
        assertEquals("", progress(SAMPLE) + progress("over_level"));
    }

    @Test
    public void levelWithoutImageStartsEmptyAndStillShows() throws Exception {
        play(SAMPLE, 3, 0);
        tap(10, 10);
        game.clearCanvas();
        // After a wrong tap on the sample and clearCanvas, loading plain.svg shows the overlay
        // again. It has no shapes and a palette count of 0, the sample's wrong-colour report '1'
        // is gone, and no picture is rendered.
        play("plain.svg", 1, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(view.shapes.isEmpty());
        assertEquals(0, game.getMaxColorCountA(0));
        assertEquals("", game.getString());
        assertNull(view.renderedPicture);
    }
}
