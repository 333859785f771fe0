/*
 * Bridges calls from the Cocos2d-x side into an SVG colouring view laid over the GL surface. The
 * constructor posts a Runnable to the main looper that creates the container view, adds it to the
 * root FrameLayout and makes the GL surface translucent. Most other methods also post to the main
 * looper and act on the shared static view references, so they take effect only after that setup
 * has run, in posting order. setTestSvg resets the view and QSvgMapView's static state for a
 * level, loads the level image and starts a DrawThread; changeSelectColor, targetPath and
 * clearCanvas then change that same state. getString, getMaxColorCountA and getColorValue read it
 * directly on the caller's thread.
 */
package org.bribenor.libqpaint;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.Future;

import org.cocos2dx.lib.Cocos2dxActivity;

public class QPaintHelper {
    /**
     * Static, so every QPaintHelper instance shares one container and one map view; both stay null
     * until the constructor's posted Runnable has run, which is why each posted Runnable checks
     * them.
     */
    private static SvgContainerView _viewGroup;
    private static QSvgMapView _View;
    private static ZoomAnimationView _imageView;
    public static Context _AppContext;
    public static int _CocosViewWidth;
    public static int _CocosViewHeight;
    public static int _Width;
    public static int _Height;
    public static int _CocosWidth;
    public static int _CocosHeight;
    public static float _XScaleRate;
    public static float _YScaleRate;

    public QPaintHelper() {
        // Setup is posted rather than run inline so the view work happens on the UI thread,
        // whichever thread constructs this helper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _AppContext = Cocos2dxActivity.getContext();
                View view = ((Cocos2dxActivity) _AppContext).findViewById(android.R.id.content);
                // The cast needs the activity's root view to be a FrameLayout; setViewFrame later
                // relies on the matching FrameLayout.LayoutParams.
                FrameLayout root = (FrameLayout) view.getRootView();
                _viewGroup = new SvgContainerView(_AppContext);
                root.addView(_viewGroup);
                // _View is set in the same Runnable as _viewGroup, so setViewFrame assumes it is
                // non-null whenever the container is.
                _View = _viewGroup.getSVGView();
                ((Cocos2dxActivity)_AppContext).getGLSurfaceView().getHolder().setFormat(PixelFormat.TRANSLUCENT);
            }
        });
    }

    /**
     * Loads one level: reset == 1 wipes its saved finished state, colorIdx becomes
     * QSvgMapView.testIndex, and the drawing is started only if the native side reports an image
     * for the level.
     */
    public void setTestSvg(final String svgName, final String svgData, final String dataC, final String dataD, final int colorIdx, final int reset) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(_View != null){
                    QSvgMapView svgView = _View;
                    String svgPath = svgName;

                    boolean is_over = false;
                    // reset == 1 wipes both this level's saved value and the finished-level list.
                    // Otherwise the level counts as finished when its name is one of the
                    // '&'-joined names in "over_level".
                    if(reset == 1){
                        //clear it's saved over state
                        PrefsHelper.clearValue(svgView.getContext(),svgName);
                        PrefsHelper.clearValue(svgView.getContext(),"over_level");
                    }else{
                        String over_level = PrefsHelper.getValue(svgView.getContext(), "over_level");
                        // Padding with '&' makes the match exact: for over_level "&a.svg&b.svg"
                        // the search string is "&a.svg&b.svg&", so "b.svg" matches while "b" or
                        // "ab.svg" do not.
                        is_over = (over_level + "&").contains("&" + svgName + "&");
                    }

					QSvgMapView.colorErrorString = "";
                    svgView.drawEnabled = true;

                    QSvgMapView.testEnabled = true;
                    QSvgMapView.testIndex = colorIdx;

                    // The view's zoom, bounds, shape list, pending futures, matrix and picture are
                    // reset, together with the static colour caches and counters, before the new
                    // data is stored, so the DrawThread starts without state left over from the
                    // previous level.
                    svgView.needsRebuild = true;
                    svgView.svgData = svgData;
                    svgView.dataD = dataD;
                    svgView.dataC = dataC;
                    svgView.contentBounds.setEmpty();
                    svgView.focusBounds.setEmpty();
                    svgView.invalidBounds.setEmpty();
                    svgView.baseZoom = 1.0f;
                    svgView.zoom = 1.0f;
                    svgView.locked = false;
                    svgView.shapes.clear();
                    svgView.futures.clear();
                    QSvgMapView.drawCount = 0;
                    QSvgMapView.colorNumbers.clear();
                    QSvgMapView.colorFills.clear();
                    QSvgMapView.cache3.clear();
                    QSvgMapView.cache4.clear();
                    svgView.visibleCount = 0;
                    QSvgMapView.selectedColorName = "";
                    QSvgMapView.lastColorIndex = 0;
                    QSvgMapView.maxColorCount = 0;
                    // A pending task from an earlier level is cancelled and dropped so it cannot
                    // act on the new level.
                    if (QSvgMapView.pendingTask != null) {
                        QSvgMapView.pendingTask.cancel();
                        QSvgMapView.pendingTask = null;
                    }

                    svgView.viewMatrix.reset();
                    svgView.scratchPath.reset();
                    svgView.renderedPicture = null;
                    svgView.selectionBounds.setEmpty();
                    svgView.hitElement = null;
					QSvgMapView.currentName = svgPath;
                    // The image lookup uses the name without ".svg", e.g. "cat.svg" becomes "cat";
                    // replace removes every occurrence, not only a suffix.
                    svgPath = svgPath.replace(".svg","");
                    int imgByteSize = QSvgMapView.qGetLevelImageByteSize2(svgPath);
                    // When the size is 0 or less, no bitmap is loaded and no DrawThread starts, so
                    // the view keeps the cleared shape list.
                    if(imgByteSize > 0){
                        // The buffer is sized from the previous call, so both native calls must
                        // agree on the level's byte count.
                        byte[] imgBytes = QSvgMapView.qGetLevelImageByte2(svgPath,new byte[imgByteSize]);
                        svgView.levelBitmap = BitmapFactory.decodeByteArray(imgBytes,0,imgBytes.length);
                        BitmapShader bitmapShader = new BitmapShader(svgView.levelBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        // The Paint is created once and reused across levels; only its shader is
                        // replaced with one built from the new bitmap.
                        if (svgView.bitmapPaint==null) {
                            svgView.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        }
                        svgView.bitmapPaint.setAntiAlias(true);
                        svgView.bitmapPaint.setShader(bitmapShader);
                        // The finished flag is passed as an int: 1 when the level name was found
                        // in "over_level", otherwise 0.
                        svgView.drawThread = svgView.new DrawThread(svgData, dataD, is_over ? 1 : 0);
                        svgView.drawThread.start();
                    }
                }
                // The container is shown even when _View is still null.
                if(_viewGroup != null){
                    _viewGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setSvgString(final String svgName, final String svgData, final String dataC , final int needsRebuild){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(_View != null){
                    // needsRebuild is passed through unchanged; loadSvg decides how to use it.
                    _View.loadSvg(svgName,svgData,dataC,needsRebuild);
                }
                if(_viewGroup != null){
                    _viewGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setPointString(final String dataX, final String dataY){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                QSvgMapView svgView = _View;
            }
        });
    }

    public void changeSelectColor(final int colorIdx) {
        // Posting at the front of the queue lets a colour change run ahead of Runnables that are
        // already waiting.
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (_View != null) {
                    QSvgMapView svgView = _View;
                    // Only indexes from 1 to maxColorCount are accepted: with maxColorCount 5, 5
                    // is taken and 0 or 6 are ignored. setTestSvg resets maxColorCount to 0, so
                    // every index is rejected until the count is set again.
                    if (colorIdx > 0 && colorIdx <= QSvgMapView.maxColorCount) {
                        QSvgMapView.qPaintSetCurColorIdx(colorIdx);
                        // cancel outstanding futures (draw tasks)
                        for (Future<QSvgMapView.RenderResult> f : svgView.futures) {
                            // cancel(false) does not interrupt a task that is already running; it
                            // only stops tasks that have not started.
                            f.cancel(false);
                        }
                        svgView.futures.clear();
                        QSvgMapView.selectedColorName = QSvgMapView.colorNameAt(colorIdx);
                        // Rebuilds for the new colour, marks the view for redraw, drops the last
                        // hit element and asks for an invalidate from any thread.
                        svgView.rebuild(true);
                        svgView.redraw = true;
                        svgView.hitElement = null;
                        svgView.postInvalidate();
                    }
                }
            }
        });
    }

    public void targetPath(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_View != null)   {
                    QSvgMapView svgView = _View;
                    boolean targetFound = false;
                    // Edits go to a copy so viewMatrix stays unchanged when no target is found.
                    Matrix pendingMatrix = new Matrix();
                    pendingMatrix.set(svgView.viewMatrix);
                    // prepareShape runs on every shape before any is tested, so the second loop
                    // reads painted, clipRegion and bounds after that pass.
                    for (ShapeState shape : svgView.shapes) {
                        svgView.prepareShape(shape);
                    }
                    for (ShapeState shape : svgView.shapes) {
                        // The first shape with painted <= 0, the selected colour name and a
                        // non-empty region becomes the target.
                        if (shape.painted <= 0) {
                            if (shape.styleName.equalsIgnoreCase(QSvgMapView.selectedColorName)) {
                                Region region = shape.clipRegion;
                                if (region.isEmpty()) continue;
                                RectF boundsF = shape.bounds;
                                svgView.focusBounds.set(boundsF);
                                // The translation that moves the shape's centre to the centre of
                                // the view.
                                float dx2 = -boundsF.centerX() + svgView.getWidth() / 2;
                                float dy2 = -boundsF.centerY() + svgView.getHeight() / 2;
                                float scaleHeight = 0;
                                float scaleWidth = 0;
                                // A side shorter than 100 gets a scale that brings it up to 100,
                                // e.g. bounds 40 wide and 200 high give scaleWidth 2.5 and
                                // scaleHeight 0, so maxScale is 2.5.
                                if (boundsF.height() < 100){
                                    scaleHeight = 100 / boundsF.height();
                                }
                                if (boundsF.width() < 100){
                                    scaleWidth = 100 / boundsF.width();
                                }
                                // When both sides are at least 100, the view is only panned and
                                // not zoomed.
                                if (scaleHeight == 0 && scaleWidth == 0){
                                    pendingMatrix.postTranslate(dx2, dy2);
                                }else {
                                    float maxScale = Math.max(scaleHeight, scaleWidth);
                                    // Scaling about the shape's own centre keeps that centre
                                    // fixed, so the translation that follows still lands it in the
                                    // middle of the view.
                                    pendingMatrix.postScale(maxScale, maxScale, boundsF.centerX(), boundsF.centerY());
                                    pendingMatrix.postTranslate(dx2, dy2);
                                }
                                targetFound = true;
                                break;
                            }
                        }
                    }
                    // The matrix is applied, the view rebuilt and focused only on a match;
                    // otherwise the view stays as it was.
                    if (targetFound) {
                        svgView.viewMatrix.set(pendingMatrix);
                        svgView.rebuild(false);
                        svgView.focusOn(svgView.focusBounds);
                    }
                }
            }
        });
    }

    public void saveOverPicture(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_View != null)   {
                    QSvgMapView svgView = _View;
                    // Runs on the main thread; the saving itself is done by the view.
                    svgView.saveOverPicture();
                }
            }
        });
    
    }

    /**
     * Runs on the caller's thread, not posted; returns "" while the view does not exist yet.
     */
    public String getString(){
        String errorStr = "";
        if (_View != null) {
            errorStr = _View.getColorErrorString();
        }
        return errorStr;
    }
    public int getMaxColorCountA(final int x) {
        int ret = 0;
        if (_View != null) {
            // Reads the static count directly, giving 0 before the view exists and right after
            // setTestSvg resets it.
            ret = QSvgMapView.maxColorCount;
        }
        return ret;
    }

    /**
     * Drops the future list, the draw count and the rendered picture, sets canvasCleared, turns
     * drawing off and hides the container with GONE. setTestSvg turns drawing back on, and it,
     * setSvgString and setViewFrame make the container visible again.
     */
    public void clearCanvas(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_View != null) {
                    QSvgMapView svgView = _View;
                    svgView.futures.clear();
                    QSvgMapView.drawCount = 0;
                    svgView.renderedPicture = null;
                    QSvgMapView.canvasCleared = true;
                    svgView.drawEnabled = false;
                    svgView.postInvalidate();
                }
                if(_viewGroup != null){
                    _viewGroup.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns 0 when the view is missing or the index has no colour name, otherwise the parsed
     * colour of that name.
     */
    public int getColorValue(int colorIndex){
        int retColor = 0;
        if (_View != null) {
            String colorNameIn = QSvgMapView.colorNameAt(colorIndex);
            if(!colorNameIn.isEmpty()){
                retColor = QSvgMapView.parseColor(colorNameIn);
            }
        }
        return retColor;
    }

    public void setViewFrame(final int x, final int y, final int width, final int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(_viewGroup != null){
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _viewGroup.getLayoutParams();
                    // Both sides get 2 extra pixels, e.g. a 300 by 200 frame gives a 302 by 202
                    // container, and the map view's viewWidth and viewHeight are set to the same
                    // padded size.
                    lp.width=width+2;
                    lp.height=height+2;
                    lp.leftMargin= x;
                    lp.topMargin= y;
                    // With TOP | LEFT gravity the margins place the container's top-left corner at
                    // (x, y) in the root FrameLayout.
                    lp.gravity= Gravity.TOP | Gravity.LEFT;
                    _viewGroup.setLayoutParams(lp);
                    QSvgMapView svgView = _View;
                    svgView.viewWidth = width+2;
                    svgView.viewHeight = height+2;
                }
                if(_viewGroup != null){
                    _viewGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Static, so it can be called without a helper instance, as PainterActivity does after a
     * storage permission is granted; the work is the same as saveOverPicture.
     */
    public static void reSaveOverPicture(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_View != null)   {
                    QSvgMapView svgView = _View;
                    svgView.saveOverPicture();
                }
            }
        });
    }
}
