/*
 * Listens to USB MIDI devices through the kshoji UsbMidiDriver, bound to Unity's current activity,
 * and forwards four kinds of channel message to a MidiCallback: note off, note on, control change
 * and program change. Note velocity and controller value are turned from 0–127 integers into
 * floats by dividing by 127, while the channel, note, controller and program numbers pass through
 * unchanged. Every other MIDI message and every device attach or detach event lands in an empty
 * override and is dropped. start() closes any earlier driver before opening a new one with the new
 * callback, and stop() closes the current driver.
 */
package com.alberix.android;

import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

public class UsbMidi {
    /**
     * Stays null until the first start(), so stop() needs start() to have run first.
     */
    private UsbMidiDriver usbMidiDriver;

    public void start(final MidiCallback callback) {
        Log.i("UsbMidi", "start callback " + callback);
        // Closing the old driver first leaves only one driver delivering events, and only to the
        // latest callback.
        if (usbMidiDriver != null)
            usbMidiDriver.close();
        // The anonymous subclass is the event sink. Each override receives one message type, and
        // an empty body discards that message.
        usbMidiDriver = new UsbMidiDriver(UnityPlayer.currentActivity) {
            @Override
            public void onDeviceAttached(@NonNull UsbDevice usbDevice) {

            }

            @Override
            public void onDeviceDetached(@NonNull UsbDevice usbDevice) {

            }

            @Override
            public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {

            }

            @Override
            public void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice) {

            }

            @Override
            public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice) {

            }

            @Override
            public void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice) {

            }

            // The device and cable arguments are dropped, so the same channel on different devices
            // or cables reaches the callback the same way. Velocity 127 becomes 1.0, 64 about
            // 0.504, and 0 becomes 0.0.
            @Override
            public void onMidiNoteOff(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
                callback.noteOff(channel, note, velocity / 127f);
            }

            @Override
            public void onMidiNoteOn(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
                // Uses the same scaling as noteOff, so velocity 100 arrives as about 0.787.
                callback.noteOn(channel, note, velocity / 127f);
            }

            // This and the remaining overrides, apart from program change, have empty bodies, so
            // aftertouch, pitch wheel, system exclusive, clock, transport and cable messages never
            // reach the callback.
            @Override
            public void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int pressure) {

            }

            @Override
            public void onMidiControlChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value) {
                // The controller number is passed unscaled. Its value is scaled like velocity, so
                // 127 gives 1.0.
                callback.controlChange(channel, function, value / 127f);
            }

            @Override
            public void onMidiProgramChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int program) {
                // Unlike the other three events, the program number is passed as an int without
                // scaling.
                callback.programChange(channel, program);
            }

            @Override
            public void onMidiChannelAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int pressure) {

            }

            @Override
            public void onMidiPitchWheel(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int amount) {

            }

            @Override
            public void onMidiSystemExclusive(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] systemExclusive) {

            }

            @Override
            public void onMidiSystemCommonMessage(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] bytes) {

            }

            @Override
            public void onMidiSingleByte(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1) {

            }

            @Override
            public void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice midiInputDevice, int cable, int timing) {

            }

            @Override
            public void onMidiSongSelect(@NonNull MidiInputDevice midiInputDevice, int cable, int song) {

            }

            @Override
            public void onMidiSongPositionPointer(@NonNull MidiInputDevice midiInputDevice, int cable, int position) {

            }

            @Override
            public void onMidiTuneRequest(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiTimingClock(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiStart(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiContinue(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiStop(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiActiveSensing(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiReset(@NonNull MidiInputDevice midiInputDevice, int cable) {

            }

            @Override
            public void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3) {

            }

            @Override
            public void onMidiCableEvents(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3) {

            }
        };
        // The new driver starts receiving only after open(), which runs after the earlier driver
        // was closed above.
        usbMidiDriver.open();
    }

    /**
     * Protected, so only classes in this package or subclasses can call it. The reference is kept
     * after closing, and the next start() closes it again before replacing it.
     */
    protected void stop() {
        usbMidiDriver.close();
    }
}
