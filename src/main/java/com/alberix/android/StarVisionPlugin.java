/*
 * Runs the Android side of a Unity app as a headless, retained Fragment that start() attaches to
 * Unity's current activity and keeps in the static instance field. Its main job is DNS-SD
 * networking through NsdManager: it advertises one service, browses for services of a type into
 * the discovered list, and resolves entries into the resolved list. Callers address services by
 * their index in discovered, so getServiceNames should be read before resolveService,
 * getServiceAddress or getServiceHostAddress. Browsing holds a Wi-Fi multicast lock that the
 * discovery callbacks release when discovery stops or fails. It also checks and requests the
 * record-audio permission, clears the app's user data and opens a share chooser for text.
 */
package com.alberix.android;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class StarVisionPlugin extends Fragment {
    private static final String TAG = StarVisionPlugin.class.getSimpleName();
    /**
     * The single plugin object, set by start(); Unity-side code reaches every other method through
     * it.
     */
    public static StarVisionPlugin instance;

    private NsdServiceInfo registeredService;
    private NsdManager manager;
    private NsdManager.RegistrationListener registrationListener;
    private WifiManager.MulticastLock multicastLock;
    private List<NsdServiceInfo> discovered = new ArrayList<>();
    private List<NsdServiceInfo> resolved = new ArrayList<>();
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.ResolveListener resolveListener;

    private String gameObjectName;

    public static void start() {
        Log.i(TAG, "StarVisionPlugin.start " + UnityPlayer.currentActivity);
        // An existing instance makes later calls return here, so only one fragment is ever added.
        // The commit is scheduled rather than run at once, so methods that use getActivity() need
        // the fragment to be attached first.
        if (instance != null) return;
        instance = new StarVisionPlugin();
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object alive when the activity is recreated, so the lists, listeners and lock
        // survive a rotation.
        setRetainInstance(true);
    }

    /**
     * Fetches NsdManager from Unity's activity once and caches it; callers treat a null result as
     * NSD being unavailable.
     */
    private NsdManager manager() {
        if (manager == null)
            manager = (NsdManager) UnityPlayer.currentActivity.getSystemService(Context.NSD_SERVICE);
        return manager;
    }

    /**
     * Registration runs asynchronously. On success, registeredService holds the info the framework
     * hands back, whose name may have been changed to avoid a conflict on the network.
     */
    public void registerService(String name, String type, int port) {
        if (manager() == null) {
            Log.e(TAG, "StarVisionPlugin.registerService " + name + " type " + type
                    + " port " + port + " - NsdManager unavailable");
            return;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setPort(port);
        // Each call replaces this field, so only the latest registration's listener is kept.
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Log.e(TAG, "onRegistrationFailed error " + errorCode + " for " + nsdServiceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                Log.e(TAG, "onUnregistrationFailed error " + errorCode + " for " + nsdServiceInfo.getServiceName());
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                registeredService = nsdServiceInfo;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {

            }
        };
        manager().registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void discoverServices(String type, String domain) {
        if (manager() == null) {
            Log.e(TAG, "StarVisionPlugin.discoverServices type " + type
                    + " domain " + domain + " - NsdManager unavailable");
            return;
        }
        // Multicast packets are needed for mDNS discovery over Wi-Fi
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is reference counted, so each acquire needs its own release; onDiscoveryStopped
        // performs that release.
        multicastLock = wifi.createMulticastLock("StarVision mDNS");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        // Indices restart at 0 for the new browse. resolved is kept, so name lookups can still
        // match entries from earlier resolves.
        this.discovered.clear();
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String s, int errorCode) {
                Log.e(TAG, "onStartDiscoveryFailed error " + errorCode);
                // The framework has dropped this listener already.
                onDiscoveryStopped(s);
                if (discoveryListener == this) discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String s, int errorCode) {
                Log.e(TAG, "onStopDiscoveryFailed error " + errorCode);
                // Releases the lock even though stopping failed, so it is not held indefinitely.
                onDiscoveryStopped(s);
            }

            @Override
            public void onDiscoveryStarted(String s) {
                Log.i(TAG, "onDiscoveryStarted");
            }

            @Override
            public void onDiscoveryStopped(String s) {
                Log.w(TAG, "onDiscoveryStopped");
                // The null check makes the release happen once, even if a failure handler and the
                // stop callback both run.
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                Log.i(TAG,  "onServiceFound" + nsdServiceInfo);
                // There is no duplicate check, so a name reported twice takes two indices.
                discovered.add(nsdServiceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                Log.w(TAG,  "onServiceLost" + nsdServiceInfo);
                // The lost info is a fresh object, so match by name.
                for (NsdServiceInfo info : discovered)
                    if (info.getServiceName().equals(nsdServiceInfo.getServiceName())) {
                        // Only the first entry with that name is removed. Breaking straight after
                        // the remove keeps the for-each from advancing over a changed list, which
                        // would throw ConcurrentModificationException.
                        discovered.remove(info);
                        break;
                    }
            }
        };
        manager().discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopServiceDiscovery() {
        // No active browse, because none was started, it was already stopped, or its start failed.
        if (discoveryListener == null)
            return;

        if (manager() == null) {
            Log.e(TAG, "StarVisionPlugin.stopServiceDiscovery - NsdManager unavailable");
            return;
        }
        manager().stopServiceDiscovery(discoveryListener);
        // The lock is released later, when the framework calls onDiscoveryStopped.
        discoveryListener = null;
    }

    /**
     * Copies names in discovered order, so names[i] matches index i in the index-based methods as
     * long as discovered is unchanged. For example, discovered [A, B] gives ["A", "B"], and index
     * 1 refers to B.
     */
    public String[] getServiceNames() {
        String[] names = new String[discovered.size()];
        int i = 0;
        for (NsdServiceInfo info : discovered)
            names[i++] = info.getServiceName();
        return names;
    }

    /**
     * Each call creates its own listener, as one stays in use until its resolve answers. Results
     * are appended to resolved asynchronously, and an index outside discovered throws.
     */
    public void resolveService(final int index) {
        // Reads the manager field directly, so it is non-null only after registerService,
        // discoverServices or stopServiceDiscovery has gone through manager().
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Resolving the same name again adds another entry; lookups by name take the first
                // match.
                resolved.add(serviceInfo);
            }
        };
        manager.resolveService(discovered.get(index), resolveListener);
    }

    /**
     * Returns the raw host address bytes, 4 for IPv4 or 16 for IPv6, of the resolved entry if any,
     * else of the discovered one. Returns null when the entry has no host.
     */
    public byte[] getServiceAddress(int index) {
        // An index outside discovered throws IndexOutOfBoundsException here.
        NsdServiceInfo info = discovered.get(index);
        if (info == null)
            return null;
        for (NsdServiceInfo resolve : resolved)
            if (resolve.getServiceName().equals(info.getServiceName())) {
                info = resolve;
                break;
            }
        InetAddress inet = info.getHost();
        if (inet == null)
            return null;
        return inet.getAddress();
    }

    public String getServiceHostAddress(int index) {
        NsdServiceInfo info = discovered.get(index);
        for (NsdServiceInfo resolve : resolved)
            if (resolve.getServiceName().equals(info.getServiceName()))
                return resolve.getHost().getHostAddress();
        return null;
    }

    public boolean canRecordAudio() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void askRecordAudio() {
        // When a rationale should be shown, this only logs and requests nothing, so no dialog
        // appears. Otherwise the request uses code 0, and its result goes to the activity rather
        // than this fragment.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.w("StarVisionPlugin", "askRecordAudio show explanation");
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.RECORD_AUDIO
            },
            0);
        }
    }

    public boolean clearApplicationUserData() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Returns false when there is no ActivityManager; otherwise it returns the system's own
        // result.
        if (activityManager == null) return false;
        return activityManager.clearApplicationUserData();
    }

    /**
     * Sends the title as the subject and the text as the body of a plain-text ACTION_SEND, wrapped
     * in a chooser titled "Share via". startActivity needs the fragment to be attached.
     */
    public void shareText(String title, String txt) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
}
