// Stand-in for the Unity engine's player. The Unity engine is not rebuilt here: UnitySendMessage
// only logs the object, method and message that the game's C# side would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
