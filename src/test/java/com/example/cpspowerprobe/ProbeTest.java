/*
 * Runs MainActivity with a SimulatedProbe plugged in through UsbHost and drives the permission
 * answer, polling, unplugging, pause and resume, the filter, zeroing and the calibration dialog.
 * Each test reads back text views, progress bars, toasts and the floats stored on the probe. The
 * device is plugged in before launch so it is listed when the activity starts, and grant() answers
 * the permission request that start made. Some tests connect a second Probe straight to the same
 * device to check raw values, status, the square term and zeroing while another thread polls.
 * Timing rests on real sleeps followed by idling the main looper.
 */
package com.example.cpspowerprobe;

import static com.example.cpspowerprobe.NoProbeTest.dialogMessage;
import static com.example.cpspowerprobe.NoProbeTest.select;
import static com.example.cpspowerprobe.NoProbeTest.zeroDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;

/** MainActivity as the host starts it with the simulated probe plugged in. */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    /**
     * Each test gets a fresh probe with the default raw readings t 250, dc 100000, ac 50000, min
     * -20000, max 150000 until it calls setReadings.
     */
    private final SimulatedProbe probe = new SimulatedProbe();
    private UsbDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void plugInAndLaunch() {
        // Must come before buildActivity so the device is already listed when setup runs the
        // activity's start.
        device = UsbHost.plugIn(probe);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() throws Exception {
        // Answers with the device and PendingIntent that the last requestPermission recorded, so
        // the activity must have asked already; idling runs the receiver that gets the answer.
        UsbHost.answerPermission(true);
        idle();
    }

    /** Lets the app's 100 ms timer poll a few times, then shows its results. */
    private static void poll() throws InterruptedException {
        // Assertions after this need at least one poll to finish within the 400 ms of real time;
        // idle then runs any UI work the polls posted to the main looper.
        Thread.sleep(400);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dc() {
        // Only the DC and AC fields are trimmed; the temperature, min and max texts are compared
        // with their padding.
        return text(R.id.txtDC).trim();
    }

    /** Another caller of Probe, connected once the user has granted the permission. */
    private Probe connectedProbe() throws Exception {
        grant();
        Probe connected = new Probe();
        // Under UsbHost.Manager, openDevice ties the returned connection to the plugged-in probe,
        // so this Probe talks to the same probe as the activity.
        assertTrue(connected.UsbConnect(device, activity, activity.getSystemService(UsbManager.class)));
        return connected;
    }

    @Test
    public void grantedPermissionConnectsAndStartsPolling() throws Exception {
        grant();
        assertEquals(activity.getString(R.string.connected), text(R.id.txtStatus));
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.txtStatus)).getCurrentTextColor());
        poll();
        // Raw dc 100000 on the 300000 to 30 scale of the DC table gives 100000 × 30 / 300000 =
        // 10.0.
        assertEquals("10.0", dc());
    }

    @Test
    public void refusedPermissionLeavesItNotConnected() throws Exception {
        UsbHost.answerPermission(false);
        idle();
        assertEquals("Probe requires permission", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.notConnected), text(R.id.txtStatus));
        select(activity, R.id.menu_cal);
        assertEquals("No Probe Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingsAreConvertedCalibratedAndBounded() throws Exception {
        // Sets dc_scale 0.1 and dc_offset 0.5; the expected values fit user = raw × (1 + scale) +
        // offset, so dc 10.0 gives 11.5, min -2.0 gives -1.7 and max 15.0 gives 17.0, while AC
        // (5.0) and temperature (250 × 200 / 2000 = 25.0) are not changed.
        probe.storeCalibration(0.1f, 0.5f);
        grant();
        poll();
        assertEquals("11.5", dc());
        assertEquals("5.0", text(R.id.txtAC).trim());
        assertEquals("Temperature:     25.0", text(R.id.txtTemp));
        assertEquals("Min:     -1.7", text(R.id.txtMin));
        assertEquals("Max:     17.0", text(R.id.txtMax));
        // The bars match a truncated percent of full scale: 11.5 / 30 is 38.3 %, which gives 38,
        // and 5.0 / 30 is 16.7 %, which gives 16.
        assertEquals(38, ((ProgressBar) activity.findViewById(R.id.prgDC)).getProgress());
        assertEquals(16, ((ProgressBar) activity.findViewById(R.id.prgAC)).getProgress());

        // dc -50000 becomes -5.0 raw and -5.0 × 1.1 + 0.5 = -5.0 after calibration; min and max
        // carry the under and over codes of the DC table, which are shown as <MIN and >MAX. The DC
        // bar of 16 for -5.0 shows that the bar follows the magnitude.
        probe.setReadings(-100, -50000, 120000, SimulatedProbe.DC_UNDER, SimulatedProbe.DC_OVER);
        poll();
        assertEquals("-5.0", dc());
        assertEquals("12.0", text(R.id.txtAC).trim());
        assertEquals("Min: <MIN", text(R.id.txtMin));
        assertEquals("Max: >MAX", text(R.id.txtMax));
        assertEquals(16, ((ProgressBar) activity.findViewById(R.id.prgDC)).getProgress());
    }

    @Test
    public void unplugStopsPollingAndClosesTheProbe() throws Exception {
        grant();
        poll();
        UsbHost.unplug(device);
        idle();
        assertEquals("Probe Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.notConnected), text(R.id.txtStatus));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txtStatus)).getCurrentTextColor());
        // These readings would show dc 20.0, so a DC text still at 10.0 proves no poll ran after
        // the unplug.
        probe.setReadings(250, 200000, 50000, -20000, 150000);
        poll();
        assertEquals("10.0", dc());
        select(activity, R.id.menu_dev_info);
        assertEquals("No probe connected", dialogMessage());
    }

    @Test
    public void pauseStopsPollingAndResumeStartsIt() throws Exception {
        grant();
        poll();
        controller.pause();
        // Changed while paused: the DC text holds 10.0 until resume, then the new raw 200000 shows
        // as 20.0.
        probe.setReadings(250, 200000, 50000, -20000, 150000);
        poll();
        assertEquals("10.0", dc());
        controller.resume();
        poll();
        assertEquals("20.0", dc());
    }

    @Test
    public void rawValuesAndStatusComeFromTheProbe() throws Exception {
        probe.storeCalibration(0.1f, 0.5f);
        probe.setStatus((byte) 0x5A);
        Probe connected = connectedProbe();
        // 10.0 is the uncalibrated value, even though dc_scale 0.1 and dc_offset 0.5 are stored on
        // the probe.
        assertEquals(10.0, connected.GetRawValues().dc, 1e-9);
        assertEquals(0x5A, connected.GetStatus());
    }

    @Test
    public void squareTermFollowsTheSignOfTheReading() throws Exception {
        // Nine floats: dc_scale 0.01, dc_offset 0.5, six zeros, then 0.001 in the ninth EEPROM
        // slot. The expected 10.7 is 10 × 1.01 + 0.5 + 0.001 × 10² = 10.6 + 0.1; the second
        // identical call checks that the result does not drift.
        probe.storeCalibration(0.01f, 0.5f, 0, 0, 0, 0, 0, 0, 0.001f);
        Probe connected = connectedProbe();
        assertEquals(10.7, connected.GetValues(1.0).dc, 1e-4);
        assertEquals(10.7, connected.GetValues(1.0).dc, 1e-4);
        probe.setReadings(250, -100000, 50000, -20000, 150000);
        // For a reading of -10 the square term is subtracted: -10 × 1.01 + 0.5 - 0.001 × 100 =
        // -9.7.
        assertEquals(-9.7, connected.GetValues(1.0).dc, 1e-4);
    }

    @Test
    public void invalidStoredCalibrationIsReplacedByDefaults() throws Exception {
        // A dc_scale of 5 lies outside the ±2 range that the calibration dialog enforces; the test
        // expects both toasts in that order, and zeros written back to the first two EEPROM slots.
        probe.storeCalibration(5f, 0.5f);
        grant();
        assertTrue(ShadowToast.showedToast("Invalid calibration values"));
        assertEquals("Defaults applied", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, probe.storedCalibration(0), 0f);
        assertEquals(0f, probe.storedCalibration(1), 0f);
    }

    @Test
    public void storedCalibrationWithWrongChecksumIsNotTaken() throws Exception {
        // breakChecksum makes the byte sum over the frame come to 1 instead of 0, so the stored
        // scale of 0.5 must be ignored and dc stays at the uncalibrated 10.0.
        probe.storeCalibration(0.5f);
        probe.breakChecksum();
        grant();
        poll();
        assertEquals("10.0", dc());
    }

    @Test
    public void filterSmoothsReadingsWhileChecked() throws Exception {
        grant();
        poll();
        // Kept in a variable because every call to menu() builds new items, and the checked state
        // has to toggle on this same item.
        MenuItem filter = NoProbeTest.menu(activity).findItem(R.id.menu_filter);
        activity.onOptionsItemSelected(filter);
        assertTrue(filter.isChecked());
        probe.setReadings(250, 200000, 50000, -20000, 150000);
        poll();
        double smoothed = Double.parseDouble(dc());
        // Any value strictly between 10.0 and 15.0 passes, so the test holds for any smoothing
        // that has moved the reading less than halfway from 10 to 20 in one poll window.
        assertTrue(smoothed > 10.0 && smoothed < 15.0);

        activity.onOptionsItemSelected(filter);
        assertFalse(filter.isChecked());
        poll();
        assertEquals("20.0", dc());
    }

    @Test
    public void zeroSubtractsThePresentReadingsUntilCleared() throws Exception {
        grant();
        poll();
        // Zeroing at dc 10.0, ac 5.0, min -2.0 and max 15.0; later readings of dc 15.0 and the
        // same ac, min and max then show 5.0, 0.0, 0.0 and 0.0.
        zeroDialog(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Zeros Set", ShadowToast.getTextOfLatestToast());
        probe.setReadings(250, 150000, 50000, -20000, 150000);
        poll();
        assertEquals("5.0", dc());
        assertEquals("0.0", text(R.id.txtAC).trim());
        assertEquals("Min:      0.0", text(R.id.txtMin));
        assertEquals("Max:      0.0", text(R.id.txtMax));

        // The negative button leaves the zeros in place, so dc still shows 15.0 - 10.0 = 5.0.
        zeroDialog(activity, AlertDialog.BUTTON_NEGATIVE);
        poll();
        assertEquals("5.0", dc());

        // Neutral clears the zeros, so the next poll shows the full 15.0.
        zeroDialog(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Zeros Cleared", ShadowToast.getTextOfLatestToast());
        poll();
        assertEquals("15.0", dc());
    }

    @Test
    public void zeroWhilePollingTakesNoReplyOfThePoll() throws Exception {
        Probe connected = connectedProbe();
        // The second thread polls 20000 times while this thread keeps calling SetZeros on the same
        // Probe. The test passes only if polling.get() throws nothing; it rethrows any exception
        // from the polling thread wrapped in an ExecutionException.
        FutureTask<Void> polling = new FutureTask<>(() -> {
            for (int i = 0; i < 20000; i++)
                connected.GetValues(1.0);
            return null;
        });
        new Thread(polling).start();
        // Keeps racing until the polling task has finished, so the whole run overlaps with
        // zeroing.
        while (!polling.isDone())
            connected.SetZeros();
        polling.get();
    }

    @Test
    public void calibrationDialogReadsWritesAndDefaults() throws Exception {
        probe.storeCalibration(0.1f, 0.5f);
        grant();
        select(activity, R.id.menu_cal);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText dcScale = dialog.findViewById(R.id.txtDcScale);
        EditText acScale = dialog.findViewById(R.id.txtAcScale);
        // Fields are shown with six decimals, as in 0.100000.
        assertEquals("0.100000", dcScale.getText().toString());
        assertEquals("0.500000", ((EditText) dialog.findViewById(R.id.txtDcOffset)).getText().toString());

        dcScale.setText("0.5");
        // Writes dc_scale 0.5 with dc_offset still 0.5, so dc becomes 10 × 1.5 + 0.5 = 15.5.
        dialog.findViewById(R.id.btnCalWrite).performClick();
        assertEquals("Calibration values written successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0.5f, probe.storedCalibration(0), 0f);
        poll();
        assertEquals("15.5", dc());

        // ac_scale sits in the fifth EEPROM slot; a value of 3 must be refused as a whole, so that
        // slot stays 0 and AC stays at 5.0.
        acScale.setText("3");
        dialog.findViewById(R.id.btnCalWrite).performClick();
        assertEquals("Calibration values out of range - Scale must be between -2 and 2",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0f, probe.storedCalibration(4), 0f);
        poll();
        assertEquals("5.0", text(R.id.txtAC).trim());

        // Default only fills the fields with zeros and writes nothing, as the Read that follows
        // shows by loading 0.5 back from the probe.
        dialog.findViewById(R.id.btnCalDefault).performClick();
        assertEquals("0.000000", dcScale.getText().toString());
        assertEquals("0.000000", acScale.getText().toString());
        dialog.findViewById(R.id.btnCalRead).performClick();
        assertEquals("0.500000", dcScale.getText().toString());

        dialog.findViewById(R.id.btnCalDefault).performClick();
        // Default followed by Write does store zeros, which brings dc back to the uncalibrated
        // 10.0.
        dialog.findViewById(R.id.btnCalWrite).performClick();
        poll();
        assertEquals("10.0", dc());

        // An empty field is refused with its own toast, and nothing is stored.
        dcScale.setText("");
        dialog.findViewById(R.id.btnCalWrite).performClick();
        assertEquals("Calibration values must be numbers", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, probe.storedCalibration(0), 0f);

        dialog.findViewById(R.id.btnCalOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "de")
    public void calibrationShownInACommaLocaleCanBeWrittenBack() throws Exception {
        probe.storeCalibration(0.1f, 0.5f);
        grant();
        select(activity, R.id.menu_cal);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCalWrite).performClick();
        assertEquals("Calibration values written successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0.1f, probe.storedCalibration(0), 0f);
    }

    @Test
    public void deviceInfoShowsModelVersionAndFirmware() throws Exception {
        grant();
        select(activity, R.id.menu_dev_info);
        // The model 12 and version 1 that SimulatedProbe reports are expected as four-digit
        // numbers, 0012 and 0001, followed by its firmware string.
        assertEquals("Model:Version\n0012:0001\n\nFirmware:\nSIM-1.0", dialogMessage());
    }
}
