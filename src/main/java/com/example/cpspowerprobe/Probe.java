/*
 * Drives a USB measurement probe over a pair of bulk endpoints. FindProbe asks for access to the
 * first device with a fixed vendor and product ID pair. UsbConnect then claims interface 0, loads
 * the calibration block (resetting it if needed), and reads the device properties, the per-channel
 * scaling parameters and the firmware string. Each exchange sends a 64-byte command frame and
 * waits for a 64-byte reply through UsbRead. Readings pass from getProbeData, which converts raw
 * integers with the parameter table, through smoothing in filterVals, calibration in CorrectValues
 * and zero subtraction in zeroValues, and the data objects are refilled rather than reallocated.
 */
package com.example.cpspowerprobe;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class Probe
{
    /**
     * Action string of the permission broadcast built in FindProbe; a receiver must match this
     * exact string to get the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbDevice mProbe = null;
    private UsbDeviceConnection mConnection = null;
    private UsbEndpoint mEpWrite = null;
    private UsbEndpoint mEpRead = null;
    private UsbInterface mInterface = null;
    private CPS_device_properties mDeviceProperties = null;
    /**
     * Scaling parameters indexed by T_PARAMS_INDEX, DC_PARAMS_INDEX and AC_PARAMS_INDEX; the
     * entries stay null until getParams runs during UsbConnect.
     */
    private CPS_param_value[] mParamValues = null;
    private CPS_calibration_buffer mCalBuf = null;
    private CPS_probe_data mProbeData = null;
    /**
     * Calibrated output returned by GetValues; the same object is refilled on every call, so a
     * caller holding it sees later readings.
     */
    private CPS_probe_data mCorrData = null;
    /**
     * Offsets captured by SetZeros; null means readings are not zeroed.
     */
    private CPS_probe_data mZeroData = null;
    /**
     * Last smoothed values, starting at zero, so the first filtered reading moves only part of the
     * way from zero toward the raw value.
     */
    private CPS_probe_data mFilterPrev = null;
    private String mFWVer;

    /**
     * Set to INPROGRESS by FindProbe and to CONNECTED at the end of UsbConnect; Close puts it back
     * to NOTCONNECTED.
     */
    private int mStatus = PROBE_STS_NOTCONNECTED;

    public static final int DC_PARAMS_INDEX = 1;
    public static final int AC_PARAMS_INDEX = 2;
    public static final int T_PARAMS_INDEX = 0;
    /**
     * Number of parameter entries fetched, and the cap applied to the nparams the device reports.
     */
    public static final int MAXPARAMS = 3;
    public static final int NVALS = 5;
    /**
     * Bytes 1 through 61 of a calibration frame, meaning 60 data bytes plus the checksum;
     * ReadCalibration sums all 61 and WriteCalibration sums the first 60.
     */
    public static final int EEPROM_SIZE = 61;
    /**
     * Size of every command and reply frame; a transfer counts as successful only when exactly
     * this many bytes move.
     */
    public static final int USB_BUFFER_SIZE = 64;
    private static final int INT_FIELD_SIZE = 4;
    /**
     * Added to a channel's user limit to mark over-range readings; 10e9 is 1e10, so with max_user
     * 100 an over-range reading becomes 10000000100.
     */
    public static final double MAXVALIND = 10e9;
    public static final double MINVALIND = -10e9;

    public static final int PROBE_STS_NOTCONNECTED = 0;
    public static final int PROBE_STS_INPROGRESS = 1;
    public static final int PROBE_STS_CONNECTED = 2;

    /**
     * Parameter type codes; bintouser returns 0.0 for any channel whose type is NONE.
     */
    public static final byte TEMPERATURE = 0x03;
    public static final byte CURRENT = 0x02;
    public static final byte VOLTAGE = 0x01;
    public static final byte NONE = 0x00;

    /**
     * Command bytes placed at offset 0 of each outgoing frame.
     */
    public static final byte IDENT_DEVICE_CMD = (byte) 0x80;
    public static final byte GET_STATUS_CMD = (byte) 0x81;
    public static final byte GET_VALUES_CMD = (byte) 0x82;
    public static final byte GET_PROPERTIES_CMD = 0x20;
    public static final byte GET_PARAM_CMD = 0x21;
    public static final byte GET_FIRMWARE_INFO_CMD = 0x22;
    public static final byte READ_EEPROM_CMD = (byte) 0x83;
    public static final byte WRITE_EEPROM_CMD = (byte) 0x84;

    /**
     * Allocates the data holders but not the parameter entries, so conversions and getMaxUserDC/AC
     * need UsbConnect first.
     */
    public Probe()
    {
        mProbeData = new CPS_probe_data();
        mCorrData = new CPS_probe_data();
        mFilterPrev = new CPS_probe_data();
        mParamValues = new CPS_param_value[MAXPARAMS];
    }

    /**
     * Releases the interface and closes the connection only when fully connected; in every case it
     * clears the handles and returns to NOTCONNECTED, so FindProbe can start over.
     */
    public void Close()
    {
        if (mStatus == PROBE_STS_CONNECTED)
        {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mInterface = null;
        mEpRead = mEpWrite = null;
        mProbe = null;
        mStatus = PROBE_STS_NOTCONNECTED;
    }

    public int GetConnStatus()
    {
        return mStatus;
    }
    /**
     * Reads the DC channel's upper user limit from the table UsbConnect fills.
     */
    public int getMaxUserDC()
    {
        return mParamValues[DC_PARAMS_INDEX].max_user;
    }
    public int getMaxUserAC()
    {
        return mParamValues[AC_PARAMS_INDEX].max_user;
    }

    /**
     * Asks for access to the first attached device with the matching vendor and product IDs and
     * returns true once the request is made; the answer arrives later as a broadcast, and
     * UsbConnect checks permission again on its own.
     */
    public boolean FindProbe(Intent intent, Context context, UsbManager manager)
    {
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values()
                .iterator();
        while (deviceIterator.hasNext())
        {
            UsbDevice device = deviceIterator.next();

            if ((device.getVendorId() == 6467) && (device.getProductId() == 36865))
            {
                mStatus = PROBE_STS_INPROGRESS;
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same action
                // before this one is created.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                        ACTION_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);
                manager.requestPermission(device, permissionIntent);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns false, leaving mStatus unchanged, when permission is missing, a handle is null or
     * claiming fails. Endpoint 0 is taken for replies and endpoint 1 for commands, chosen by
     * position only.
     */
    public boolean UsbConnect(UsbDevice device, Context context, UsbManager manager)
    {

        boolean result = false;
        mProbe = device;
        if(manager.hasPermission(mProbe))
        {
            mInterface = mProbe.getInterface(0);

            if (mInterface != null)
            {
                mEpRead = mInterface.getEndpoint(0);
                if (mEpRead != null)
                {
                    mEpWrite = mInterface.getEndpoint(1);
                    if (mEpWrite != null)
                    {
                        mConnection = manager.openDevice(mProbe);
                        if (mConnection != null)
                        {
                            try
                            {
                                // Passing true detaches any kernel driver bound to the interface
                                // so it can be claimed here.
                                mConnection.claimInterface(mInterface, true);
                            } catch (Exception e)
                            {
                                Toast.makeText(context, "Probe Exception",
                                        Toast.LENGTH_SHORT).show();
                                return result;
                            }

                            // A failed read yields null, and the buffer is then built as all
                            // zeros, which passes checkValues and is kept without a write.
                            mCalBuf = new CPS_calibration_buffer(ReadCalibration());
                            // Out-of-range scales are replaced by zeros and written back, so the
                            // device stores the defaults as well.
                            if (!mCalBuf.checkValues())
                            {
                                Toast.makeText(context, "Invalid calibration values",
                                        Toast.LENGTH_SHORT).show();
                                mCalBuf.setDefault();
                                if (WriteCalibration())
                                    Toast.makeText(context, "Defaults applied",
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Must come after claiming and before any reading: getParams fills the
                            // table that bintouser scales with.
                            getProperties();
                            getParams();
                            getFirmware();


                            mStatus = PROBE_STS_CONNECTED;
                            result = true;
                        }
                    }
                }
            }

        }
            return result;

    }

    /**
     * Returns a copy, so edits by the caller change nothing until they are passed to
     * SetCalibration.
     */
    public CPS_calibration_buffer GetCalibration()
    {
        return new CPS_calibration_buffer(mCalBuf);
    }

    /**
     * Copies only the offsets, linear scales and square-term scales, so the temperature terms keep
     * their values; the full buffer is then written to the device.
     */
    public void SetCalibration(CPS_calibration_buffer calibration_buffer)
    {
        mCalBuf.ac_offset = calibration_buffer.ac_offset;
        mCalBuf.ac_scale = calibration_buffer.ac_scale;
        mCalBuf.dc_offset = calibration_buffer.dc_offset;
        mCalBuf.dc_scale = calibration_buffer.dc_scale;
        mCalBuf.ac_scale2 = calibration_buffer.ac_scale2;
        mCalBuf.dc_scale2 = calibration_buffer.dc_scale2;
        WriteCalibration();
    }

    /**
     * Returns unfiltered, uncalibrated values in the shared mProbeData object, which the next
     * reading overwrites.
     */
    public CPS_probe_data GetRawValues()
    {
        getProbeData();
        return mProbeData;
    }
    /**
     * Order matters: smoothing works on raw values, calibration works on the smoothed ones, and
     * the zero offsets, taken from calibrated values, are subtracted last. timebase is the
     * smoothing divisor used by filterVals.
     */
    public CPS_probe_data GetValues(double timebase)
    {
        getProbeData();
        filterVals(timebase);
        CorrectValues();
        if (mZeroData != null)
            zeroValues();
        return mCorrData;
    }
    /**
     * Takes the byte at offset 1 of the status reply, sign-extended to int.
     */
    public int GetStatus()
    {
        ByteBuffer status = UsbRead(GET_STATUS_CMD);
        return status.get(1);   // status byte
    }
    public String GetFWVer()
    {
        return mFWVer;
    }
    @SuppressLint("DefaultLocale")
    public String GetDeviceInfo()
    {
        // Model as zero-padded decimal and version as hex; model 12 and version 0x1A give
        // 0012:001a, and a byte version is formatted as unsigned.
        return String.format("%04d:%04x", mDeviceProperties.model, mDeviceProperties.version);
    }
    /**
     * Captures the calibrated but unsmoothed current reading as the offset to subtract; the
     * smoothing state is not touched.
     */
    public void SetZeros()
    {
        getProbeData();
        CorrectValues();
        mZeroData = new CPS_probe_data(mCorrData);
        mZeroData.t = 0.0;
    }
    public void ClearZeros()
    {
        mZeroData = null;
    }





    /**
     * First-order smoothing: each value moves 1/timeb of the way from the previous smoothed value
     * toward the new raw one, overwriting mProbeData in place. For example, with previous dc 0,
     * raw 8 and timeb 4 the result is 2, and raw 8 again gives 3.5. A timeb of 1 passes readings
     * through unchanged.
     */
    private void filterVals(double timeb)
    {
        double delta = (mProbeData.dc - mFilterPrev.dc) / timeb;
        mProbeData.dc = mFilterPrev.dc + delta;
        mFilterPrev.dc = mProbeData.dc;

        delta = (mProbeData.ac - mFilterPrev.ac) / timeb;
        mProbeData.ac = mFilterPrev.ac + delta;
        mFilterPrev.ac = mProbeData.ac;

        delta = (mProbeData.min - mFilterPrev.min) / timeb;
        mProbeData.min = mFilterPrev.min + delta;
        mFilterPrev.min = mProbeData.min;

        delta = (mProbeData.max - mFilterPrev.max) / timeb;
        mProbeData.max = mFilterPrev.max + delta;
        mFilterPrev.max = mProbeData.max;

        delta = (mProbeData.t - mFilterPrev.t) / timeb;
        mProbeData.t = mFilterPrev.t + delta;
        mFilterPrev.t = mProbeData.t;


    }
    /**
     * Subtracts the captured offsets from the calibrated dc, ac, min and max; t is left as
     * measured.
     */
    private void zeroValues()
    {
        mCorrData.dc -= mZeroData.dc;
        mCorrData.ac -= mZeroData.ac;
        mCorrData.min -= mZeroData.min;
        mCorrData.max -= mZeroData.max;
    }

    private void getFirmware() {
        ByteBuffer data = UsbRead(GET_FIRMWARE_INFO_CMD);
        // The reply is decoded as UTF-8; the version text starts after the first byte and runs to
        // the first NUL character.
        mFWVer = new String(data.array(),Charset.forName("UTF-8"));
        mFWVer = mFWVer.substring(1,mFWVer.indexOf(0));
    }

    /**
     * After the first byte the reply holds five little-endian 32-bit integers at offsets 1, 5, 9,
     * 13 and 17, for t, dc, ac, min and max. min and max are scaled with the DC parameters.
     */
    private void getProbeData() {
        ByteBuffer data = UsbRead(GET_VALUES_CMD);
        // Position is reset so parsing starts at offset 0 wherever the request left it; the byte
        // order is set because ByteBuffer defaults to big-endian.
        data.position(0);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.get(); // first byte
        int value = data.getInt();
        mProbeData.t = bintouser(value, T_PARAMS_INDEX);

        value = data.getInt();
        mProbeData.dc = bintouser(value, DC_PARAMS_INDEX);

        value = data.getInt();
        mProbeData.ac = bintouser(value, AC_PARAMS_INDEX);

        value = data.getInt();
        mProbeData.min = bintouser(value, DC_PARAMS_INDEX);

        value = data.getInt();
        mProbeData.max = bintouser(value, DC_PARAMS_INDEX);

    }

    /**
     * Clamps the reported parameter count to MAXPARAMS (3).
     */
    private void getProperties()
    {
        ByteBuffer data = UsbRead(GET_PROPERTIES_CMD);
        mDeviceProperties = new CPS_device_properties(data);
        if(mDeviceProperties.nparams > MAXPARAMS)
            mDeviceProperties.nparams = MAXPARAMS;
    }


    /**
     * Fetches all MAXPARAMS entries regardless of nparams, sending each entry's index in the
     * second byte of the command frame.
     */
    private void getParams()
    {
        ByteBuffer data;
        for(byte i = 0; i< MAXPARAMS; i++)
        {
            data = UsbRead(GET_PARAM_CMD,i);
            mParamValues[i] = new CPS_param_value(data);
        }

    }

    /**
     * Tries up to five times; each attempt sends the read command twice and checks only the second
     * reply. A reply is accepted when bytes 1 through 61 sum to 0 modulo 256, matching the
     * checksum WriteCalibration appends; after five failures it returns null.
     */
    private ByteBuffer ReadCalibration()
    {
        ByteBuffer data;
        byte sum;
        for (int a=0;a<5;a++)
        {
            Log.d("read calib", "att"+a);
            UsbRead(READ_EEPROM_CMD);
            data = UsbRead(READ_EEPROM_CMD);
            if(data!=null)
            {
                sum = 0;
                for (int i = 1; i < EEPROM_SIZE+1; i++)
                    sum += data.get(i);
                if(sum==0)
                    return data;
            }
        }

        Log.d("read calib", "failed!");
        return null;
    }

    /**
     * Frame layout: command byte, then 15 little-endian floats (60 bytes), ending at index 60,
     * then the checksum at index 61. That is 62 of the 64 bytes. Returns true only if the whole
     * frame was transferred.
     */
    private boolean WriteCalibration()
    {
        ByteBuffer data = ByteBuffer.allocate(USB_BUFFER_SIZE);
        data.order(ByteOrder.LITTLE_ENDIAN);

        data.put(WRITE_EEPROM_CMD);
        data.putFloat(mCalBuf.dc_scale);
        data.putFloat(mCalBuf.dc_offset);
        data.putFloat(mCalBuf.dc_scale_t);
        data.putFloat(mCalBuf.dc_offset_t);
        data.putFloat(mCalBuf.ac_scale);
        data.putFloat(mCalBuf.ac_offset);
        data.putFloat(mCalBuf.ac_scale_t);
        data.putFloat(mCalBuf.ac_offset_t);
        data.putFloat(mCalBuf.dc_scale2);
        data.putFloat(mCalBuf.ac_scale2);
        data.putFloat(0.0f);
        data.putFloat(0.0f);
        data.putFloat(0.0f);
        data.putFloat(0.0f);
        data.putFloat(0.0f);
        int sum = 0;
        for (int i = 1; i < EEPROM_SIZE; i++)
            sum += data.get(i);
        // Negating the sum makes data bytes plus checksum add to a multiple of 256; a sum of 300
        // gives a checksum byte of -44 (0xD4), and 300 + 212 = 512.
        byte csum = (byte)(-sum);
        data.put(csum);
        // Sends all 64 bytes, including the zero padding after the checksum.
        return UsbWrite(data);
    }

    /**
     * Keeps the low bits bits of value and sign-extends them when signvalued is nonzero. For
     * example, value 0xFFF with bits 12 gives -1 signed and 4095 unsigned. With bits 32 or 0 the
     * shift count is 0 modulo 32, so value comes back unchanged.
     */
    private int bintoint(int value, int bits, int signvalued)
    {
        int result = value << (32-bits);
        if (signvalued!=0)
            result = result >> (32-bits);
        else
            result = result >>> (32-bits);
        return result;
    }

    /**
     * Maps a raw reading linearly so that min_binary..max_binary lands on min_user..max_user. With
     * binary 0..1000 and user 0..100 the ratio is 0.1 and the offset 0, so raw 500 becomes 50.0.
     * Exact over_binary or under_binary codes, and results whose integer part is outside the user
     * range, become MAXVALIND or MINVALIND plus the limit. The range check truncates, so 100.7
     * with max_user 100 is kept.
     */
    private double bintouser(int value, int index)
    {
        double result = 0.0;

        if (mParamValues[index].type == NONE)
        {
            result = 0.0;
        }
        else if (value == mParamValues[index].over_binary)
        {
            result = MAXVALIND + mParamValues[index].max_user;
        }
        else if (value == mParamValues[index].under_binary)
        {
            result = MINVALIND + mParamValues[index].min_user;
        }
        else
        {
            int tmpValue = bintoint(value, mParamValues[index].bits, mParamValues[index].sigval);

            // The numerator is cast to double so the division does not produce an integer
            // quotient.
            double tmpRatio = (double) (mParamValues[index].max_user - mParamValues[index].min_user)
                    / (mParamValues[index].max_binary - mParamValues[index].min_binary);
            double tmpOffset = mParamValues[index].max_user -
                    mParamValues[index].max_binary * tmpRatio;

            result = tmpValue * tmpRatio + tmpOffset;
            int test = (int) result;
            if (test < mParamValues[index].min_user)
                result = MINVALIND + mParamValues[index].min_user;
            else if (test > mParamValues[index].max_user)
                result = MAXVALIND + mParamValues[index].max_user;
        }

        return result;
    }
    /**
     * Applies v*(1+scale) plus or minus v*v*scale2, plus offset. Example: v 10, scale 0.01, scale2
     * 0.001, offset 0.5 gives 10.7. The sign of the square term follows the sign of the reading
     * being corrected. Min and max use only the linear DC terms; t is passed through.
     */
    private void CorrectValues()
    {
        if(mProbeData.dc>0.0)
            mCorrData.dc = mProbeData.dc*(1.0f+mCalBuf.dc_scale) +
                    mProbeData.dc*mProbeData.dc*mCalBuf.dc_scale2 +
                    mCalBuf.dc_offset;
        else
            mCorrData.dc = mProbeData.dc*(1.0f+mCalBuf.dc_scale) -
                    mProbeData.dc*mProbeData.dc*mCalBuf.dc_scale2 +
                    mCalBuf.dc_offset;
        if(mProbeData.ac>0.0)
            mCorrData.ac = mProbeData.ac*(1.0f+mCalBuf.ac_scale) +
                    mProbeData.ac*mProbeData.ac*mCalBuf.ac_scale2 +
                    mCalBuf.ac_offset;
        else
            mCorrData.ac = mProbeData.ac*(1.0f+mCalBuf.ac_scale) -
                    mProbeData.ac*mProbeData.ac*mCalBuf.ac_scale2 +
                    mCalBuf.ac_offset;
        mCorrData.min = mProbeData.min*(1.0f+mCalBuf.dc_scale) +
                mCalBuf.dc_offset;
        mCorrData.max = mProbeData.max*(1.0f+mCalBuf.dc_scale) +
                mCalBuf.dc_offset;
        mCorrData.t = mProbeData.t;

    }

    /**
     * Sends a 64-byte frame with the command at offset 0, an index at offset 1 and zeros
     * elsewhere. Timeout 0 waits without limit, and success means all 64 bytes went out.
     */
    private boolean UsbCmd(byte usbCmd,byte idx)
    {
        byte data[] = new byte[USB_BUFFER_SIZE];
        data[0] = usbCmd;
        data[1] = idx;
        int res = mConnection.bulkTransfer(mEpWrite, data, data.length, 0);
        return (res == USB_BUFFER_SIZE);

    }

    /**
     * Sends the whole backing array up to its capacity, ignoring the buffer's position.
     */
    private boolean UsbWrite(ByteBuffer data)
    {
        int res = mConnection.bulkTransfer(mEpWrite, data.array(), data.capacity(), 0);
        return (res == USB_BUFFER_SIZE);
    }

    /**
     * The read is queued before the command is sent, so the reply always has a pending request to
     * land in. Synchronized so the poll thread and the main thread never have reads queued at once
     * on the connection, where requestWait could complete the other thread's request. Returns null
     * if requestWait completes a different request or the command is not sent.
     */
    private synchronized ByteBuffer UsbRead(byte usbCmd,byte idx)
    {
        ByteBuffer outputBuf = ByteBuffer.allocate(USB_BUFFER_SIZE);
        UsbRequest usbReq = new UsbRequest();
        UsbRequest retUsbReq;
        usbReq.initialize(mConnection, mEpRead);

        // Clear the existing output buffer
        outputBuf.clear();
        // use the output buffer in this USB request
        usbReq.queue(outputBuf, USB_BUFFER_SIZE);

        // Send the command to the probe; without it no reply comes to wait for
        if (!UsbCmd(usbCmd,idx))
        {
            usbReq.close();
            return null;
        }
        // Block until there is a USB request fulfilled
        retUsbReq = mConnection.requestWait();
        usbReq.close();
        if (retUsbReq == usbReq)
            return outputBuf;
        else
        {
            Log.d("usbread", "request wait fail");
            return null;
        }
    }
    /**
     * Form for commands that need no index; it sends 0 in the index byte.
     */
    private ByteBuffer UsbRead(byte usbCmd)
    {
        return UsbRead(usbCmd,(byte)0);
    }

    /**
     * Per-channel scaling record from a GET_PARAM_CMD reply: five single bytes at offsets 1 to 5,
     * then eight little-endian ints from offset 6 to 37. bits and sigval steer bintoint, and the
     * binary and user limits feed bintouser.
     */
    public class CPS_param_value
    {
        public byte type;
        public byte dir;
        public byte unit;
        public byte bits;
        public byte sigval;
        public int max_binary;
        public int zero_binary;
        public int min_binary;
        public int over_binary;
        public int under_binary;
        public int max_user;
        public int zero_user;
        public int min_user;
        public CPS_param_value(ByteBuffer data)
        {
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.position(1);
            type = data.get();
            dir = data.get();
            unit = data.get();
            bits = data.get();
            sigval = data.get();
            max_binary = data.getInt();
            zero_binary = data.getInt();
            min_binary = data.getInt();
            over_binary = data.getInt();
            under_binary = data.getInt();
            max_user = data.getInt();
            zero_user = data.getInt();
            min_user = data.getInt();
        }
    }

    /**
     * Holder for one reading; the copy constructor is used to snapshot the zero offsets.
     */
    public class CPS_probe_data
    {
        public double dc;
        public double ac;
        public double min;
        public double max;
        public double t;

        public CPS_probe_data(CPS_probe_data probe_data)
        {
            t = probe_data.t;
            dc = probe_data.dc;
            ac = probe_data.ac;
            min = probe_data.min;
            max = probe_data.max;
        }
        public CPS_probe_data()
        {
        }
    }

    public class CPS_device_properties
    {
        public int model;
        public byte type;
        public byte version;
        public byte nparams;


        /**
         * Parses a GET_PROPERTIES_CMD reply: a little-endian int model at offset 1, then the type,
         * version and nparams bytes at offsets 5, 6 and 7.
         */
        public CPS_device_properties(ByteBuffer data)
        {
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.position(1);
            model = data.getInt();
            type = data.get();
            version = data.get();
            nparams = data.get();
        }
    }

    /**
     * Calibration coefficients kept on the device. Ten floats are read from and written to the
     * frame, and the remaining five frame slots are written as zeros; the copy constructor carries
     * all fifteen fields.
     */
    public class CPS_calibration_buffer
    {
        public float dc_scale;
        public float ac_scale;
        public float dc_offset;
        public float dc_scale_t;
        public float dc_offset_t;
        public float ac_scale_t;
        public float ac_offset_t;
        public float dc_scale2;
        public float ac_scale2;
        public float dc_scale3;         // not used
        public float ac_scale3;         // not used
        public float reserved1;
        public float reserved2;
        public float reserved3;
        public float ac_offset;

        /**
         * Reads the ten floats from offset 1 in the same order WriteCalibration writes them; a
         * null buffer from a failed read leaves every coefficient at zero.
         */
        public CPS_calibration_buffer(ByteBuffer data)
        {
            if(data==null)
            {
                dc_scale=ac_scale=dc_offset=dc_scale_t=dc_offset_t=ac_scale_t=ac_offset_t=0.0f;
                dc_scale2=ac_scale2=dc_scale3=ac_scale3=reserved1=reserved2=reserved3=0.0f;

            }
            else {
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.position(1);
                dc_scale = data.getFloat();
                dc_offset = data.getFloat();
                dc_scale_t = data.getFloat();
                dc_offset_t = data.getFloat();
                ac_scale = data.getFloat();
                ac_offset = data.getFloat();
                ac_scale_t = data.getFloat();
                ac_offset_t = data.getFloat();
                dc_scale2 = data.getFloat();
                ac_scale2 = data.getFloat();
            }

        }
        public CPS_calibration_buffer(CPS_calibration_buffer calibration_buffer)
        {
            dc_scale = calibration_buffer.dc_scale;
            ac_scale = calibration_buffer.ac_scale;
            dc_offset = calibration_buffer.dc_offset;
            dc_scale_t = calibration_buffer.dc_scale_t;
            dc_offset_t = calibration_buffer.dc_offset_t;
            ac_scale_t = calibration_buffer.ac_scale_t;
            ac_offset_t = calibration_buffer.ac_offset_t;
            dc_scale2 = calibration_buffer.dc_scale2;
            ac_scale2 = calibration_buffer.ac_scale2;
            dc_scale3 = calibration_buffer.dc_scale3;
            ac_scale3 = calibration_buffer.ac_scale3;
            reserved1 = calibration_buffer.reserved1;
            reserved2 = calibration_buffer.reserved2;
            reserved3 = calibration_buffer.reserved3;
            ac_offset = calibration_buffer.ac_offset;
        }
        /**
         * Only the two linear scales are checked, and each must lie within -2.0 to 2.0 inclusive.
         */
        public boolean checkValues()
        {
            return !((dc_scale<-2.0)||
                    (dc_scale>2.0)||
                    (ac_scale<-2.0)||
                    (ac_scale>2.0));
        }
        /**
         * Zeroes every coefficient except reserved1 to reserved3, which keep their values.
         */
        public void setDefault()
        {
            dc_scale  =0.0f;
            ac_scale  =0.0f;
            dc_offset =0.0f;
            dc_scale_t =0.0f;
            dc_offset_t=0.0f;
            ac_scale_t =0.0f;
            ac_offset_t=0.0f;
            dc_scale2 =0.0f;
            ac_scale2 =0.0f;
            dc_scale3 =0.0f;
            ac_scale3 =0.0f;
            ac_offset =0.0f;
        }
    }
}
