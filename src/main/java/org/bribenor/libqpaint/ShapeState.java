package org.bribenor.libqpaint;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * One shape of a level. Regions have flags 2 and their colour class in styleName; painted > 0
 * marks a painted region. bounds and clipRegion are in view coordinates, filled by prepareShape.
 */
final class ShapeState {
    int flags;
    String styleName;
    int number;
    Path path;
    int fillColor;
    int strokeColor;
    Paint fillPaint;
    Paint strokePaint;
    String fontName;
    boolean visible;
    int painted;
    final Region clipRegion = new Region();
    final RectF bounds = new RectF();
}
