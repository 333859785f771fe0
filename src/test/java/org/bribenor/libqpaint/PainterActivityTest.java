/*
 * Robolectric tests of PainterActivity, loading the sample level through OverlayTest's helpers.
 * The activity's start-up settings depend on whether it is the task root. Saving a painted level
 * goes through the storage permission request, and a permanent denial sends the player to the app
 * settings and shows a toast on return.
 */
package org.bribenor.libqpaint;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.WindowManager;

import com.facebook.appevents.a.a_2;

import java.io.File;
import java.io.FileInputStream;

import org.cocos2dx.game.PainterActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

public class PainterActivityTest extends OverlayTest {
    static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    /**
     * Where saveOverPicture writes the sample level: its name without ".svg", in the public
     * Pictures folder.
     */
    final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sample.png");

    @Test
    public void startSetsUpTheGameScreenOnlyAsTaskRoot() {
        // The first activity is the task root, so it turns on multi-touch and keeps the screen on.
        assertTrue(activity.getGLSurfaceView().isMultipleTouchEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertArrayEquals(new String[] {"YOUR_APP_KEY", "YOUR_APP_ID"}, new String[] {a_2.appKey, a_2.appId});
        // Cleared so that the end of the test can show that the non-root start does not set it
        // again.
        a_2.appKey = null;
        ActivityController<PainterActivity> controller = Robolectric.buildActivity(PainterActivity.class);
        // A second activity that is not the task root skips that set-up.
        shadowOf(controller.get()).setIsTaskRoot(false);
        PainterActivity second = controller.setup().get();
        assertFalse(second.getGLSurfaceView().isMultipleTouchEnabled());
        assertEquals(0, second.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNull(a_2.appKey);
    }

    @Test
    public void saveAsksForStorageThenWritesThePictureAsPainted() throws Exception {
        play(SAMPLE, 3, 0);
        // Paints the region at picture point 78,22 with colour 3.
        tap(78, 22);
        // Without the permission, this save only requests it, so no file exists yet.
        game.saveOverPicture();
        settle();
        assertFalse(saved.exists());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Delivering the grant lets the activity carry out the save.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved));
        // The saved bitmap has one pixel per picture unit, so picture points index it directly;
        // the unpainted region is white because saving uses no highlight.
        assertEquals(QPaintHelperTest.ORANGE, picture.getPixel(78, 22));
        assertEquals(QPaintHelperTest.WHITE, picture.getPixel(45, 88));
    }

    @Test
    public void permanentDenialOpensTheSettingsAndTheReturnIsShown() {
        // Request code 1 is the one QSvgMapView.STORAGE_REQUEST uses.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
        // Coming back from the settings screen with result code 0 shows the toast.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertEquals("back from setting.", ShadowToast.getTextOfLatestToast());
    }
}
