/*
 * Sorts shape states by descending flags, so shapes marked with flags 2 come before unmarked ones;
 * the draw thread is only stored.
 */
package org.bribenor.libqpaint;

import java.util.Comparator;

final class FlagsComparator
        implements Comparator<ShapeState>
{
    final QSvgMapView.DrawThread drawThread;

    FlagsComparator(QSvgMapView.DrawThread drawthread)
    {
        this.drawThread = drawthread;
    }

    @Override
    public final int compare(ShapeState shape, ShapeState other)
    {
        return other.flags - shape.flags;
    }
}
