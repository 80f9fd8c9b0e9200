/*
 * The host's start, not a test: starts the manifest's launcher activity under Robolectric (the
 * phone) with BLE, Bluetooth on and the app's permissions granted, while two stand-in modules
 * advertise (one that the app accepts, one whose manufacturer lacks Constants.MINEWTECH); lets a few
 * seconds of the app's time pass and prints what the screen shows. Run: mvn -q test -Dtest=AppStart
 */
package com.melrelix.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.melrelix.modulekit.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleModule.host(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        new BleModule("C4:64:E3:00:00:01", "MS-UART", -55, Constants.TI_UUIDS).advertise();
        BleModule other = new BleModule("C4:64:E3:00:00:02", "Other UART", -70, null);
        other.info.put(Constants.MANUFACTURER_CHARACTER_UUID, "Other Corp");
        other.companyId = 0x0059;
        other.advertise();
        Activity activity = launch();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println(screen(activity));
    }

    /** Starts the launcher activity of this package, as Android's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** What the screen shows: the activity's visible texts, then each dialog's and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        dump(activity.getWindow().getDecorView(), "", out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("== dialog ==\n");
                dump(dialog.getWindow().getDecorView(), "", out);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace("\n", " | ");
            if (view instanceof Checkable) {
                text = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (view instanceof EditText) {
                text = "[" + text + "]";
            }
            out.append(indent).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), group.getChildCount() > 1 ? indent + "  " : indent, out);
            }
        }
    }
}
