package org.bribenor.libqpaint;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The overlay's frame, laid over the engine's view; it holds the one QSvgMapView.
 */
public class SvgContainerView extends FrameLayout {
    private final QSvgMapView svgView;

    public SvgContainerView(Context context) {
        super(context);
        svgView = new QSvgMapView(context);
        addView(svgView);
    }

    public QSvgMapView getSVGView() {
        return svgView;
    }
}
