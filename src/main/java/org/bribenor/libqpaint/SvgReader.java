/*
 * Builds the parser options from the reader's colours, filters and flags, detects gzip input by
 * its first two bytes, and hands the stream to SvgParser to produce an SvgDocument. When
 * closeInput is set, the stream is closed after parsing, whether it succeeds or fails.
 */
package org.bribenor.libqpaint;

import android.graphics.ColorFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;

public final class SvgReader {

    InputStream input;
    private Integer fillColor = null;
    private Integer opacityColor = null;
    private ColorFilter fillFilter = null;
    private ColorFilter strokeFilter = null;
    private boolean ignoreStyles = false;
    private boolean applyAlpha = false;
    private boolean closeInput = true;

    public final SvgDocument parse() {
        if (input == null) {
            throw new IllegalStateException("SVG input not specified. Call one of the readFrom...() methods first.");
        }

        try {
            SvgParser.Options options = new SvgParser.Options();
            options.fillColor = this.fillColor;
            options.opacityColor = this.opacityColor;
            if (this.opacityColor != null && this.applyAlpha) {
                // Opacity comes from the alpha byte of opacityColor, e.g. 0x80FFFFFF gives 128 /
                // 255, about 0.502; it is set only when applyAlpha is on.
                options.opacity = (this.opacityColor.intValue() >> 24 & 0xff) / 255.0f;
            } else {
                options.opacity = null;
            }
            options.ignoreStyles = this.ignoreStyles;

            if (this.fillFilter != null) {
                options.fillPaint.setColorFilter(this.fillFilter);
            }
            if (this.strokeFilter != null) {
                options.strokePaint.setColorFilter(this.strokeFilter);
            }

            if (!input.markSupported()) {
                // Wrapping adds mark and reset support, which the gzip check below needs to push
                // its two bytes back.
                input = new BufferedInputStream(input);
            }

            try {
                input.mark(4);
                byte[] bb = new byte[2];
                int read=input.read(bb,0,2);
                // The two bytes are combined little-endian and masked to 16 bits, so the signed
                // bytes 0x1f and 0x8b give 0x8b1f, the value of GZIP_MAGIC.
                int head = 0xffff & (bb[0]+(bb[1]<<8));
                input.reset();

                if ( read== 2 && head == GZIPInputStream.GZIP_MAGIC) {  //判断是否以压缩的方式打开的文件
                    input = new GZIPInputStream(input);
                }
            } catch (IOException e) {
                throw new PaintException(e);
            }
            return SvgParser.parseDocument(new InputSource(input), options);
        } finally {
            if (this.closeInput) {
                try {
                    // Closes the field's current stream, which may be the buffered or gzip
                    // wrapper; an error on close is ignored.
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
