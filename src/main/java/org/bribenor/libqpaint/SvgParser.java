/*
 * Turns SVG text into an SvgDocument with a single SAX pass. The text of each style element is
 * collected and, at its end tag, split into class rules stored in the document. Every shape
 * element becomes a Path passed to addShape, which looks up the shape's class rule to choose its
 * fill, so a style block colours only the shapes that follow it. Classed shapes are added as
 * styled regions, the others as black line art. Path data goes through the TOKEN tokenizer and
 * parsePath, which tracks the current point and the control points.
 */
package org.bribenor.libqpaint;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an SVG into an SvgDocument: shapes with a class become regions coloured by the class's
 * rule in the <style> block, shapes without one become black line art.
 */
final class SvgParser {

    /** A path command letter, or a number as SVG writes them, e.g. "10-5.5.5" is 10, -5.5, .5. */
    private static final Pattern TOKEN = Pattern.compile("([MmLlHhVvCcSsQqTtZz])|([-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?)");
    /**
     * One rule per match: ".st0,.st1{fill:#FF0000}" yields the selectors ".st0,.st1" and the
     * declarations "fill:#FF0000".
     */
    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");
    /**
     * A fill declaration at the start or after a semicolon, so "stroke:#000;fill:#F00" yields
     * "#F00"; whitespace is already stripped when rules are stored.
     */
    private static final Pattern FILL = Pattern.compile("(?:^|;)fill:([^;]+)");

    /**
     * fillColor replaces every fill, opacity sets the alpha of both paints, ignoreStyles skips
     * style blocks so no class finds a rule, and the two paints are templates copied for each
     * shape.
     */
    static final class Options {
        Integer fillColor;
        Integer opacityColor;
        Float opacity;
        boolean ignoreStyles;
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    static SvgDocument parseDocument(InputSource source, Options options) {
        SvgDocument doc = new SvgDocument();
        try {
            // Checked parser failures come back as the unchecked PaintException.
            SAXParserFactory.newInstance().newSAXParser().parse(source, new Handler(doc, options));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new PaintException(e);
        }
        return doc;
    }

    private static final class Handler extends DefaultHandler {
        private final SvgDocument doc;
        private final Options options;
        private StringBuilder style;

        Handler(SvgDocument doc, Options options) {
            this.doc = doc;
            this.options = options;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each element starts from a fresh path; elements not named below add nothing.
            Path path = new Path();
            switch (qName) {
                case "svg":
                    // A viewBox is x, y, width, height, so "10 20 100 50" gives bounds 10,20 to
                    // 110,70; otherwise width and height are measured from the origin, with units
                    // dropped by the tokenizer, so "100px" is 100.
                    float[] box = numbers(atts.getValue("viewBox"));
                    if (box.length == 4) {
                        doc.setBounds(box[0], box[1], box[0] + box[2], box[1] + box[3]);
                    } else {
                        doc.setBounds(0, 0, number(atts, "width"), number(atts, "height"));
                    }
                    return;
                case "style":
                    if (!options.ignoreStyles) style = new StringBuilder();
                    return;
                case "path":
                    path = parsePath(atts.getValue("d"));
                    break;
                case "polygon":
                case "polyline":
                    float[] points = numbers(atts.getValue("points"));
                    // Points are taken in pairs and an odd last number is ignored; only a polygon
                    // is closed.
                    for (int i = 0; i + 1 < points.length; i += 2) {
                        if (i == 0) path.moveTo(points[0], points[1]);
                        else path.lineTo(points[i], points[i + 1]);
                    }
                    if (qName.equals("polygon")) path.close();
                    break;
                case "rect":
                    // A missing attribute reads as 0, so x and y default to the origin.
                    float x = number(atts, "x"), y = number(atts, "y");
                    path.addRect(x, y, x + number(atts, "width"), y + number(atts, "height"), Path.Direction.CW);
                    break;
                case "circle":
                    path.addCircle(number(atts, "cx"), number(atts, "cy"), number(atts, "r"), Path.Direction.CW);
                    break;
                case "ellipse":
                    float cx = number(atts, "cx"), cy = number(atts, "cy"), rx = number(atts, "rx"), ry = number(atts, "ry");
                    path.addOval(cx - rx, cy - ry, cx + rx, cy + ry, Path.Direction.CW);
                    break;
                case "line":
                    path.moveTo(number(atts, "x1"), number(atts, "y1"));
                    path.lineTo(number(atts, "x2"), number(atts, "y2"));
                    break;
                default:
                    return;
            }
            addShape(path, atts);
        }

        private void addShape(Path path, Attributes atts) {
            String styleName = atts.getValue("class");
            // With no class, or no rule for it, the text searched is "null", which holds no fill,
            // so the shape is not selected; fill:none likewise leaves it unselected.
            Matcher fill = FILL.matcher(String.valueOf(doc.styles.get(styleName)));
            boolean selected = fill.find() && !fill.group(1).equals("none");
            Paint fillPaint = new Paint(options.fillPaint);
            // The rule's fill goes through Color.parseColor unless fillColor overrides it; shapes
            // without a fill get black.
            fillPaint.setColor(options.fillColor != null ? options.fillColor : selected ? Color.parseColor(fill.group(1)) : Color.BLACK);
            Paint strokePaint = new Paint(options.strokePaint);
            strokePaint.setStrokeWidth(atts.getValue("stroke-width") == null ? 1 : number(atts, "stroke-width"));
            // Line art is black, and filled unless it says fill="none".
            strokePaint.setStyle(styleName != null || "none".equals(atts.getValue("fill")) ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
            if (options.opacity != null) {
                // Opacity 0.5 gives alpha round(127.5) = 128.
                fillPaint.setAlpha(Math.round(options.opacity * 255));
                strokePaint.setAlpha(Math.round(options.opacity * 255));
            }
            if (styleName == null) {
                doc.addPath(path, Color.BLACK, strokePaint, false);
            } else {
                doc.addStyledPath(path, fillPaint.getColor(), strokePaint.getColor(), strokePaint, fillPaint, null, styleName, selected);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver the style text in several pieces, so the pieces are appended.
            if (style != null) style.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (style == null || !qName.equals("style")) return;
            Matcher rule = RULE.matcher(style);
            while (rule.find()) {
                // Each selector of a comma list gets the same declarations, stored under its name
                // with surrounding spaces and a leading dot removed, so ".st0" is found by
                // class="st0".
                for (String selector : rule.group(1).split(",")) {
                    doc.putStyle(selector.trim().replaceFirst("^\\.", ""), rule.group(2).replaceAll("\\s", ""));
                }
            }
            // Text after this point is ignored until another style block opens.
            style = null;
        }
    }

    private static float number(Attributes atts, String name) {
        float[] values = numbers(atts.getValue(name));
        // First number of the attribute, or 0 when it is absent or holds none.
        return values.length == 0 ? 0 : values[0];
    }

    /** The numbers in a list such as "0 0 100,50" or a length such as "100px". */
    private static float[] numbers(String text) {
        List<String> tokens = tokens(text);
        float[] values = new float[tokens.size()];
        for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(tokens.get(i));
        return values;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<String>();
        // Missing text gives no tokens.
        Matcher matcher = TOKEN.matcher(text == null ? "" : text);
        while (matcher.find()) tokens.add(matcher.group());
        return tokens;
    }

    /** Path data with M L H V C S Q T Z, absolute and relative; numbers after a command repeat it. */
    static Path parsePath(String data) {
        Path path = new Path();
        List<String> t = tokens(data);
        // x,y is the current point, startX,startY the start of the subpath that Z returns to, and
        // ctrlX,ctrlY the last control point, which S and T reflect.
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        char cmd = 'M', last = 'M';
        int i = 0;
        while (i < t.size()) {
            // A letter switches the command; otherwise the previous command repeats with the next
            // numbers.
            if (Character.isLetter(t.get(i).charAt(0))) cmd = t.get(i++).charAt(0);
            char op = Character.toUpperCase(cmd);
            // Lowercase commands are offset by the current point, so at 10,10, "l5 0" draws to
            // 15,10.
            float ox = cmd == op ? 0 : x, oy = cmd == op ? 0 : y;
            float[] n = new float[6];
            // Numbers each command takes; if fewer remain, parsing stops and keeps the path built
            // so far.
            int count = op == 'Z' ? 0 : op == 'H' || op == 'V' ? 1 : op == 'C' ? 6 : op == 'S' || op == 'Q' ? 4 : 2;
            if (i + count > t.size()) break;
            for (int k = 0; k < count; k++) n[k] = Float.parseFloat(t.get(i + k));
            i += count;
            switch (op) {
                case 'M':
                    path.moveTo(x = ox + n[0], y = oy + n[1]);
                    startX = x;
                    startY = y;
                    // Numbers after a moveto are lines in the same case, so "M0 0 10 10" moves to
                    // 0,0 and draws to 10,10.
                    cmd = cmd == 'M' ? 'L' : 'l';
                    break;
                case 'L':
                    path.lineTo(x = ox + n[0], y = oy + n[1]);
                    break;
                case 'H':
                    path.lineTo(x = ox + n[0], y);
                    break;
                case 'V':
                    path.lineTo(x, y = oy + n[0]);
                    break;
                case 'C':
                    path.cubicTo(ox + n[0], oy + n[1], ctrlX = ox + n[2], ctrlY = oy + n[3], x = ox + n[4], y = oy + n[5]);
                    break;
                case 'S':
                    // Reflects the previous cubic's second control point about the current point,
                    // so x 10 and ctrlX 6 give 14; after any other command the current point is
                    // used.
                    float sx = last == 'C' || last == 'S' ? 2 * x - ctrlX : x, sy = last == 'C' || last == 'S' ? 2 * y - ctrlY : y;
                    path.cubicTo(sx, sy, ctrlX = ox + n[0], ctrlY = oy + n[1], x = ox + n[2], y = oy + n[3]);
                    break;
                case 'Q':
                    path.quadTo(ctrlX = ox + n[0], ctrlY = oy + n[1], x = ox + n[2], y = oy + n[3]);
                    break;
                case 'T':
                    // Same reflection for the quadratic control point; it is stored so that a
                    // following T chains from it.
                    ctrlX = last == 'Q' || last == 'T' ? 2 * x - ctrlX : x;
                    ctrlY = last == 'Q' || last == 'T' ? 2 * y - ctrlY : y;
                    path.quadTo(ctrlX, ctrlY, x = ox + n[0], y = oy + n[1]);
                    break;
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    // Numbers right after Z follow no command: the data ends there.
                    if (i < t.size() && !Character.isLetter(t.get(i).charAt(0))) return path;
                    break;
            }
            // Stored in upper case, so reflection works alike after relative and absolute
            // commands.
            last = op;
        }
        return path;
    }
}
