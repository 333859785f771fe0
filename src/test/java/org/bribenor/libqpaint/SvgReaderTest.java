/*
 * Checks SvgReader and SvgParser under Robolectric. parse hands a stream to a new SvgReader and
 * returns its SvgDocument. The sample asset must give the same shapes whether read plain or
 * gzipped, while null or non-SVG input must throw. Path data with relative, repeated and reflected
 * commands is compared with an absolute equivalent.
 */
package org.bribenor.libqpaint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SvgReaderTest {

    static SvgDocument parse(InputStream input) {
        SvgReader reader = new SvgReader();
        // The stream goes on the field before parse runs; when it is null, parse throws
        // IllegalStateException.
        reader.input = input;
        return reader.parse();
    }

    static InputStream sample() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("sample.svg");
    }

    /** The sample level: 5 regions, 1 fill:none shape, 3 pieces of line art. */
    static void assertSample(SvgDocument doc) {
        assertEquals(new RectF(0, 0, 100, 100), doc.bounds);
        assertEquals("fill:#4FA3E0;", doc.styles.get("st0"));
        StringBuilder kinds = new StringBuilder();
        // Each shape adds its flags, its style name and either a space or '- ' when hidden. So
        // '2st0 ' is a flag-2 shape of style st0, and '0st3- ' is the hidden fill:none shape.
        for (ShapeState shape : doc.elements) kinds.append(shape.flags).append(shape.styleName).append(shape.visible ? " " : "- ");
        assertEquals("0stblack 2st0 2st1 2st2 2st2 2st0 0st3- 0stblack 0stblack ", kinds.toString());
        // Element 2 has style st1 and resolves to 0xFF5CB85C, the second palette colour.
        assertEquals(0xFF5CB85C, doc.elements.get(2).fillColor);
        assertFalse(doc.elements.get(0).path.isEmpty());
    }

    @Test
    public void sampleLevelParsesIntoItsShapesPlainAndGzipped() throws Exception {
        assertSample(parse(sample()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Gzipping the same bytes must give an identical document through the same parse call.
        try (InputStream in = sample(); GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            in.transferTo(gzip);
        }
        assertSample(parse(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void missingOrBrokenInputIsRefused() {
        assertThrows(IllegalStateException.class, () -> parse(null));
        assertThrows(PaintException.class, () -> parse(new ByteArrayInputStream("not svg".getBytes())));
    }

    @Test
    public void pathDataFollowsSvgRules() {
        // Relative commands, repeats after a command, packed numbers, Z returning to the start, reflected controls.
        Path path = SvgParser.parsePath("M10 20l5-5.5.5 3H20V30h-2v1zm1 1 2 2c1 0 2 1 2 2s1 2 2 2Q30 30 32 32t2 0");
        Path expected = SvgParser.parsePath("M10 20L15 14.5L15.5 17.5L20 17.5L20 30L18 30L18 31Z"
                + "M11 21L13 23C14 23 15 24 15 25C15 26 16 27 17 27Q30 30 32 32Q34 34 34 32");
        // Both paths are flattened at tolerance 0.1 and compared point by point to within 1e-4.
        assertArrayEquals(expected.approximate(0.1f), path.approximate(0.1f), 1e-4f);
    }
}
