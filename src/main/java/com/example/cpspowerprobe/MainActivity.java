/*
 * Shows live readings from a USB power probe and lets the user zero, calibrate and inspect it
 * through menus and dialogs. onResume asks the Probe to find a device. A permission broadcast then
 * connects it, and startTimer schedules PollTask, which reads values on a Timer thread every 100
 * ms and signals UpdateGuiHandler to draw them on the UI thread through the shared mProbeData
 * field. A USB detach broadcast or onPause cancels the Timer. The calibration dialog edits
 * mCalBuf, which Read fills from the probe before the dialog opens, and Write sends it back once
 * checkValues passes.
 */
package com.example.cpspowerprobe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    /**
     * Custom broadcast action that carries the result of a USB permission request; the filter
     * built in onCreate and the receiver both key on this exact string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private TextView mTxtAC           = null;
    private TextView mTxtDC           = null;
    private TextView mTxtTemp         = null;
    private TextView mTxtMin          = null;
    private TextView mTxtMax          = null;
    private TextView mTxtStatus       = null;

    private ProgressBar mPrgDC        = null;
    private ProgressBar mPrgAC        = null;

    /**
     * Toggled by the Filter menu item on the UI thread and read by PollTask on the Timer thread,
     * which passes 100.0 to GetValues when true and 1.0 otherwise.
     */
    private boolean mFilter           = false;

    private AlertDialog mDlgAbout     = null;
    private AlertDialog mDlgDevInfo   = null;
    private AlertDialog mDlgZero      = null;
    private Dialog mDlgCal            = null;

    private EditText mTxtAcOffset     = null;
    private EditText mTxtDcOffset     = null;
    private EditText mTxtAcScale      = null;
    private EditText mTxtDcScale      = null;
    private EditText mTxtAcScale2     = null;
    private EditText mTxtDcScale2     = null;

    private Timer mTimer              = null;
    private Probe mProbe              = null;

    /**
     * Latest sample, written by PollTask on the Timer thread and read by UpdateGuiHandler on the
     * UI thread; null until the first successful poll, and the handler is signalled only after a
     * non-null sample.
     */
    private Probe.CPS_probe_data mProbeData = null;
    /**
     * Null until Read replaces it with the probe's buffer; the Calibration menu clicks Read before
     * showing the dialog, so Default and Write act on that buffer.
     */
    private Probe.CPS_calibration_buffer mCalBuf = null;
    private IntentFilter mUsbFilter = null;

    final View.OnClickListener Cal_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnCalDefault :
                    // Default only changes the buffer and the fields; nothing reaches the probe
                    // until Write. ac_scale3 and dc_scale3 have no field in the dialog, and this
                    // is the only place here that sets them.
                    mCalBuf.ac_offset = 0.0f;
                    mCalBuf.ac_scale = 0.0f;
                    mCalBuf.dc_offset = 0.0f;
                    mCalBuf.dc_scale = 0.0f;
                    mCalBuf.ac_scale2 = 0;
                    mCalBuf.ac_scale3 = 0;
                    mCalBuf.dc_scale2 = 0;
                    mCalBuf.dc_scale3 = 0;
                    updateCalDisplay();
                    break;

                case R.id.btnCalRead :
                    // Replaces the buffer object rather than copying into it, so later Default and
                    // Write edits go to whatever GetCalibration returned.
                    mCalBuf = mProbe.GetCalibration();
                    updateCalDisplay();
                    break;

                case R.id.btnCalWrite :
                    // An empty or non-numeric field skips the write. The dialog's buffer may then
                    // be partly updated, and nothing is sent to the probe.
                    try {
                    mCalBuf.ac_offset = Float.valueOf(mTxtAcOffset.getText().toString());
                    mCalBuf.ac_scale = Float.valueOf(mTxtAcScale.getText().toString());
                    mCalBuf.ac_scale2 = Float.valueOf(mTxtAcScale2.getText().toString());
                    mCalBuf.dc_offset = Float.valueOf(mTxtDcOffset.getText().toString());
                    mCalBuf.dc_scale = Float.valueOf(mTxtDcScale.getText().toString());
                    mCalBuf.dc_scale2 = Float.valueOf(mTxtDcScale2.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Calibration values must be numbers", Toast.LENGTH_LONG).show();
                        break;
                    }

                    // When checkValues fails, the buffer keeps the typed values but the probe is
                    // not written.
                    if (mCalBuf.checkValues()) {
                        mProbe.SetCalibration(mCalBuf);
                        Log.d("calibration values set", "true");
                        Toast.makeText(getApplicationContext(), "Calibration values written successfully", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Calibration values out of range - Scale must be between -2 and 2", Toast.LENGTH_LONG).show();
                        Log.d("calibration values set", "false");
                    }

                    break;

                case R.id.btnCalOk :
                    // hide keeps the dialog and its typed values for the next Calibration pick,
                    // where Read refills them from the probe.
                    mDlgCal.hide();
                    break;
            }
        }
    };

    /**
     * Built during construction on the main thread, so handleMessage runs on the UI thread even
     * though PollTask sends from the Timer thread. Bars scale the absolute reading against the
     * probe's user maximum; the text shows the value or an out-of-range marker.
     */
    final Handler UpdateGuiHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
// User Max
                mPrgDC.setProgress(calcProgress(mProbeData.dc, mPrgDC.getMax(), mProbe.getMaxUserDC()));
                mPrgAC.setProgress(calcProgress(mProbeData.ac, mPrgAC.getMax(), mProbe.getMaxUserAC()));

                mTxtDC.setText(  String.format("%s",  checkBounds(mProbeData.dc, mProbe.getMaxUserDC())) );
                mTxtAC.setText(  String.format("%s",  checkBounds(mProbeData.ac, mProbe.getMaxUserAC())) );

                mTxtTemp.setText(String.format("Temperature: %8.1f", mProbeData.t));

                // Min and Max are bounded by the DC user maximum, not the AC one.
                mTxtMin.setText(String.format("Min: %s", checkBounds(mProbeData.min, mProbe.getMaxUserDC())) );
                mTxtMax.setText(String.format("Max: %s", checkBounds(mProbeData.max, mProbe.getMaxUserDC())) );
                // Returning false lets the Handler go on to its own handleMessage, which does
                // nothing in a plain Handler.
                return false;
            }
    });

    /**
     * Registered in onCreate and unregistered in onDestroy, so it runs on the main thread only
     * while the activity exists.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // On a detach that carries a device, polling stops before the probe is closed,
                    // so no new PollTask starts against a closed probe; purge drops the cancelled
                    // task from the Timer's queue.
                    if(mTimer != null) {
                    	mTimer.cancel();
                    	mTimer.purge();
                    	mTimer = null;
                    }

                    mProbe.Close();
                    mTxtStatus.setText(R.string.notConnected);
                    mTxtStatus.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Probe Disconnected", Toast.LENGTH_LONG).show();
                }
            }
            else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing grant extra counts as denied; on denial the probe is closed and
                    // polling is not started.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                        	  UsbManager usbMan = (UsbManager) getSystemService(Context.USB_SERVICE);
                              Context cont = getApplicationContext();
                              // startTimer only starts polling if this connect leaves the probe
                              // connected.
                              mProbe.UsbConnect(device, cont, usbMan);

                              startTimer();
                        }
                    }
                    else {
                    	mProbe.Close();
                        Toast.makeText(getApplicationContext(), "Probe requires permission", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTxtAC             = (TextView)    findViewById(R.id.txtAC);
        mTxtDC             = (TextView)    findViewById(R.id.txtDC);
        mTxtTemp           = (TextView)    findViewById(R.id.txtTemp);
        mTxtMin            = (TextView)    findViewById(R.id.txtMin);
        mTxtMax            = (TextView)    findViewById(R.id.txtMax);
        mTxtStatus         = (TextView)    findViewById(R.id.txtStatus);

        mPrgDC            = (ProgressBar)  findViewById(R.id.prgDC);
        mPrgAC            = (ProgressBar)  findViewById(R.id.prgAC);

        mUsbFilter = new IntentFilter();
        mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbFilter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, mUsbFilter);

        mProbe = new Probe();

        SpannableString s = new SpannableString(getResources().getText(R.string.about_msg));
        Linkify.addLinks(s, Linkify.WEB_URLS);

					// One builder makes three dialogs. Each create() takes the settings made so
					// far, so the device-info dialog keeps the about dialog's title, icon and OK
					// button with an empty message that onOptionsItemSelected fills in later. The
					// zero dialog inherits the icon and empty message but replaces the title and
					// positive button.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("CPS Power Probe")
					       .setIcon(android.R.drawable.ic_dialog_info)
		                   .setMessage(s)
		                   .setCancelable(true)
		                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					 			   public void onClick(DialogInterface dialog, int id) {
					 				   dialog.cancel();
					 			   }
		                   });
					mDlgAbout = builder.create();

					/* Re-use builder for other dialogs */
					/*------ Device Dialog ------*/
					builder.setMessage("");
					mDlgDevInfo = builder.create();

					/*------ Zero Dialog ------*/
					builder.setTitle("Zero Probe");
					builder.setPositiveButton ("Zero", new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	    // The zero dialog can open without a probe, so the
					            	    // connection is checked here; Clear below runs without
					            	    // this check.
					            	    if(mProbe.GetConnStatus() == Probe.PROBE_STS_NOTCONNECTED) {
											Toast.makeText(getApplicationContext(), "Probe not connected", Toast.LENGTH_SHORT).show();
					            	    }
					            	    else {
					            	    	mProbe.SetZeros();
					            	    	Toast.makeText(getApplicationContext(), "Zeros Set", Toast.LENGTH_SHORT).show();
					            	    }
					            	    dialog.cancel();
					               }
					           });
					builder.setNeutralButton ("Clear",  new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
					            mProbe.ClearZeros();
			            	    dialog.cancel();
								Toast.makeText(getApplicationContext(), "Zeros Cleared", Toast.LENGTH_SHORT).show();
			               }
			           });
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	    dialog.cancel();
			               }
			           });
					mDlgZero = builder.create();

					/*------ Calibration Dialog ------*/
					mDlgCal = new Dialog(this);
					// Window features must be requested before setContentView.
					mDlgCal.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mDlgCal.setContentView(R.layout.cal_dialog_layout);
					mDlgCal.setCancelable(true);

					// All four buttons share Cal_OnClickListener, which tells them apart by view
					// id.
					mDlgCal.findViewById(R.id.btnCalRead).setOnClickListener(Cal_OnClickListener);
					mDlgCal.findViewById(R.id.btnCalWrite).setOnClickListener(Cal_OnClickListener);
					mDlgCal.findViewById(R.id.btnCalDefault).setOnClickListener(Cal_OnClickListener);
					mDlgCal.findViewById(R.id.btnCalOk).setOnClickListener(Cal_OnClickListener);
					mTxtAcOffset = (EditText)mDlgCal.findViewById(R.id.txtAcOffset);
					mTxtDcOffset = (EditText)mDlgCal.findViewById(R.id.txtDcOffset);
					mTxtAcScale = (EditText)mDlgCal.findViewById(R.id.txtAcScale);
					mTxtDcScale = (EditText)mDlgCal.findViewById(R.id.txtDcScale);
					mTxtAcScale2 = (EditText)mDlgCal.findViewById(R.id.txtAcScale2);
					mTxtDcScale2 = (EditText)mDlgCal.findViewById(R.id.txtDcScale2);
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    // Written with a decimal point in every locale, as Float.valueOf reads it back on Write.
    private void updateCalDisplay() {
    	mTxtAcOffset.setText(String.format(Locale.US, "%.6f", mCalBuf.ac_offset));
    	mTxtDcOffset.setText(String.format(Locale.US, "%.6f", mCalBuf.dc_offset));
    	mTxtAcScale.setText(String.format(Locale.US, "%.6f", mCalBuf.ac_scale));
    	mTxtDcScale.setText(String.format(Locale.US, "%.6f", mCalBuf.dc_scale));
    	mTxtAcScale2.setText(String.format(Locale.US, "%.6f", mCalBuf.ac_scale2));
    	mTxtDcScale2.setText(String.format(Locale.US, "%.6f", mCalBuf.dc_scale2));
    }

		@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// True marks the item handled; any other item returns the superclass result instead.
			boolean bRetVal = true;
			switch (item.getItemId()){
			case R.id.menu_zero:
				mDlgZero.show();
				break;

			case R.id.menu_filter:
				// isChecked still holds the old state here, so the filter flips and the check mark
				// is set to match.
				mFilter = !item.isChecked();
				item.setChecked(mFilter);
				break;

			case R.id.menu_cal:
				if(mProbe.GetConnStatus() == Probe.PROBE_STS_NOTCONNECTED) {
					Toast.makeText(getApplicationContext(), "No Probe Connected", Toast.LENGTH_LONG).show();
				}
				else {
					// performClick runs the Read case at once, loading the probe's calibration
					// into mCalBuf and the fields before the dialog appears.
					mDlgCal.findViewById(R.id.btnCalRead).performClick();
					mDlgCal.show();
				}
				break;

			case R.id.menu_dev_info:
				if(mProbe.GetConnStatus() == Probe.PROBE_STS_NOTCONNECTED) {
					mDlgDevInfo.setMessage("No probe connected");
				}
				else {
					// The text is rebuilt on every open from the probe's device-info and firmware
					// strings.
					mDlgDevInfo.setMessage("Model:Version\n" + mProbe.GetDeviceInfo() + "\n\n" + "Firmware:\n" + mProbe.GetFWVer());
				}
				mDlgDevInfo.show();
				break;

			case R.id.menu_about:
				mDlgAbout.show();
				// Looked up after show(), once the dialog has built its message view; the movement
				// method makes the links that Linkify added in onCreate clickable.
				TextView tv = (TextView) mDlgAbout.findViewById(android.R.id.message);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				break;

			default:
				bRetVal = super.onOptionsItemSelected(item);

			}
			return bRetVal;
		}


    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the activity is paused; onResume restarts it through startTimer if
        // the probe is still connected.
        if(mTimer != null) {
        	mTimer.cancel();
        	mTimer = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so the next onResume passes it to FindProbe, not the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (this) {
	        // This branch only searches for the probe and does not start polling; startTimer is
	        // reached from the permission broadcast, or from a later resume once the probe is
	        // connected.
	        if (mProbe.GetConnStatus() == Probe.PROBE_STS_NOTCONNECTED) {
	            if(!mProbe.FindProbe(getIntent(), getApplicationContext(), (UsbManager) getSystemService(Context.USB_SERVICE)) ) {
	                Toast.makeText(getApplicationContext(), "Probe not found", Toast.LENGTH_SHORT).show();
	            }
	        } else {
	            startTimer();
	        }
        }
    }

    private void startTimer() {
        if(mTimer == null && mProbe.GetConnStatus() == Probe.PROBE_STS_CONNECTED) {
            mTimer = new Timer();
            // The first poll runs 100 ms after start, then every 100 ms on the Timer's own thread.
            // The null check above keeps a second Timer from starting on repeated resumes or
            // permission results. Polling starts only while the probe is connected.
            mTimer.schedule(new PollTask(), 100, 100);
            mTxtStatus.setText(R.string.connected);
            mTxtStatus.setTextColor(Color.GREEN);
        }
    }

    /* ----------- Utility Functions ---------- */
    private int calcProgress(double val, int prgMax, int userMax)
    {
    	// Maps the magnitude of a reading onto the bar's range from 0 to prgMax, so negative
    	// readings fill the bar the same as positive ones. A userMax of 0 gives 0 instead of
    	// dividing by zero, and magnitudes above userMax clamp to full. Example: val -25, prgMax
    	// 100, userMax 50 gives (int)(100*25/50) = 50; val 80 gives 100.
    	double dVal;
    	dVal = Math.abs(val);
    	if(userMax == 0)
    		return 0;
    	if(dVal > userMax)
    		return prgMax;
    	return (int) (prgMax * dVal / userMax);
    }

    @SuppressLint("DefaultLocale")
	private String checkBounds(double val, int max)
    {
    	// The window runs from -max to max. Example with max 50: 62.3 gives ">MAX", -50 lies
    	// inside and gives "   -50.0" padded to eight characters, and -50.1 gives "<MIN". The
    	// format uses the default locale, so the decimal separator can be a comma.
    	int min = max * (-1);

    	if(val > max)
    		return ">MAX";
    	if(val < min)
    		return "<MIN";
    	return String.format("%8.1f", val);
    }

    /* ---------------- Lets Get Ready To Tiiimmmmmeerrr!! ---------------- */
    class PollTask extends TimerTask
    {

        @Override
        public void run() {
        	// Runs on the Timer thread. Any exception from GetValues skips this tick silently and
        	// leaves mProbeData as it was; the next tick tries again.
        	try {
        		mProbeData = mProbe.GetValues(mFilter ? 100.0 : 1.0);
        	}
            catch(Exception ex)
            {
            	return;
            }
            // The handler reads mProbeData itself, so it shows whatever sample is current when it
            // runs.
            if(mProbeData != null) {
                UpdateGuiHandler.sendEmptyMessage(0);
            }
        }
    }

}
