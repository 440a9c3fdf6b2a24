/*
 * Checks that UsbMidi, reading a virtual keyboard on Robolectric's USB shadows, turns note on,
 * note off, control change and program change messages into MidiCallback calls with the channel
 * from the status byte, and that none arrives after stop().
 */
package com.alberix.android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VirtualMidiKeyboard.class)
public class UsbMidiTest {
    @Test
    public void forwardsChannelMessagesToTheGameUntilStopped() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualMidiKeyboard.attach(UnityPlayer.currentActivity);
        VirtualMidiKeyboard.Game game = new VirtualMidiKeyboard.Game();
        UsbMidi usbMidi = new UsbMidi();
        usbMidi.start(game);

        VirtualMidiKeyboard.send(0x90, 60, 64);
        VirtualMidiKeyboard.send(0x80, 60, 0);
        VirtualMidiKeyboard.send(0xB1, 7, 127);
        VirtualMidiKeyboard.send(0xC2, 5);
        // 0.504 is 64/127 and 1.000 is 127/127 to three places; channels 0, 1 and 2 come from
        // 0x90, 0xB1 and 0xC2.
        assertEquals("noteOn(0, 60, 0.504)", game.calls.poll(5, SECONDS));
        assertEquals("noteOff(0, 60, 0.000)", game.calls.poll(5, SECONDS));
        assertEquals("controlChange(1, 7, 1.000)", game.calls.poll(5, SECONDS));
        assertEquals("programChange(2, 5)", game.calls.poll(5, SECONDS));

        usbMidi.stop();
        // No read is queued after stop, so send retries for about 2 s and drops the message.
        VirtualMidiKeyboard.send(0x90, 62, 100);
        assertNull(game.calls.poll(1, SECONDS));
    }
}
