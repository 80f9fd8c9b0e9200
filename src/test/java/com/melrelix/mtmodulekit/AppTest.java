package com.melrelix.mtmodulekit;

import static com.melrelix.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melrelix.Harness;
import com.melrelix.device.AppStart;
import com.melrelix.device.BleModule;
import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.mtmodulekit.activity.AboutActivity;
import com.melrelix.mtmodulekit.activity.MainActivity;
import com.melrelix.mtmodulekit.activity.WebViewActivity;
import com.melrelix.mtmodulekit.adapter.ScanListAdapter;
import com.melrelix.mtmodulekit.adapter.TestAdapter;
import com.melrelix.mtmodulekit.fragment.DataFragment;
import com.melrelix.mtmodulekit.fragment.InfoFragment;
import com.melrelix.mtmodulekit.fragment.ListFragments;
import com.melrelix.mtmodulekit.fragment.SingleFragment;
import com.melrelix.mtmodulekit.fragment.TestFragment;
import com.melrelix.mtmodulekit.views.FilterView;
import com.melrelix.uart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the app does as MainActivity joins its parts, with stand-in modules, then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppTest {

    /**
     * Shared by the helpers for preferences, strings, broadcasts and the shadow package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start, or directly by tests that build MainActivity themselves. The fragment lookups
     * read it.
     */
    private MainActivity activity;
    private BleModule accepted;
    private BleModule refused;

    /**
     * Both modules start advertising before any test launches the activity, so the first scan sees
     * them.
     */
    @Before
    public void setUp() throws Exception {
        Harness.reset(true);
        accepted = new BleModule("C4:64:E3:00:00:01", "MS-UART", -55, Constants.TI_UUIDS);
        accepted.advertise();
        refused = new BleModule("C4:64:E3:00:00:02", "Other UART", -70, null);
        refused.info.put(Constants.MANUFACTURER_CHARACTER_UUID, "Other Corp");
        refused.companyId = 0x0059;
        refused.advertise();
    }

    /**
     * The preference is written with commit so that it is on disk before launch. Two seconds of
     * idle let start-up checks and the first scan report finish.
     */
    private MainActivity start(boolean agreed) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreement", agreed).commit();
        activity = (MainActivity) AppStart.launch();
        idle(2000);
        return activity;
    }

    /**
     * Returns the first fragment of this type attached to the activity, and fails the test by type
     * name when there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Looks only inside SingleFragment's child manager, where the connected module's data and info
     * pages live.
     */
    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment f : fragment(SingleFragment.class).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Scrolls to each position so the RecyclerView lays out its holder before it is read.
     * Positions off screen have no holder, and the lookup would return null.
     */
    private static View row(RecyclerView list, String mac) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (mac.equals(text(row, R.id.device_mac))) {
                return row;
            }
        }
        throw new AssertionError(mac);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.scan_recycle);
    }

    /** Lets a Filter's own thread finish and its results reach the main looper. */
    private static void settle() throws InterruptedException {
        // android.widget.Filter filters on a worker thread and posts results back. The real sleep
        // lets that thread run, and idle then delivers its post.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tablelayout);
    }

    /**
     * Clicking a row connects and opens the module tab. After two seconds the DataFragment inside
     * SingleFragment is showing.
     */
    private View openModule(BleModule module) {
        row(list(fragment(ListFragments.class)), module.address).performClick();
        idle(2000);
        return child(DataFragment.class).getView();
    }

    @Test
    public void agreementOnFirstStart() throws Exception {
        // Starting with the agreement unset shows the agreement dialog.
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK without the checkbox shows a toast and leaves the dialog open.
        assertEquals(app.getString(R.string.agreement), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The statement link opens WebViewActivity, which loads an https page and finishes on the
        // home button.
        dialog.findViewById(R.id.tv_statement).performClick();
        Intent statement = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), statement.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, statement).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_html)).getLastLoadedUrl().startsWith("https://"));
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());

        ((CheckBox) dialog.findViewById(R.id.cb_agree)).setChecked(true);
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        // With the checkbox ticked, OK closes the dialog and saves the agreement.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("agreement", false));

        start(false);
        // Cancel in the agreement dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startUpChecksBluetooth() throws Exception {
        // Without the BLE feature, the app shows a toast and finishes at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start(true);
        assertEquals("Not Support BLE", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(true);
        // With the adapter off, the app asks the platform to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Stopping refused first makes the count after the STATE_ON broadcast prove that the
        // broadcast alone restarted the scan, with accepted as the only module.
        refused.stopAdvertising();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(2000);
        assertEquals(1, list(fragment(ListFragments.class)).getAdapter().getItemCount());
    }

    @Test
    public void startUpAsksForPermissions() throws Exception {
        shadowOf(app).denyPermissions(Harness.PERMISSIONS);
        start(true);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        // The permissions are requested with request code 110, which the results below reuse.
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);

        for (String permission : Harness.PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // When a rationale is wanted for all three, the denial shows the dialog explaining the
        // location refusal.
        activity.onRequestPermissionsResult(110, Harness.PERMISSIONS, denied);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_location_refuse), again.getContentView().getText().toString());
        again.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button asks again. The shadow holds a new request object, so the identity
        // check shows that a second request was made.
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Harness.PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(110, Harness.PERMISSIONS, granted);
        idle(2500);
        // Once granted, scanning starts and both advertising modules are listed.
        assertEquals(2, list(fragment(ListFragments.class)).getAdapter().getItemCount());

        for (String permission : Harness.PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        // With no rationale wanted, a denial points to the app settings. The positive button opens
        // the details screen, and the negative button finishes the activity.
        activity.onRequestPermissionsResult(110, Harness.PERMISSIONS, denied);
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_manual_open), settings.getContentView().getText().toString());
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(110, Harness.PERMISSIONS, denied);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listShowsModulesAndRefreshes() throws Exception {
        start(true);
        ListFragments listPage = fragment(ListFragments.class);
        View row = row(list(listPage), refused.address);
        assertEquals("Other UART", text(row, R.id.device_name));
        // RSSI is shown with the "dBm" unit, and the row's time ends in "ms".
        assertEquals("-70dBm", text(row, R.id.rssi));
        assertTrue(text(row, R.id.time).endsWith("ms"));
        // The screen dump must show the parsed record titles with their values, and each module's
        // company line with name, hex id and data.
        String screen = AppStart.screen(activity);
        assertTrue(screen, screen.contains("Complete Local Name\n") && screen.contains("MS-UART\n"));
        assertTrue(screen, screen.contains("company: Nordic<0x0059> | 0102"));
        assertTrue(screen, screen.contains("company: Exampletech<0x0639> | 0102"));

        // Once refused stops advertising, a pull to refresh rebuilds the list with only accepted.
        refused.stopAdvertising();
        listPage.onRefresh();
        idle(2000);
        assertEquals(1, list(listPage).getAdapter().getItemCount());
    }

    @Test
    public void filterBarFiltersListAndTestTabs() throws Exception {
        start(true);
        FilterView filter = activity.findViewById(R.id.main_filter);
        TextView title = filter.findViewById(R.id.view_filter_bar_title);
        // Tapping the bar opens the editor. Text "other" and progress 50 give the title
        // "other,-80dBm".
        filter.findViewById(R.id.view_filter_bar_layout).performClick();
        ((EditText) filter.findViewById(R.id.view_filter_edit)).setText("other");
        ((SeekBar) filter.findViewById(R.id.view_filter_rssi_seekbar)).setProgress(50);
        assertEquals("other,-80dBm", title.getText().toString());
        // A second tap applies the filter. Only refused matches "other" in its name and is louder
        // than -80 dBm.
        filter.findViewById(R.id.view_filter_bar_layout).performClick();
        settle();
        RecyclerView listView = list(fragment(ListFragments.class));
        assertEquals(1, listView.getAdapter().getItemCount());
        assertEquals("Other UART", text(listView.getChildAt(0), R.id.device_name));

        tabs().getTabAt(1).select();
        settle();
        // The test tab shows the same filter, so it lists one module too.
        assertEquals(1, list(fragment(TestFragment.class)).getAdapter().getItemCount());

        // Close clears the text and the RSSI limit on both lists, and the title goes back to the
        // no-filter text.
        filter.findViewById(R.id.view_filter_bar_close).performClick();
        settle();
        assertEquals(app.getString(R.string.nofilter), title.getText().toString());
        assertEquals(2, list(fragment(TestFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowConnectsAndOpensItsTab() throws Exception {
        BleModule silent = new BleModule("C4:64:E3:00:00:03", "Silent", -60, Constants.TI_UUIDS);
        silent.answerConnect = false;
        silent.advertise();
        start(true);
        row(list(fragment(ListFragments.class)), accepted.address).performClick();
        // The progress dialog shows the connecting text and hides once the connection succeeds.
        ProgressDialog hud = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connecting), shadowOf(hud).getMessage().toString());
        idle(2000);
        assertFalse(hud.isShowing());
        // A third tab is added for the module and selected. Its custom view shows the module's
        // name and MAC.
        assertEquals(3, tabs().getTabCount());
        assertEquals(2, tabs().getSelectedTabPosition());
        View tab = tabs().getTabAt(2).getCustomView();
        assertEquals("MS-UART", text(tab, R.id.device_name));
        assertEquals(accepted.address, text(tab, R.id.device_mac));
        assertEquals(app.getString(R.string.connected), ShadowToast.getTextOfLatestToast());

        tabs().getTabAt(0).select();
        idle(2000);
        row(list(fragment(ListFragments.class)), silent.address).performClick();
        // silent never answers. Sixteen seconds pass the connect timeout, and the failure adds no
        // tab.
        idle(16000);
        assertEquals(app.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, tabs().getTabCount());

        // Told again that the shown module connected, the app takes its tab and page away.
        ScanListAdapter scan = (ScanListAdapter) list(fragment(ListFragments.class)).getAdapter();
        for (int i = 0; i < scan.getItemCount(); i++) {
            if (accepted.address.equals(scan.getModule(i).getMacAddress())) {
                MTModuleManager.getInstance(app).getModuleChangeConnection()
                        .onDeviceChangeStatus(scan.getModule(i), ConnectionState.DeviceLinkStatus_Connected);
            }
        }
        idle(500);
        assertEquals(2, tabs().getTabCount());
        // The pager adapter loses its page along with the tab.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void dataPageSendsAndLogs() throws Exception {
        start(true);
        View page = openModule(accepted);
        EditText input = page.findViewById(R.id.writeed);
        View send = page.findViewById(R.id.sendt);
        RecyclerView log = page.findViewById(R.id.recycle);
        input.setText("hello");
        send.performClick();
        idle(500);
        // A send adds two log rows, the sent data and then the received reply "hello", and each
        // counter goes up by one for the five bytes.
        assertEquals(2, log.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.sends), text(log.getChildAt(0), R.id.type));
        assertEquals(app.getString(R.string.receive), text(log.getChildAt(1), R.id.type));
        assertEquals("hello", text(log.getChildAt(1), R.id.content));
        // Times are shown as hours:minutes:seconds.milliseconds.
        assertTrue(text(log.getChildAt(1), R.id.time).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"));
        assertEquals("TX: 1", text(page, R.id.sendtx));
        assertEquals("RX: 1", text(page, R.id.receivcetx));
        assertEquals("RX bytes: 5", text(page, R.id.receive_length));
        assertEquals("Last: 5 B", text(page, R.id.receive_single));
        assertEquals("5 B/s", text(page, R.id.receive_rate));
        ((Switch) page.findViewById(R.id.hexshow)).setChecked(true);
        idle(100);
        // With hex display on, "hello" is shown as uppercase hex of its ASCII bytes.
        assertEquals("68656C6C6F", text(log.getChildAt(1), R.id.content));

        ((Switch) page.findViewById(R.id.hexsend)).setChecked(true);
        // In hex mode the space is ignored, so "48 49" is sent as bytes 72 and 73.
        input.setText("48 49");
        send.performClick();
        idle(500);
        List<byte[]> written = accepted.written();
        assertEquals("[72, 73]", Arrays.toString(written.get(written.size() - 1)));
        int count = written.size();
        // "zz" has no hex digits and "123" has an odd count, so both give the not-hex toast; empty
        // input gives its own toast. None of them writes anything, as the count check shows.
        for (String bad : new String[]{"zz", "123", ""}) {
            input.setText(bad);
            send.performClick();
            idle(500);
            assertEquals(app.getString(bad.isEmpty() ? R.string.empty_data : R.string.not_hex), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(count, written.size());

        // Clearing empties the log and resets the counters.
        page.findViewById(R.id.cleardata).performClick();
        idle(100);
        assertEquals(0, log.getAdapter().getItemCount());
        assertEquals("TX: 0", text(page, R.id.sendtx));

        Uri file = Uri.parse("content://files/data.bin");
        // The content resolver returns 50 zero bytes for this Uri, and the picked file is sent
        // through the result below.
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[50]));
        page.findViewById(R.id.tv_send_file).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        idle(1000);
        assertEquals("data.bin, 50 bytes", text(page, R.id.tv_file_info));
        assertEquals(count + 3, written.size());
        // With the default length, the 50 bytes go out as packets of 20, 20 and 10.
        assertEquals("20 20 10", written.get(count).length + " " + written.get(count + 1).length + " " + written.get(count + 2).length);

        // Setting the length to 4 also splits typed text. "abcdef" goes out as "abcd" and then
        // "ef".
        page.findViewById(R.id.iv_set_length).performClick();
        MaterialDialog length = (MaterialDialog) ShadowDialog.getLatestDialog();
        length.getInputEditText().setText("4");
        length.getActionButton(DialogAction.POSITIVE).performClick();
        ((Switch) page.findViewById(R.id.hexsend)).setChecked(false);
        input.setText("abcdef");
        send.performClick();
        idle(500);
        assertEquals("4", text(page, R.id.tv_set_length));
        assertEquals("abcd", new String(written.get(count + 3)));
        assertEquals("ef", new String(written.get(count + 4)));
    }

    @Test
    public void repeatedSendingStopsWhenTheTabCloses() throws Exception {
        start(true);
        View page = openModule(accepted);
        ((EditText) page.findViewById(R.id.writeed)).setText("ab");
        // This view starts repeated sending of "ab". After 3.5 seconds at least three writes have
        // gone out.
        page.findViewById(R.id.time).performClick();
        idle(3500);
        int sent = accepted.written().size();
        assertTrue(sent >= 3);

        // Closing the tab stops the repeats, so no write follows in the next three seconds. It
        // also disconnects, returns to the first tab and shows the disconnected toast.
        tabs().getTabAt(2).getCustomView().findViewById(R.id.closetab).performClick();
        idle(3000);
        assertEquals(sent, accepted.written().size());
        assertEquals(2, tabs().getTabCount());
        assertEquals(0, tabs().getSelectedTabPosition());
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(accepted.isConnected());
        // The module keeps advertising, so the scan list still shows both modules after the tab
        // closes.
        assertEquals(2, list(fragment(ListFragments.class)).getAdapter().getItemCount());
    }

    @Test
    public void droppedLinkClosesTheTab() throws Exception {
        start(true);
        openModule(accepted);
        // The reset ensures that the toast asserted next comes from the drop and not from
        // connecting.
        ShadowToast.reset();
        accepted.drop();
        idle(500);
        // A drop from the device side removes the tab, as the close button does.
        assertEquals(2, tabs().getTabCount());
        assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoPageShowsUuidsAndSystemInfo() throws Exception {
        start(true);
        openModule(accepted);
        ViewPager pager = fragment(SingleFragment.class).getView().findViewById(R.id.viewpager);
        // Page 1 of the inner pager is the InfoFragment.
        pager.setCurrentItem(1);
        idle(500);
        View info = child(InfoFragment.class).getView();
        // The info page shows the chosen service, write and notify UUIDs and the system info read
        // at connect.
        assertEquals(Constants.TI_SERVICE_UUID.toString(), text(info, R.id.serviceu));
        assertEquals(Constants.TI_WRITE.toString(), text(info, R.id.sendu));
        assertEquals(Constants.TI_NOTIFY.toString(), text(info, R.id.receivceu));
        assertEquals(Constants.MINEWTECH + " Ltd", text(info, R.id.info_manufacturer));
        assertEquals(accepted.address, text(info, R.id.info_macaddress));
        assertEquals("fw 2.3.1", text(info, R.id.info_firmware_version));
        assertEquals("subpackage", text(info, R.id.info_transmit));
        // This fragment was never attached. The call only has to return without throwing.
        new InfoFragment().setUserVisibleHint(true);
    }

    /** Opens the test tab, selects all its modules and starts the test. */
    private View testAllModules() throws InterruptedException {
        tabs().getTabAt(1).select();
        settle();
        View page = fragment(TestFragment.class).getView();
        // Tapping selectedll selects every listed module before the test starts.
        page.findViewById(R.id.selectedll).performClick();
        page.findViewById(R.id.testbt).performClick();
        idle(700);
        return page;
    }

    @Test
    public void testTabConnectsEachSelectedModule() throws Exception {
        start(true);
        View page = testAllModules();
        RecyclerView rows = list(fragment(TestFragment.class));
        // Within 700 ms accepted is marked successful, and the button reads cancel while the test
        // runs.
        assertEquals(app.getString(R.string.testsuccess), text(row(rows, accepted.address), R.id.teststate));
        assertEquals(app.getString(R.string.cancletest), text(page, R.id.testtx));
        idle(3000);
        // After the run, the tips show the counts 2, 1 and 1 for the two selected modules, and the
        // button reads test again.
        assertEquals(app.getString(R.string.testtips, 2, 1, 1), text(page, R.id.testtips));
        assertEquals(app.getString(R.string.test), text(page, R.id.testtx));
        // The first write to accepted is the test's probe byte.
        assertEquals(Arrays.toString(new byte[]{0x11}), Arrays.toString(accepted.written().get(0)));

        // A width above zero shows the row was really laid out, not only bound.
        assertTrue(row(rows, accepted.address).findViewById(R.id.device_name).getWidth() > 0);

        // Start, then cancel after 100 ms. The static testing flag clears at once.
        page.findViewById(R.id.testbt).performClick();
        idle(100);
        page.findViewById(R.id.testbt).performClick();
        assertFalse(TestFragment.testing);
        assertEquals(app.getString(R.string.test), text(page, R.id.testtx));
        // After 25 seconds the cancelled run has left accepted disconnected, and a new run
        // succeeds again.
        idle(25000);
        assertFalse(accepted.isConnected());
        page.findViewById(R.id.testbt).performClick();
        idle(700);
        assertEquals(app.getString(R.string.testsuccess), text(row(rows, accepted.address), R.id.teststate));

        // Bluetooth off lets the page's listener go; a pull to refresh scans again, and the test
        // still hears its modules.
        idle(3000);
        // The STATE_OFF broadcast releases the page's listener, so this part checks that a refresh
        // registers it again for the next run.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(100);
        fragment(TestFragment.class).onRefresh();
        settle();
        page.findViewById(R.id.selectedll).performClick();
        page.findViewById(R.id.testbt).performClick();
        idle(700);
        assertEquals(app.getString(R.string.testsuccess), text(row(rows, accepted.address), R.id.teststate));
    }

    @Test
    public void aboutPageShowsVersionAndWebsite() throws Exception {
        start(true);
        activity.findViewById(R.id.about).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The about page shows the version string and opens the website string from resources as a
        // view intent.
        assertEquals("1.0.0", text(about.getWindow().getDecorView(), R.id.verson));
        about.findViewById(R.id.website).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.website), view.getDataString());
        // The home button finishes the about page.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void leavingTheAppDisconnectsTheFirstModule() throws Exception {
        start(true);
        openModule(accepted);
        // Finishing MainActivity disconnects the module it opened.
        activity.finish();
        idle(100);
        assertFalse(accepted.isConnected());
    }

    @Test
    public void destroyedPagesLeaveNoWorkBehind() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreement", true).commit();
        // Built directly rather than through AppStart so that the controller can pause, stop and
        // destroy it.
        ActivityController<MainActivity> listShown = Robolectric.buildActivity(MainActivity.class).setup();
        activity = listShown.get();
        idle(2000);
        fragment(ListFragments.class).onRefresh();
        // The page is destroyed right after a refresh. The connect and disconnect that follow must
        // not reach that page's listeners.
        listShown.pause().stop().destroy();
        MTModule module = new MTModule();
        module.setMacAddress(accepted.address);
        MTModuleManager.getInstance(app).connect(module);
        idle(2000);
        MTModuleManager.getInstance(app).disconnect(module);

        ActivityController<MainActivity> testing = Robolectric.buildActivity(MainActivity.class).setup();
        activity = testing.get();
        idle(2000);
        View page = testAllModules();
        // Destroying the activity in the middle of a test run still ends the test. After 25
        // seconds the flag is off and neither module is left connected.
        testing.pause().stop().destroy();
        idle(25000);
        assertFalse(TestFragment.testing);
        assertFalse(accepted.isConnected());
        assertFalse(refused.isConnected());
    }

    /**
     * An anonymous subclass whose initializer sets name, MAC and RSSI, for adapter tests that need
     * no device.
     */
    private static MTModule module(final String name, final String mac, final int rssi) {
        return new MTModule() {
            {
                setName(name);
                setMacAddress(mac);
                setRssi(rssi);
            }
        };
    }

    @Test
    public void listFiltersKeepStrictlyLouderModulesByNameOrBareMac() {
        List<MTModule> modules = Arrays.asList(module("Alpha", "AA:BB:CC:00:00:01", -80),
                module("Beta", "AA:BB:CC:00:00:02", -79), module("", "AA:BB:CC:00:00:03", -40));
        ScanListAdapter scan = new ScanListAdapter(app);
        // Threshold 50 maps to -80 dBm, and only strictly louder modules stay. Alpha at -80 is
        // dropped, so Beta at -79 and the unnamed module at -40 remain.
        scan.setRssiThreshold(50);
        scan.updateModules(modules);
        assertEquals(2, scan.getItemCount());
        scan.clear();
        scan.setRssiThreshold(70);
        // Threshold 70 lets all RSSI values through. "CC0000" matches every MAC once the colons
        // are removed, as in "AABBCC000001", so all three stay.
        scan.setFilterText("CC0000");
        scan.updateModules(modules);
        assertEquals(3, scan.getItemCount());
        scan.clear();
        // Name matching ignores case, so "ALP" keeps only Alpha.
        scan.setFilterText("ALP");
        scan.updateModules(modules);
        assertEquals(1, scan.getItemCount());

        TestAdapter test = new TestAdapter();
        test.setRssiThreshold(50);
        // The test adapter uses the same rules. Only the -40 module's MAC contains "0003".
        test.setFilterText("0003");
        test.updateModules(modules);
        assertEquals(1, test.getItemCount());
        test.clear();
        test.setFilterText("bet");
        test.updateModules(modules);
        assertEquals(1, test.getItemCount());
        // A new filter text replaces the old one rather than adding to it, so after "bet" the
        // "0003" filter again leaves one module.
        test.setFilterText("0003");
        test.updateModules(modules);
        assertEquals(1, test.getItemCount());

        // Selections survive updateModules replacing the rows. Picking row 0 in two different
        // lists leaves both modules selected.
        TestAdapter select = new TestAdapter();
        select.updateModules(modules.subList(0, 1));
        select.toggleSelection(0);
        select.updateModules(modules.subList(1, 2));
        select.toggleSelection(0);
        Set<String> selected = new HashSet<>();
        for (MTModule module : select.getSelectedModules()) {
            selected.add(module.getMacAddress());
        }
        assertEquals(new HashSet<>(Arrays.asList("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02")), selected);
    }

    @Test
    public void filterTitleShowsTheFilter() {
        FilterView filter = new FilterView(Robolectric.buildActivity(Activity.class).setup().get());
        TextView title = filter.findViewById(R.id.view_filter_bar_title);
        View close = filter.findViewById(R.id.view_filter_bar_close);
        ((SeekBar) filter.findViewById(R.id.view_filter_rssi_seekbar)).setProgress(20);
        assertEquals("-50dBm", title.getText().toString());
        ((EditText) filter.findViewById(R.id.view_filter_edit)).setText("abc");
        assertEquals("abc,-50dBm", title.getText().toString());
        ((SeekBar) filter.findViewById(R.id.view_filter_rssi_seekbar)).setProgress(70);
        assertEquals("abc", title.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.view_filter_bar_close_word).getVisibility());
        // Close resets the title and hides the close icon and its word.
        close.performClick();
        assertEquals(app.getString(R.string.nofilter), title.getText().toString());
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, filter.findViewById(R.id.view_filter_bar_close_word).getVisibility());
    }
}
