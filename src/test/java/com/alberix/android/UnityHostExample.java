/*
 * Runs the plugin end to end as a host would, printing results rather than asserting them, with
 * inputs read from system properties. It registers services and feeds the registered infos back as
 * discovery results. It then resolves each one to 127.0.0.1. After that it plays the permission
 * request and grant, a share and a clearing of user data. Last, it sends messages from a virtual
 * USB MIDI keyboard through UsbMidi to a Game callback.
 */
package com.alberix.android;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

/** Does Unity's part, and plays the network, the user and a USB MIDI keyboard: see README.md. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VirtualMidiKeyboard.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Defaults are services "Table,Lobby", type "_starvision._tcp" and port 7777; each
        // comma-separated name gets its own registration.
        String[] names = System.getProperty("services", "Table,Lobby").split(",");
        String type = System.getProperty("type", "_starvision._tcp");
        int port = Integer.getInteger("port", 7777);
        // Sends Robolectric's log output to standard out, so the plugin's log lines appear among
        // the prints.
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Called twice on purpose; the printed fragment count shows whether the second call added
        // another fragment.
        StarVisionPlugin.start();
        StarVisionPlugin.start();
        ShadowLooper.idleMainLooper();
        System.out.println("plugin fragments: " + activity.getFragmentManager().getFragments().size());
        StarVisionPlugin plugin = StarVisionPlugin.instance;

        ShadowNsdManager network = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        for (String name : names)
            plugin.registerService(name, type, port);
        plugin.discoverServices(type, "local.");
        // Each registered info, found by name and type, is given to the first discovery listener
        // as found, so discovery lists the registered names in order.
        for (String name : names)
            network.getDiscoveryListeners(type).get(0).onServiceFound(
                    network.getRegisteredServiceInfo(network.getRegistrationListener(service(name, type))));
        System.out.println("getServiceNames: " + Arrays.toString(plugin.getServiceNames()));
        for (int i = 0; i < names.length; i++) {
            System.out.print(i + ": getServiceHostAddress " + plugin.getServiceHostAddress(i));
            plugin.resolveService(i);
            NsdServiceInfo resolved = service(plugin.getServiceNames()[i], type);
            NsdManager.ResolveListener listener = network.getResolveListeners(resolved).get(0);
            resolved.setHost(InetAddress.getByName("127.0.0.1"));
            resolved.setPort(network.getResolveListenerServiceInfo(listener).getPort());
            listener.onServiceResolved(resolved);
            System.out.println(", resolved " + plugin.getServiceHostAddress(i)
                    + "; getServiceAddress " + Arrays.toString(plugin.getServiceAddress(i)));
        }
        plugin.stopServiceDiscovery();

        System.out.println("canRecordAudio: " + plugin.canRecordAudio());
        plugin.askRecordAudio();
        // asked is null if no request was made, so this print relies on askRecordAudio having
        // requested while the permission is not yet granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("asked " + Arrays.toString(asked.requestedPermissions) + ", request code " + asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.out.println("canRecordAudio once granted: " + plugin.canRecordAudio());

        plugin.shareText(System.getProperty("title", "My score"), System.getProperty("text", "I scored 42"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getExtras());
        System.out.println("clearApplicationUserData: " + plugin.clearApplicationUserData());

        // Attached before usbMidi.start, as UsbMidiDriver.open() scans only devices already in the
        // device list.
        VirtualMidiKeyboard.attach(activity);
        VirtualMidiKeyboard.Game game = new VirtualMidiKeyboard.Game();
        UsbMidi usbMidi = new UsbMidi();
        usbMidi.start(game);
        // Each hex message is split after every two characters by the \G lookbehind: "903C40"
        // becomes 0x90, 0x3C, 0x40.
        for (String message : System.getProperty("midi", "903C40,803C00,B1077F,C205,E00040").split(","))
            VirtualMidiKeyboard.send(Arrays.stream(message.split("(?<=\\G..)")).mapToInt(b -> Integer.parseInt(b, 16)).toArray());
        // Counts calls until none arrives for 2 s; the five default messages give four, as the
        // driver's dispatch ignores the E0 pitch bend.
        int calls = 0;
        while (game.calls.poll(2, SECONDS) != null)
            calls++;
        usbMidi.stop();
        System.out.println("MidiCallback calls: " + calls);
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
