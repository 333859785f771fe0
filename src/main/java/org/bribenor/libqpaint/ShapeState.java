package org.bribenor.libqpaint;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * One shape of a level. Regions have flags 2 and their colour class in text; gravity > 0 marks a
 * painted region. bounds and clipRegion are in view coordinates, filled by prepareShape.
 */
final class ShapeState {
    int flags;
    String text;
    int shapeType;
    Path path;
    int fillColor;
    int strokeColor;
    Paint fillPaint;
    Paint strokePaint;
    String fontName;
    boolean visible;
    int gravity;
    final Region clipRegion = new Region();
    final RectF bounds = new RectF();
}
