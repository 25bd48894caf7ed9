package com.valtavo.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: does what the game's C# side does. Robolectric starts MainActivity as Android does,
 * then the methods that C# calls on UnityPlayer.currentActivity are called and their answers printed.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // setup runs onCreate, which sets UnityPlayer.currentActivity, the only handle that C# has
        // on the activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = (MainActivity) UnityPlayer.currentActivity;
        System.out.println("GetPackagerName: " + activity.GetPackagerName());
        System.out.println("GetVersionInfo: " + activity.GetVersionInfo(activity.GetPackagerName()));
        activity.ClipDataToClipboard("hello from C#");
        // The clipboard copy takes effect only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GetTextFromClipboard: " + activity.GetTextFromClipboard());
        System.out.println("GetChannelInfo: " + activity.GetChannelInfo());
    }
}
