package org.bribenor.libqpaint;

import java.util.Comparator;

/**
 * Sorts shapes by descending flags, so a shape with flags 2 comes before one with flags 0.
 */
final class FlagsComparator
        implements Comparator
{
    final QSvgMapView.DrawThread drawThread;

    FlagsComparator(QSvgMapView.DrawThread drawthread)
    {
        this.drawThread = drawthread;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        return ((ShapeState)obj1).flags - ((ShapeState)obj).flags;
    }
}
