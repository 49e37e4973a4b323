/*
 * Stand-in for the USB power probe, a device that can't be had here. It answers each 64-byte
 * command that Probe sends from its own state, in the frame layouts that Probe reads. Its raw
 * readings, its status byte and its stored calibration are set by its caller.
 */
package com.example.cpspowerprobe;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SimulatedProbe {
    public static final int MODEL = 12;
    public static final byte VERSION = 0x01;
    public static final String FIRMWARE = "SIM-1.0";

    /**
     * The parameter tables for temperature, DC and AC voltage: type, dir, unit, bits, sign, then
     * max/zero/min binary, over/under binary and max/zero/min user. 0.1 degree and 0.1 mV a count.
     */
    private static final int[][] PARAMS = {
            {Probe.TEMPERATURE, 0, 0, 16, 1, 2000, 0, -2000, 0x7FFF, 0x8000, 200, 0, -200},
            {Probe.VOLTAGE, 0, 0, 24, 1, 300000, 0, -300000, 0x7FFFFF, 0x800000, 30, 0, -30},
            {Probe.VOLTAGE, 0, 0, 24, 0, 300000, 0, 0, 0xFFFFFF, 0xFFFFFE, 30, 0, 0},
    };
    public static final int DC_OVER = PARAMS[Probe.DC_PARAMS_INDEX][8];
    public static final int DC_UNDER = PARAMS[Probe.DC_PARAMS_INDEX][9];

    private int[] readings = {250, 100000, 50000, -20000, 150000};
    private byte status = 0x01;
    /** The EEPROM frame: a command byte, 15 little-endian floats and a checksum at EEPROM_SIZE. */
    private final byte[] eeprom = new byte[Probe.USB_BUFFER_SIZE];

    /** Raw readings in the order of the values reply: t, dc, ac, min, max. */
    public synchronized void setReadings(int t, int dc, int ac, int min, int max) {
        readings = new int[] {t, dc, ac, min, max};
    }

    public synchronized void setStatus(byte status) {
        this.status = status;
    }

    /** Stores floats in EEPROM order (dc_scale, dc_offset, ...) with the checksum that matches. */
    public synchronized void storeCalibration(float... values) {
        ByteBuffer frame = ByteBuffer.wrap(eeprom).order(ByteOrder.LITTLE_ENDIAN);
        frame.position(1);
        for (float value : values)
            frame.putFloat(value);
        byte sum = 0;
        for (int i = 1; i < Probe.EEPROM_SIZE; i++)
            sum += eeprom[i];
        eeprom[Probe.EEPROM_SIZE] = (byte) -sum;
    }

    public synchronized void breakChecksum() {
        eeprom[Probe.EEPROM_SIZE]++;
    }

    /** The stored float at EEPROM position index, 0 being dc_scale. */
    public synchronized float storedCalibration(int index) {
        return ByteBuffer.wrap(eeprom).order(ByteOrder.LITTLE_ENDIAN).getFloat(1 + 4 * index);
    }

    /** Answers one command frame; null where the probe sends no reply. */
    public synchronized byte[] answer(byte[] command) {
        ByteBuffer reply = ByteBuffer.allocate(Probe.USB_BUFFER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(command[0]);
        switch (command[0]) {
            case Probe.GET_PROPERTIES_CMD:
                reply.putInt(MODEL).put(Probe.VOLTAGE).put(VERSION).put((byte) PARAMS.length);
                break;
            case Probe.GET_PARAM_CMD:
                int[] param = PARAMS[command[1]];
                for (int i = 0; i < param.length; i++) {
                    if (i < 5)
                        reply.put((byte) param[i]);
                    else
                        reply.putInt(param[i]);
                }
                break;
            case Probe.GET_FIRMWARE_INFO_CMD:
                reply.put(FIRMWARE.getBytes(StandardCharsets.UTF_8));
                break;
            case Probe.GET_VALUES_CMD:
                for (int value : readings)
                    reply.putInt(value);
                break;
            case Probe.GET_STATUS_CMD:
                reply.put(status);
                break;
            case Probe.READ_EEPROM_CMD:
                reply.put(eeprom, 1, Probe.EEPROM_SIZE);
                break;
            case Probe.WRITE_EEPROM_CMD:
                System.arraycopy(command, 1, eeprom, 1, Probe.EEPROM_SIZE);
                return null;
            default:
                return null;
        }
        return reply.array();
    }

    /** The probe as the USB host sees it: interface 0 with a bulk IN and a bulk OUT endpoint. */
    public UsbDevice device() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "probe", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, Probe.USB_BUFFER_SIZE, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, Probe.USB_BUFFER_SIZE, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "probe", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 6467, 36865, 0, 0, 0, null, "Power probe",
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
