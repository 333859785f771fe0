/*
 * Shows a colouring level as vector shapes in document coordinates and lets the player paint its
 * regions by tapping. loadSvg or a DrawThread parses the SVG through readLevel. showShapes then
 * installs the shapes, numbers the colour classes and fits the document into the view. rebuild
 * records every visible shape into a Picture on the single RENDERER thread; the result is handed
 * back to the main thread and drawn by onDraw through viewMatrix. Pinch and drag change only
 * viewMatrix, while a tap maps through it with prepareShape, paints a matching region, saves
 * progress and rebuilds. The colour maps, selected colour and level name are static, so every
 * instance shares them.
 */
package org.bribenor.libqpaint;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The colouring view: shapes in document coordinates, recorded into a Picture off the main thread
 * by rebuild and drawn through viewMatrix.
 */
public class QSvgMapView extends View {
    /** Unpainted regions of the current colour. */
    static final int HIGHLIGHT = 0xFFC0C0C0;
    /**
     * Request code sent with the storage permission request in saveOverPicture; the activity's
     * permission result comes back under this same code.
     */
    static final int STORAGE_REQUEST = 1;
    /**
     * One worker thread shared by every view, so renders run one at a time and finish in the order
     * rebuild submitted them; a later rebuild's picture is therefore installed after an earlier
     * one's.
     */
    static final ExecutorService RENDERER = Executors.newSingleThreadExecutor();

    /**
     * Colour number, as text, of the last region tapped with the wrong colour; emptied by a
     * successful paint.
     */
    public static String colorErrorString = "";
    /**
     * When testEnabled is set, a DrawThread selects colour testIndex after loading, provided it
     * lies between 1 and maxColorCount.
     */
    public static boolean testEnabled;
    public static int testIndex;
    public static int drawCount;
    /** Colour class to number, and class to fill. */
    static final HashMap<String, Integer> colorNumbers = new HashMap<String, Integer>();
    static final HashMap<String, Integer> colorFills = new HashMap<String, Integer>();
    static final HashMap<String, Integer> cache3 = new HashMap<String, Integer>();
    static final HashMap<String, Integer> cache4 = new HashMap<String, Integer>();
    /**
     * Colour class the player paints with: tap accepts only regions of this class, and rebuild
     * greys the unpainted ones.
     */
    public static String selectedColorName = "";
    /**
     * Set only through qPaintSetCurColorIdx, separately from selectedColorName.
     */
    public static int lastColorIndex;
    public static int maxColorCount;
    static TimerTask pendingTask;
    /**
     * Key under which tap stores painted region numbers; also the base of the saved file name.
     */
    public static String currentName = "";
    public static boolean canvasCleared;

    /**
     * When false, onDraw draws nothing and also leaves a pending rebuild waiting.
     */
    boolean drawEnabled = true;
    /**
     * Set when loadSvg defers the render; the next onDraw starts it.
     */
    boolean needsRebuild;
    String svgData;
    String dataC;
    String dataD;
    final RectF contentBounds = new RectF();
    final RectF focusBounds = new RectF();
    final RectF invalidBounds = new RectF();
    /** The region that focusOn marked, in document coordinates. */
    final RectF selectionBounds = new RectF();
    /**
     * baseZoom is the scale that fits the document into the view; zoom is the pinch factor since
     * the last showShapes, which resets it to 1.
     */
    float baseZoom = 1.0f;
    float zoom = 1.0f;
    /**
     * True for a finished level; tap ignores all input while it holds.
     */
    boolean locked;
    /**
     * Later entries are drawn on top and win taps.
     */
    final List<ShapeState> shapes = new ArrayList<ShapeState>();
    /**
     * Renders submitted but not yet installed; a result is shown only while its task is still
     * listed here.
     */
    final List<Future<RenderResult>> futures = new ArrayList<Future<RenderResult>>();
    int visibleCount;
    /**
     * Maps document coordinates to view pixels; gestures post-multiply onto it.
     */
    final Matrix viewMatrix = new Matrix();
    final Path scratchPath = new Path();
    Picture renderedPicture;
    ShapeState hitElement;
    /**
     * Level image and the paint whose shader draws it; showShapes fits the shader to
     * contentBounds, and drawShapes fills painted regions with it.
     */
    Bitmap levelBitmap;
    Paint bitmapPaint;
    /**
     * Latest background loader; posts from any older loader are dropped.
     */
    DrawThread drawThread;
    boolean redraw;
    int viewWidth;
    int viewHeight;

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /**
     * markPaint's 2-pixel stroke is drawn under viewMatrix in onDraw, so the mark's width scales
     * with the zoom.
     */
    public QSvgMapView(Context context) {
        super(context);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(Color.RED);
        markPaint.setStrokeWidth(2);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factor since the previous scale event, e.g. 1.1; it scales about the fingers'
                // focus, so the point under them stays put.
                float factor = detector.getScaleFactor();
                zoom *= factor;
                viewMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances are previous minus current position, so they are negated to move the
                // content with the finger.
                viewMatrix.postTranslate(-distanceX, -distanceY);
                invalidate();
                return true;
            }
        });
    }

    /** The bytes of the asset "name.png", none when it is missing. */
    private static byte[] levelImage(String name) {
        // Reads the whole asset in 8 KB chunks; on an open or read error the partial bytes are
        // discarded, so callers get an empty array, never a truncated image.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = QPaintHelper._AppContext.getAssets().open(name + ".png")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        } catch (IOException e) {
            bytes.reset();
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the asset again only to report its length, which sizes the buffer for
     * qGetLevelImageByte2.
     */
    public static int qGetLevelImageByteSize2(String name) {
        return levelImage(name).length;
    }

    public static byte[] qGetLevelImageByte2(String name, byte[] buf) {
        byte[] bytes = levelImage(name);
        // Copies as much as fits: a short asset leaves the rest of buf untouched, and a short buf
        // truncates the image.
        System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, buf.length));
        return buf;
    }

    public static void qPaintSetCurColorIdx(int colorIndex) {
        lastColorIndex = colorIndex;
    }

    public static String colorNameAt(int colorIndex) {
        return PrefsHelper.findKeyByValue(colorNumbers, colorIndex);
    }

    public static int parseColor(String colorName) {
        Integer color = colorFills.get(colorName);
        return color == null ? 0 : color;
    }

    public String getColorErrorString() {
        return colorErrorString;
    }

    /** Reads svg with its shapes sorted and painted as the level's progress says (all when over is 1). */
    SvgDocument readLevel(String svg, String level, int over) {
        SvgReader reader = new SvgReader();
        reader.input = new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8));
        SvgDocument doc = reader.parse();
        // Sorted before showShapes runs, so colours are numbered in this order.
        Collections.sort(doc.elements, new FlagsComparator(drawThread));
        // Progress is matched as an &-separated list: a saved value such as "&3&5" becomes
        // "&3&5&", which contains "&5&" but not "&35&", so shape 35 stays unpainted.
        String saved = PrefsHelper.getValue(getContext(), level) + "&";
        for (ShapeState shape : doc.elements) {
            // Only regions are marked; a finished level (over 1) marks all of them whatever the
            // saved progress.
            if (shape.flags == 2 && (over == 1 || saved.contains("&" + shape.number + "&"))) shape.painted = 1;
        }
        return doc;
    }

    /** Takes a level's shapes, numbers its colours in order of appearance and fits it into the view. */
    void showShapes(SvgDocument doc, boolean over) {
        shapes.clear();
        shapes.addAll(doc.elements);
        contentBounds.set(doc.bounds);
        locked = over;
        colorNumbers.clear();
        colorFills.clear();
        for (ShapeState shape : shapes) {
            // The first appearance numbers a class: classes met as st1, st2, st1 get 1 and 2, and
            // maxColorCount becomes 2.
            if (shape.flags == 2 && !colorNumbers.containsKey(shape.styleName)) {
                colorNumbers.put(shape.styleName, colorNumbers.size() + 1);
                colorFills.put(shape.styleName, shape.fillColor);
            }
        }
        maxColorCount = colorNumbers.size();
        zoom = 1.0f;
        // Same scale as the CENTER fit below: a 100 by 50 document in a 200 by 200 view gives
        // min(2, 4) = 2.
        baseZoom = Math.min(viewWidth / contentBounds.width(), viewHeight / contentBounds.height());
        viewMatrix.setRectToRect(contentBounds, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        if (levelBitmap != null) {
            Matrix imageMatrix = new Matrix();
            // Stretches the level image over the document bounds so its pixels line up with the
            // shapes; bitmapPaint must carry a shader whenever levelBitmap is set.
            imageMatrix.setRectToRect(new RectF(0, 0, levelBitmap.getWidth(), levelBitmap.getHeight()), contentBounds, Matrix.ScaleToFit.FILL);
            bitmapPaint.getShader().setLocalMatrix(imageMatrix);
        }
    }

    /** Loads level name from svg on this thread; the level image stays. */
    public void loadSvg(String name, String svg, String data, int rebuildNow) {
        currentName = name;
        svgData = svg;
        dataC = data;
        // A level is finished when its name is in the &-separated over_level list; it is then
        // shown fully painted and locked.
        boolean over = (PrefsHelper.getValue(getContext(), "over_level") + "&").contains("&" + name + "&");
        showShapes(readLevel(svg, name, over ? 1 : 0), over);
        // Only 1 renders at once; any other value defers the render to the next onDraw.
        if (rebuildNow == 1) {
            rebuild(true);
        } else {
            needsRebuild = true;
            invalidate();
        }
    }

    /** Records the shapes into a new picture off the main thread; clearMark drops focusOn's mark. */
    void rebuild(boolean clearMark) {
        // A focusOn mark survives only rebuilds that pass false, such as the deferred one started
        // by onDraw.
        if (clearMark) selectionBounds.setEmpty();
        needsRebuild = false;
        // Snapshots of the list, colour and bounds keep later main-thread changes to them out of
        // this render; the ShapeState objects themselves are shared.
        final List<ShapeState> list = new ArrayList<ShapeState>(shapes);
        final String highlight = selectedColorName;
        final RectF box = new RectF(contentBounds);
        FutureTask<RenderResult> task = new FutureTask<RenderResult>(new Callable<RenderResult>() {
            @Override
            public RenderResult call() {
                Picture picture = new Picture();
                // The recording area runs from the origin to the rounded-up far corner, e.g. right
                // 99.5 gives 100 pixels.
                drawShapes(picture.beginRecording((int) Math.ceil(box.right), (int) Math.ceil(box.bottom)), list, highlight);
                picture.endRecording();
                return new RenderResult(picture);
            }
        }) {
            @Override
            protected void done() {
                // done runs on the renderer thread, so the result is moved to the main thread,
                // where futures and renderedPicture are used.
                final FutureTask<RenderResult> self = this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelled or dropped tasks never reach the screen.
                        if (!futures.remove(self)) return;
                        try {
                            // The task is done, so get does not wait; a failure while drawing is
                            // rethrown on the main thread.
                            renderedPicture = self.get().picture;
                        } catch (InterruptedException | ExecutionException e) {
                            throw new IllegalStateException(e);
                        }
                        drawCount++;
                        invalidate();
                    }
                });
            }
        };
        futures.add(task);
        RENDERER.execute(task);
    }

    /** Painted regions from the level image (else in their fill), unpainted ones white, or grey in colour highlight. */
    void drawShapes(Canvas canvas, List<ShapeState> list, String highlight) {
        // Shapes that are not regions draw with their own stroke paint; a null highlight matches
        // no class, so saveOverPicture gets every unpainted region in white.
        Paint plain = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (ShapeState shape : list) {
            if (!shape.visible) continue;
            Paint paint = shape.strokePaint;
            if (shape.flags == 2 && shape.painted > 0) {
                paint = bitmapPaint != null ? bitmapPaint : shape.fillPaint;
            } else if (shape.flags == 2) {
                plain.setColor(shape.styleName.equals(highlight) ? HIGHLIGHT : Color.WHITE);
                paint = plain;
            }
            canvas.drawPath(shape.path, paint);
        }
    }

    /** The shape's bounds and clip region in view coordinates. */
    void prepareShape(ShapeState shape) {
        // Hit-testing is done in view pixels: the path is mapped through the current matrix, and
        // its bounds are rounded outward to whole pixels to clip the region built from it.
        shape.path.transform(viewMatrix, scratchPath);
        scratchPath.computeBounds(shape.bounds, true);
        Rect clip = new Rect();
        shape.bounds.roundOut(clip);
        shape.clipRegion.setPath(scratchPath, new Region(clip));
    }

    /** Marks the shape whose prepared bounds are bounds. */
    void focusOn(RectF bounds) {
        // Matches the view-coordinate bounds that prepareShape left in each shape and takes the
        // first match; the mark is kept in document coordinates, so it follows later pans and
        // zooms.
        for (ShapeState shape : shapes) {
            if (shape.bounds.equals(bounds)) {
                shape.path.computeBounds(selectionBounds, true);
                invalidate();
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawEnabled) return;
        // Until the deferred render finishes, the previous picture stays on screen, or nothing at
        // all before the first render arrives.
        if (needsRebuild && !shapes.isEmpty()) rebuild(false);
        if (renderedPicture == null) return;
        canvas.save();
        canvas.concat(viewMatrix);
        canvas.drawPicture(renderedPicture);
        if (!selectionBounds.isEmpty()) canvas.drawRect(selectionBounds, markPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of each gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Paints the region tapped if it has the current colour, else reports its colour number. */
    private void tap(float x, float y) {
        if (locked) return;
        // Walks from the last shape, so the region drawn on top wins; shapes that are not regions
        // are skipped, so line art never blocks a tap.
        for (int i = shapes.size() - 1; i >= 0; i--) {
            ShapeState shape = shapes.get(i);
            if (shape.flags != 2) continue;
            prepareShape(shape);
            if (!shape.clipRegion.contains((int) x, (int) y)) continue;
            // The first region under the finger decides, and an already painted one ends the tap.
            if (shape.painted > 0) return;
            if (!shape.styleName.equals(selectedColorName)) {
                // Reports the region's colour number, e.g. "2", and leaves the region unpainted.
                colorErrorString = String.valueOf(colorNumbers.get(shape.styleName));
                return;
            }
            shape.painted = 1;
            hitElement = shape;
            colorErrorString = "";
            // Appends the region's number to this level's saved progress, which readLevel reads
            // back.
            PrefsHelper.appendValue(getContext(), currentName, String.valueOf(shape.number));
            // The level counts as finished only when no region is left unpainted; it then joins
            // over_level, which loadSvg checks to lock it.
            boolean finished = true;
            for (ShapeState other : shapes) {
                if (other.flags == 2 && other.painted <= 0) finished = false;
            }
            if (finished) PrefsHelper.appendValue(getContext(), "over_level", currentName);
            rebuild(true);
            return;
        }
    }

    /** Writes the picture as painted into the public Pictures folder, once storage access is granted. */
    public void saveOverPicture() {
        // The context must be an Activity; without the permission, this call only asks for it and
        // writes nothing.
        Activity activity = (Activity) getContext();
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(activity, "Saving your picture needs storage access.", STORAGE_REQUEST, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // One pixel per document unit: bounds 0,0 to 100,100 give a 100 by 100 bitmap, and the
        // translate puts the document's corner at pixel 0,0.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(contentBounds.width()), Math.round(contentBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-contentBounds.left, -contentBounds.top);
        // Drawn from the current shapes on this thread, with no highlight, not from the last
        // rendered picture.
        drawShapes(canvas, shapes, null);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The level name without ".svg" names the file, so "sample.svg" writes "sample.png",
        // replacing any file of that name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, currentName.replace(".svg", "") + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a level off the main thread; its level name is taken from currentName when the thread
     * is created, so currentName must be set first.
     */
    class DrawThread extends Thread {
        private final String svg;
        private final String level = currentName;
        private final int over;

        DrawThread(String svg, String dataD, int over) {
            this.svg = svg;
            this.over = over;
        }

        @Override
        public void run() {
            final SvgDocument doc = readLevel(svg, level, over);
            post(new Runnable() {
                @Override
                public void run() {
                    // A newer loader has replaced this one, so its level is dropped.
                    if (drawThread != DrawThread.this) return;
                    showShapes(doc, over == 1);
                    // Selects the test colour only after showShapes has numbered this level's
                    // colours.
                    if (testEnabled && testIndex > 0 && testIndex <= maxColorCount) {
                        qPaintSetCurColorIdx(testIndex);
                        selectedColorName = colorNameAt(testIndex);
                    }
                    rebuild(true);
                }
            });
        }
    }

    static final class RenderResult {
        final Picture picture;

        RenderResult(Picture picture) {
            this.picture = picture;
        }
    }
}
