/*
 * Receives MIDI channel events: note off and on, control change and program change, with velocity
 * and controller data passed as floats.
 */
package com.alberix.android;

public interface MidiCallback {
    void noteOff(int channel, int noteNumber, float velocity);
    void noteOn(int channel, int noteNumber, float velocity);
    void controlChange(int channel, int controller, float data);
    void programChange(int channel, int program);
}
