// Stand-in for the USB MIDI driver library's input device, which no registry here serves: the
// device opened, its claimed MIDI streaming interface and the bulk IN endpoint read.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class MidiInputDevice {
    public final UsbDevice usbDevice;
    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    public final UsbEndpoint inputEndpoint;

    public MidiInputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint inputEndpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inputEndpoint = inputEndpoint;
    }
}
