package org.bribenor.libqpaint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QPaintHelperTest extends OverlayTest {
    static final int WHITE = 0xFFFFFFFF, BLUE = 0xFF4FA3E0, GREEN = 0xFF5CB85C, ORANGE = 0xFFF0A030;

    @Test
    public void setTestSvgShowsTheLevelWithItsStartColour() throws Exception {
        play(SAMPLE, 1, 0);
        assertEquals(3, game.getMaxColorCountA(0));
        assertEquals(QSvgMapView.HIGHLIGHT, pixel(10, 10));
        assertEquals(WHITE, pixel(10, 90));
        tap(78, 22);
        assertEquals("3", game.getString());
        game.changeSelectColor(3);
        settle();
        tap(78, 22);
        assertEquals(ORANGE, pixel(78, 22));
    }
}
