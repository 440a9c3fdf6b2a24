/*
 * Plays a USB MIDI keyboard for tests. attach() lists a device with one audio-class MIDI streaming
 * interface and one bulk IN endpoint, with permission already granted. The overridden openDevice
 * keeps the connection the driver opens, and send() writes one USB-MIDI packet into it for the
 * driver's queued read. attach must come before the driver opens, and send succeeds only while a
 * read is queued. Game prints each call and queues it for the test to poll.
 */
package com.alberix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * A USB MIDI keyboard on Robolectric's USB shadows. As the UsbManager shadow (in
 * @Config(shadows = …)) it keeps the connection that the driver opened, to send on it.
 */
@Implements(UsbManager.class)
public class VirtualMidiKeyboard extends ShadowUsbManager {
    /**
     * Both the endpoint's max packet size and the length of every transfer; the driver sizes its
     * read buffer from it.
     */
    private static final int PACKET_SIZE = 64;
    /**
     * Set on whatever thread opens the device and read by the test thread in send, hence volatile.
     */
    private static volatile UsbDeviceConnection connection;

    /**
     * addOrUpdateUsbDevice with true both lists the device and grants permission, which the
     * driver's open() checks before using it.
     */
    public static void attach(Context context) {
        // Must be bulk and IN, or the driver's bulkInEndpoint finds nothing and the interface is
        // skipped.
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        // Audio class with subclass 3 is the pair the driver's open() requires before it claims
        // the interface.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new Parcelable[]{in});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Virtual", "Keyboard",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, true, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        // Keeps the connection the shadow itself opened, so send can write into it.
        return connection = super.openDevice(device);
    }

    /** Sends one MIDI message on cable 0, in a zero-padded transfer, once a read is queued (2 s at most). */
    public static void send(int... message) throws InterruptedException {
        byte[] transfer = new byte[PACKET_SIZE];
        // Byte 0 is cable 0 with the status's high nibble as code index, e.g. 0x90 gives 0x09;
        // message bytes follow, and all-zero packets after them have code index 0, which the
        // driver ignores.
        transfer[0] = (byte) (message[0] >> 4);
        for (int i = 0; i < message.length; i++)
            transfer[i + 1] = (byte) message[i];
        // writeIncomingData throws IllegalStateException while no read is queued, so this retries
        // every 20 ms, 100 times, then returns with the message unsent.
        for (int tries = 0; tries < 100; tries++, Thread.sleep(20)) {
            try {
                shadowOf(connection).writeIncomingData(transfer);
                return;
            } catch (IllegalStateException notReading) {
                // No read is queued on the connection: not yet, or no more.
            }
        }
    }

    /** The game's side: prints and keeps each call. */
    public static class Game implements MidiCallback {
        /**
         * Filled on the driver's reader thread and polled by the test with a timeout, so it must
         * be a thread-safe queue.
         */
        public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        private void call(String format, Object... args) {
            // Locale.ROOT keeps a dot in "%.3f", so strings such as "0.504" match on any default
            // locale.
            String call = String.format(Locale.ROOT, format, args);
            System.out.println("MidiCallback." + call);
            calls.add(call);
        }

        @Override
        public void noteOff(int channel, int noteNumber, float velocity) {
            call("noteOff(%d, %d, %.3f)", channel, noteNumber, velocity);
        }

        @Override
        public void noteOn(int channel, int noteNumber, float velocity) {
            call("noteOn(%d, %d, %.3f)", channel, noteNumber, velocity);
        }

        @Override
        public void controlChange(int channel, int controller, float data) {
            call("controlChange(%d, %d, %.3f)", channel, controller, data);
        }

        @Override
        public void programChange(int channel, int program) {
            call("programChange(%d, %d)", channel, program);
        }
    }
}
