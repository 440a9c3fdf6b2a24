// Stand-in for the USB MIDI driver library's output device, which no registry here serves; the
// stand-in driver opens no output.
package jp.kshoji.driver.midi.device;

public final class MidiOutputDevice {
}
