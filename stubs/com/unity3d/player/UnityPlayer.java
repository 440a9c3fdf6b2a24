// Stand-in for Unity's own UnityPlayer, which the engine supplies at run time. It holds only the
// field that the plugin reads; the host (Unity, here the tests and the example) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
