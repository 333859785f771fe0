/*
 * Game activity that sets up the Cocos2d-x GL view and handles runtime permission results through
 * EasyPermissions. A granted WRITE_EXTERNAL_STORAGE permission triggers a fresh save of the
 * finished picture through QPaintHelper, and a permanent denial opens the app settings dialog.
 */
package org.cocos2dx.game;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.bribenor.libqpaint.QPaintHelper;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class PainterActivity extends AppActivity implements EasyPermissions.PermissionCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the root of its task, the view setup below is skipped;
        // super.onCreate has already run.
        if(!isTaskRoot()) {
            return;
        }

        try {
            Cocos2dxGLSurfaceView glview = this.getGLSurfaceView();
            glview.setMultipleTouchEnabled(true);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        com.facebook.appevents.a.a_2.a("YOUR_APP_KEY");
        com.facebook.appevents.a.a_2.b("YOUR_APP_ID");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what routes the results to onPermissionsGranted and
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        for (String per:perms) {
            // Only the storage write permission triggers the save; a grant listing it more than
            // once posts the save once per entry.
            if(per.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                QPaintHelper.reSaveOverPicture();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A plain denial does nothing; the settings dialog opens only when the user has asked not
        // to be asked again for one of the permissions.
        if (PermissionHelper.newInstance(this).somePermissionPermanentlyDenied(perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the settings dialog's request code shows the toast.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Toast.makeText(this, "back from setting.", Toast.LENGTH_SHORT).show();
        }
    }
}
