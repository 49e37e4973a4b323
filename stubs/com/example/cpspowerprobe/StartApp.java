/*
 * The start command's host, run under Robolectric by the README's command (not by `mvn -B test`).
 * It plays the host's part and no more: plugs the simulated probe in, launches MainActivity,
 * answers the permission request as granted, lets the app poll for a moment and prints what the
 * main screen shows. -Dreadings="t dc ac min max" gives the probe's raw readings.
 */
package com.example.cpspowerprobe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SimulatedProbe probe = new SimulatedProbe();
        String readings = System.getProperty("readings", "").trim();
        if (!readings.isEmpty()) {
            String[] raw = readings.split("[\\s,]+");
            probe.setReadings(Integer.decode(raw[0]), Integer.decode(raw[1]), Integer.decode(raw[2]),
                    Integer.decode(raw[3]), Integer.decode(raw[4]));
        }
        UsbHost.plugIn(probe);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        UsbHost.answerPermission(true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = app.get();
        TextView status = activity.findViewById(R.id.txtStatus);
        System.out.printf("Status: %s (colour #%06X)%n", status.getText(), status.getCurrentTextColor() & 0xFFFFFF);
        System.out.println("DC:" + ((TextView) activity.findViewById(R.id.txtDC)).getText()
                + "   bar " + ((ProgressBar) activity.findViewById(R.id.prgDC)).getProgress() + "%");
        System.out.println("AC:" + ((TextView) activity.findViewById(R.id.txtAC)).getText()
                + "   bar " + ((ProgressBar) activity.findViewById(R.id.prgAC)).getProgress() + "%");
        for (int id : new int[] {R.id.txtTemp, R.id.txtMin, R.id.txtMax})
            System.out.println(((TextView) activity.findViewById(id)).getText());
        app.pause().stop().destroy();
    }
}
