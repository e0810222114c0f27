package org.cocos2dx.cpp;

import com.chartboost.sdk.Chartboost;
import com.facebook.AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the game as README's start command does, with the stand-ins as a new process has them. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected final Game game = new Game();

    @Before
    public void startGame() {
        Chartboost.reset();
        AccessToken.reset();
        FirebaseAnalytics.reset();
        OneSignal.reset();
        UnityAds.reset();
        game.start();
        Native.calls.clear();
    }

    /** Runs the lines of a calls file and returns the native callbacks that they caused. */
    protected List<String> run(String... lines) throws Exception {
        for (String line : lines) game.line(line);
        List<String> calls = new ArrayList<>(Native.calls);
        Native.calls.clear();
        return calls;
    }

    protected List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }
}
