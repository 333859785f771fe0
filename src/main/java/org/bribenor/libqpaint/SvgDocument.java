/*
 * Holds one parsed SVG: an ordered list of shape states, maps of symbols, styles and bitmaps keyed
 * by name, and the overall bounds. addPath and addStyledPath create the shapes and number them
 * from elementCount in insertion order; addStyledPath needs its style registered through putStyle
 * first. clear empties the four collections and drops the picture.
 */
package org.bribenor.libqpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SvgDocument {

    final List<ShapeState> elements = new ArrayList<ShapeState>();

    final HashMap<String, SvgSymbol> symbols = new HashMap<String, SvgSymbol>();

    final HashMap<String, String> styles = new HashMap<String, String>();

    final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public RectF bounds;

    public Picture picture;
    public Picture cachedPicture = null;
    public int elementCount = 0;
    RectF clipBounds = null;
    Matrix matrix;
	private PictureDrawable drawable = null;

    SvgDocument() {
    }

    final void clear() {
        elements.clear();
        symbols.clear();
        styles.clear();
        bitmaps.clear();
        picture = null;
    }

    /**
     * Unselected shapes get the style "stblack", whose "#000000" entry is written again on each
     * call; selected shapes get no style name and flags 2, which FlagsComparator sorts ahead.
     * Shapes added here are always visible.
     */
    final void addPath(Path path, int color, Paint paint, boolean selected) {
        ShapeState shape = new ShapeState();
        if (!selected) {
            shape.styleName = "stblack";
            putStyle(shape.styleName, "#000000");
        }
        // Post-increment, so the first shape gets number 0 and each later one the next integer.
        shape.number = elementCount++;
        shape.path = path;
        shape.fillColor = color;
        shape.strokePaint = paint;
        if (selected) shape.flags = 2;
        shape.visible = true;
        elements.add(shape);
    }

    /**
     * The style for styleName must be registered with putStyle first; a missing or empty style drops
     * the path without using a number.
     */
    final void addStyledPath(Path path, int color, int strokeColor, Paint strokePaint, Paint fillPaint, String draw, String styleName, boolean selected) {
        String style = styles.get(styleName);
        if (style == null || style.isEmpty()) return;

        ShapeState shape = new ShapeState();
        shape.number = elementCount++;
        shape.path = path;
        shape.fillColor = color;
        shape.strokeColor = strokeColor;
        shape.fontName = draw;
        shape.strokePaint = strokePaint;
        shape.fillPaint = fillPaint;
        if (selected) shape.flags = 2;
        shape.styleName = styleName;
        // The match is literal: "fill:none;stroke:#000" hides the shape, while "fill: none" with a
        // space leaves it visible.
        shape.visible = !style.contains("fill:none");
        elements.add(shape);
    }

    final void putStyle(String name, String style) {
        styles.put(name, style);
    }

    /**
     * The arguments are edges, not a size: setBounds(0, 0, 100, 50) gives bounds 100 wide and 50
     * high.
     */
    public final void setBounds(float x, float y, float x2, float y2) {
        bounds = new RectF(x, y, x2, y2);
    }
}
