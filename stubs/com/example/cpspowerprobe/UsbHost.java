/*
 * Stand-in for the host's USB side under Robolectric, enabled in robolectric.properties. The stock
 * shadows pass data through pipes and block Probe.UsbRead, and have no requestPermission; these
 * hand each bulk transfer to the simulated probe plugged in, put its reply into the queued read
 * that requestWait returns, and send the permission answer through the app's PendingIntent as the
 * system does when the user answers its dialog.
 */
package com.example.cpspowerprobe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UsbHost {
    private static final Map<String, SimulatedProbe> probes = new HashMap<>();
    private static UsbDevice asked;
    private static PendingIntent answer;

    private static ShadowUsbManager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** Attaches the probe, without permission, as the system lists a newly plugged device. */
    public static UsbDevice plugIn(SimulatedProbe probe) {
        UsbDevice device = probe.device();
        probes.put(device.getDeviceName(), probe);
        manager().addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** Detaches the device and sends the broadcast the system sends then. */
    public static void unplug(UsbDevice device) {
        manager().removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the last permission request. */
    public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        manager().addOrUpdateUsbDevice(asked, granted);
        answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, asked)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Only records the device and PendingIntent in this stub, unlike Android, which shows
            // the user a dialog; nothing is answered until answerPermission is called.
            asked = device;
            answer = pi;
        }

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            ((Connection) Shadow.extract(connection)).probe = probes.get(device.getDeviceName());
            return connection;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private SimulatedProbe probe;
        // As on the host, a reply goes to the read queued on the connection, whichever thread
        // queued it, and requestWait returns it to whichever thread waits.
        private Request queued;
        private UsbRequest completed;

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Ignores the endpoint and timeout and always returns length, while Android returns
            // the bytes transferred or a negative value on failure; a reply is dropped unless a
            // read is already queued.
            byte[] reply = probe.answer(Arrays.copyOf(buffer, length));
            Request request = queued;
            if (reply != null && request != null) {
                request.buffer.clear();
                request.buffer.put(reply, 0, Math.min(reply.length, request.length));
                queued = null;
                completed = request.realRequest;
            }
            return length;
        }

        @Override
        @Implementation
        protected UsbRequest requestWait() {
            // Returns null at once when no read has completed, while Android's requestWait blocks
            // until one does.
            UsbRequest request = completed;
            completed = null;
            return request;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject private UsbRequest realRequest;
        private UsbDeviceConnection connection;
        private ByteBuffer buffer;
        private int length;

        @Override
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            return super.initialize(connection, endpoint);
        }

        @Override
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            this.length = length;
            ((Connection) Shadow.extract(connection)).queued = this;
            return true;
        }
    }
}
