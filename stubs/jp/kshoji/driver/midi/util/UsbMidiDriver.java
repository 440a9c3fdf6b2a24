// Stand-in for the USB MIDI driver library, which no registry here serves: reads USB-MIDI event
// packets from each permitted MIDI streaming device and decodes note, control and program changes.
package jp.kshoji.driver.midi.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public abstract class UsbMidiDriver {
    private static final int MIDI_STREAMING = 3; // audio subclass

    private final Context context;
    private final Map<MidiInputDevice, Thread> readers = new LinkedHashMap<>();
    private volatile boolean reading;

    public UsbMidiDriver(Context context) {
        this.context = context;
    }

    public abstract void onDeviceAttached(@NonNull UsbDevice usbDevice);
    public abstract void onDeviceDetached(@NonNull UsbDevice usbDevice);
    public abstract void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice);
    public abstract void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice);
    public abstract void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice);
    public abstract void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice);
    public abstract void onMidiNoteOff(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity);
    public abstract void onMidiNoteOn(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity);
    public abstract void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int pressure);
    public abstract void onMidiControlChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value);
    public abstract void onMidiProgramChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int program);
    public abstract void onMidiChannelAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int pressure);
    public abstract void onMidiPitchWheel(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int amount);
    public abstract void onMidiSystemExclusive(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] systemExclusive);
    public abstract void onMidiSystemCommonMessage(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] bytes);
    public abstract void onMidiSingleByte(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1);
    public abstract void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice midiInputDevice, int cable, int timing);
    public abstract void onMidiSongSelect(@NonNull MidiInputDevice midiInputDevice, int cable, int song);
    public abstract void onMidiSongPositionPointer(@NonNull MidiInputDevice midiInputDevice, int cable, int position);
    public abstract void onMidiTuneRequest(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiTimingClock(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiStart(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiContinue(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiStop(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiActiveSensing(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiReset(@NonNull MidiInputDevice midiInputDevice, int cable);
    public abstract void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3);
    public abstract void onMidiCableEvents(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3);

    public void open() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        reading = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; usbManager.hasPermission(device) && i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint endpoint = bulkInEndpoint(usbInterface);
                UsbDeviceConnection connection;
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != MIDI_STREAMING
                        || endpoint == null || (connection = usbManager.openDevice(device)) == null || !connection.claimInterface(usbInterface, true))
                    continue;
                MidiInputDevice input = new MidiInputDevice(device, connection, usbInterface, endpoint);
                onDeviceAttached(device);
                onMidiInputDeviceAttached(input);
                Thread reader = new Thread(() -> read(input), "UsbMidiDriver " + device.getDeviceName());
                readers.put(input, reader);
                reader.start();
                break;
            }
        }
    }

    /** Stops reading and waits for the readers, so that no callback comes after it returns. */
    public void close() {
        reading = false;
        for (Thread reader : readers.values()) {
            reader.interrupt();
            try {
                if (reader != Thread.currentThread())
                    reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (MidiInputDevice input : readers.keySet()) {
            input.connection.releaseInterface(input.usbInterface);
            input.connection.close();
            onMidiInputDeviceDetached(input);
            onDeviceDetached(input.usbDevice);
        }
        readers.clear();
    }

    private static UsbEndpoint bulkInEndpoint(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                return endpoint;
        }
        return null;
    }

    private void read(MidiInputDevice input) {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(input.connection, input.inputEndpoint))
            return;
        ByteBuffer buffer = ByteBuffer.allocate(input.inputEndpoint.getMaxPacketSize());
        try {
            while (reading) {
                buffer.clear();
                if (!request.queue(buffer, buffer.capacity()) || input.connection.requestWait() != request)
                    break;
                byte[] data = buffer.array();
                for (int i = 0; i + 3 < buffer.position() && reading; i += 4)
                    dispatch(input, data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0x7f, data[i + 3] & 0x7f);
            }
        } finally {
            request.close();
        }
    }

    /** One USB-MIDI event packet: cable and code index number, then the MIDI message. */
    private void dispatch(MidiInputDevice input, int header, int status, int byte1, int byte2) {
        int cable = header >> 4;
        int channel = status & 0x0f;
        switch (header & 0x0f) {
            case 0x8: onMidiNoteOff(input, cable, channel, byte1, byte2); break;
            case 0x9: onMidiNoteOn(input, cable, channel, byte1, byte2); break;
            case 0xb: onMidiControlChange(input, cable, channel, byte1, byte2); break;
            case 0xc: onMidiProgramChange(input, cable, channel, byte1); break;
            // Other code index numbers, such as pitch bend (e), channel pressure (d) or system
            // exclusive, are dropped in this stub, while the library's driver calls
            // onMidiPitchWheel, onMidiChannelAftertouch, onMidiSystemExclusive and the other
            // callbacks for them.
            default: break;
        }
    }
}
