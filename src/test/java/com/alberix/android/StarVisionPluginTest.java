/*
 * Drives StarVisionPlugin through Robolectric shadows of the NSD, Wi-Fi, permission, activity
 * manager and activity services, and checks each public call against what those shadows record.
 * Every test begins from a fresh activity set as UnityPlayer.currentActivity, with the plugin's
 * static instance cleared before start(). Network events are played by taking the listener the
 * plugin handed to the NsdManager shadow and calling it directly. The assertions then read the
 * plugin's service list and addresses.
 */
package com.alberix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StarVisionPluginTest {
    /**
     * Service type used for registration, discovery and resolution alike; the shadow's discovery
     * listeners are looked up by it.
     */
    private static final String TYPE = "_starvision._tcp";
    private Activity activity;
    private StarVisionPlugin plugin;

    /**
     * Gives null for NSD_SERVICE only, so the plugin meets a missing NsdManager while every other
     * service comes from Activity as usual.
     */
    public static class NoNsdActivity extends Activity {
        @Override
        public Object getSystemService(String name) {
            return Context.NSD_SERVICE.equals(name) ? null : super.getSystemService(name);
        }
    }

    @Before
    public void start() {
        startOn(Activity.class);
    }

    /**
     * The activity must be built and set as currentActivity before start(), and the main looper is
     * idled so that work start() posted to it has run before instance is read.
     */
    private void startOn(Class<? extends Activity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        // Clears the instance left by an earlier start, so that start() sets it for this activity;
        // tests also call startOn again mid-test to switch activity.
        StarVisionPlugin.instance = null;
        UnityPlayer.currentActivity = activity;
        StarVisionPlugin.start();
        ShadowLooper.idleMainLooper();
        plugin = StarVisionPlugin.instance;
    }

    /**
     * The NsdManager shadow records registration, discovery and resolve listeners, which the tests
     * fetch and call back by hand.
     */
    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Counts Wi-Fi multicast locks held on the application context's WifiManager: one is expected
     * while discovery runs and none once it stops or fails.
     */
    private int multicastLocks() {
        return shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /**
     * Used both as callback arguments and as keys for the shadow's listener lookups; host may be
     * null to play a service found but not yet resolved.
     */
    private static NsdServiceInfo service(String name, InetAddress host) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        info.setHost(host);
        return info;
    }

    /**
     * A second start() on the same activity must keep the instance and add no second fragment; the
     * plugin is found under the tag "StarVisionPlugin".
     */
    @Test
    public void startAddsOneHeadlessFragment() {
        assertSame(plugin, activity.getFragmentManager().findFragmentByTag("StarVisionPlugin"));
        StarVisionPlugin.start();
        ShadowLooper.idleMainLooper();
        assertSame(plugin, StarVisionPlugin.instance);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void registerServiceAdvertisesOrLogsWithoutNsdManager() {
        plugin.registerService("Table", TYPE, 7777);
        // The registration listener is found with a host-less info of the same name and type; the
        // recorded info must carry the type and port passed in.
        NsdServiceInfo registered = nsd().getRegisteredServiceInfo(nsd().getRegistrationListener(service("Table", null)));
        assertEquals(TYPE, registered.getServiceType());
        assertEquals(7777, registered.getPort());

        // With NsdManager null, registerService must not throw; it logs a message ending in
        // "NsdManager unavailable" under the plugin's tag.
        startOn(NoNsdActivity.class);
        plugin.registerService("Table", TYPE, 7777);
        assertTrue(ShadowLog.getLogsForTag("StarVisionPlugin").stream().anyMatch(l -> l.msg.endsWith("NsdManager unavailable")));
    }

    @Test
    public void discoveryListsFoundServicesUntilStopped() {
        plugin.discoverServices(TYPE, "local.");
        assertEquals(1, multicastLocks());
        NsdManager.DiscoveryListener listener = nsd().getDiscoveryListeners(TYPE).get(0);
        listener.onServiceFound(service("A", null));
        listener.onServiceFound(service("B", null));
        listener.onServiceFound(service("C", null));
        // Losing B drops it and keeps A and C in the order they were found.
        listener.onServiceLost(service("B", null));
        assertArrayEquals(new String[]{"A", "C"}, plugin.getServiceNames());

        // Stopping unregisters the listener and releases the lock; the second stop must then be
        // harmless.
        plugin.stopServiceDiscovery();
        assertNull(nsd().getDiscoveryListenerServiceType(listener));
        assertEquals(0, multicastLocks());
        plugin.stopServiceDiscovery();

        // A new discovery starts from an empty list, not the A and C found before.
        plugin.discoverServices(TYPE, "local.");
        assertEquals(0, plugin.getServiceNames().length);

        // As the framework does, the listener is dropped before the failure.
        listener = nsd().getDiscoveryListeners(TYPE).get(0);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowNsdManager.class, "discoveryListeners")).remove(listener);
        // After a failed start the lock must already be released, and the later stop must not
        // throw although the listener is gone.
        listener.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(0, multicastLocks());
        plugin.stopServiceDiscovery();
    }

    @Test
    public void resolveGivesTheResolvedHostAddress() throws Exception {
        plugin.discoverServices(TYPE, "local.");
        NsdManager.DiscoveryListener discovery = nsd().getDiscoveryListeners(TYPE).get(0);
        discovery.onServiceFound(service("A", null));
        discovery.onServiceFound(service("B", InetAddress.getByName("10.0.0.2")));

        // Both are asked to resolve, but only A's resolve listener is called back below.
        plugin.resolveService(0);
        plugin.resolveService(1);
        // A was found without a host, so its address stays null until resolution; B keeps the host
        // it was found with, so its bytes come back although its resolve never completes.
        assertNull(plugin.getServiceHostAddress(0));
        nsd().getResolveListeners(service("A", null)).get(0).onServiceResolved(service("A", InetAddress.getByName("127.0.0.1")));
        assertEquals("127.0.0.1", plugin.getServiceHostAddress(0));
        assertArrayEquals(new byte[]{127, 0, 0, 1}, plugin.getServiceAddress(0));
        assertArrayEquals(new byte[]{10, 0, 0, 2}, plugin.getServiceAddress(1));
    }

    @Test
    public void recordAudioIsCheckedAndAskedForUnlessARationaleIsDue() {
        assertFalse(plugin.canRecordAudio());
        plugin.askRecordAudio();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code passed is 0 and only RECORD_AUDIO is asked for.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(plugin.canRecordAudio());

        // A fresh activity with a rationale due: askRecordAudio must then request nothing, so the
        // last request stays null.
        startOn(Activity.class);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        plugin.askRecordAudio();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void clearApplicationUserDataClearsIt() {
        // The call must report true and the ActivityManager shadow must record that the data was
        // cleared.
        assertTrue(plugin.clearApplicationUserData());
        assertTrue(shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void shareTextStartsAChooser() {
        // The started intent is a chooser titled "Share via" wrapping an ACTION_SEND of type
        // text/plain, with subject and text as extras.
        plugin.shareText("Score", "I made 42");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I made 42", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
