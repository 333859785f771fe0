/*
 * Runs one level through the game's calls in order and records the result. The level comes from
 * the level system property, or SAMPLE when the property is unset. The test sets the frame, loads
 * the level, picks colour 1 and prints each palette entry with its name and ARGB value. It then
 * saves the drawn overlay as a PNG under target.
 */
package org.bribenor.libqpaint;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The README's example: the game's calls on a level of the assets, -Dlevel=name.svg (else the sample). */
public class PlayExample extends OverlayTest {

    @Test
    public void play() throws Exception {
        String level = System.getProperty("level", SAMPLE);
        game.setViewFrame(0, 0, 398, 398);
        game.setTestSvg(level, asset(level), "", "", 0, 0);
        settle();
        game.changeSelectColor(1);
        settle();
        for (int i = 1; i <= game.getMaxColorCountA(0); i++) {
            System.out.printf("colour %d: %s #%08X%n", i, QSvgMapView.colorNameAt(i), game.getColorValue(i));
        }
        // A level named x.svg is saved as target/x-overlay.png, with its absolute path printed
        // afterwards.
        File picture = new File("target", level.replace(".svg", "-overlay.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            drawOverlay().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("overlay written to " + picture);
    }
}
