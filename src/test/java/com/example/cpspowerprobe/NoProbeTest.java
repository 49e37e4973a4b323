/*
 * Drives MainActivity under Robolectric with no USB device listed and checks the status text, the
 * toast or dialog each menu item gives, the about dialog, and the manifest entries that route a
 * device-attach intent to the activity. The static helpers build the options menu, pick an item,
 * click a button of the zero dialog and read the latest dialog's message; ProbeTest imports them
 * too. Every helper that clicks or selects idles the main looper afterwards, so work posted by the
 * activity has run before a test asserts.
 */
package com.example.cpspowerprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** MainActivity as the host starts it with no probe attached. */
@RunWith(RobolectricTestRunner.class)
public class NoProbeTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own activity that setup()
     * has already taken through create, start and resume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void finish() {
        // Ends the lifecycle in the order the host would, so nothing the activity started stays
        // running into the next test.
        controller.pause().stop().destroy();
    }

    /** The options menu as the host builds it for the activity. */
    static RoboMenu menu(MainActivity activity) {
        // A new menu is built on every call, so state kept on an item, such as the checked filter,
        // is lost between calls; a test that needs that state must keep its own MenuItem
        // reference.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void select(MainActivity activity, int id) {
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        // Runs whatever the selection posted to the main looper, such as a dialog or toast, before
        // the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void zeroDialog(MainActivity activity, int button) {
        select(activity, R.id.menu_zero);
        // Relies on the zero menu item having shown an AlertDialog; button is one of
        // AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, and the looper is idled
        // again for the work that click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startsNotConnectedAndSaysProbeNotFound() {
        assertEquals(activity.getString(R.string.notConnected),
                ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        // Only the latest toast is checked, so any toast shown after this one at start-up would
        // make this fail.
        assertEquals("Probe not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menusWithoutProbe() {
        select(activity, R.id.menu_dev_info);
        assertEquals("No probe connected", dialogMessage());

        select(activity, R.id.menu_cal);
        assertEquals("No Probe Connected", ShadowToast.getTextOfLatestToast());

        zeroDialog(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Probe not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheAboutText() {
        select(activity, R.id.menu_about);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.about_msg), dialogMessage());
    }

    @Test
    public void attachingTheProbeOpensMainActivityAndKeepsTheNewestIntent() throws Exception {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(activity.getPackageName());
        // setPackage limits the query to this app's own manifest, and found.get(0) throws if no
        // activity declares the attach action.
        List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(attached, 0);
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        ComponentName main = new ComponentName(activity, MainActivity.class);
        // The attach action also serves as the meta-data key, and its value must be the id of the
        // device_filter XML resource.
        assertEquals(R.xml.device_filter, activity.getPackageManager()
                .getActivityInfo(main, PackageManager.GET_META_DATA).metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        // newIntent goes through onNewIntent, so getIntent returns the attach intent only if the
        // activity replaces its stored intent there.
        controller.newIntent(attached);
        assertEquals(attached, activity.getIntent());
    }
}
