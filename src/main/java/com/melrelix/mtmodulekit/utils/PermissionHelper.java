/*
 * Runs one runtime permission request at a time. requestPermissions stores the activity,
 * permissions and request code, may show a rationale toast, and then asks. The activity must
 * forward its onRequestPermissionsResult here, where the answer is sorted and passed to the
 * registered callback. requestAgain and openAppSettings reuse the stored activity, so they need an
 * earlier requestPermissions call.
 */
package com.melrelix.mtmodulekit.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and sorts the answer into granted, denied, or denied for good.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionsGranted(int requestCode, String[] perms);

        void onPermissionsDenied(int requestCode, String[] perms, String[] deniedPermissions);

        void onPermissionsPermanentlyDenied(int requestCode, String[] perms, String[] permanentlyDeniedPerms,
                                            String[] notGrantedPermissions);
    }

    /**
     * These fields hold the latest request and are replaced by each requestPermissions call.
     */
    private Activity activity;
    private String[] permissions;
    private int requestCode;
    private PermissionCallback permissionCallback;

    public boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the rationale text when the system says one is due, then asks.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, int rationaleText) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        for (String permission : permissions) {
            // One toast covers all the permissions, since the loop stops at the first one that
            // needs a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Toast.makeText(activity, rationaleText, Toast.LENGTH_LONG).show();
                break;
            }
        }
        requestAgain();
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * Repeats the stored request exactly; it needs a prior requestPermissions call to supply the
     * activity, permissions and code.
     */
    public void requestAgain() {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * A denied permission that the system no longer lets the app ask for is denied for good.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for another request code, or arriving with no callback set, are ignored.
        if (permissionCallback == null || requestCode != this.requestCode) {
            return;
        }
        List<String> denied = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // For two permissions where one is granted and one denied with a rationale still
                // due, denied holds one and permanentlyDenied none, so onPermissionsDenied is
                // called.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    permanentlyDenied.add(permissions[i]);
                }
            }
        }
        // Permanent denial takes precedence: if any permission is denied for good,
        // onPermissionsPermanentlyDenied gets both lists, even when others are only denied.
        if (denied.isEmpty()) {
            permissionCallback.onPermissionsGranted(requestCode, permissions);
        } else if (!permanentlyDenied.isEmpty()) {
            permissionCallback.onPermissionsPermanentlyDenied(requestCode, permissions,
                    permanentlyDenied.toArray(new String[0]), denied.toArray(new String[0]));
        } else {
            permissionCallback.onPermissionsDenied(requestCode, permissions, denied.toArray(new String[0]));
        }
    }

    /**
     * Opens this app's page of the system settings.
     */
    public void openAppSettings(int requestCode) {
        // The package Uri points at this app's details page; the activity gets the result under
        // the given code.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
