/*
 * Drives the Chartboost bridge through command lines and checks, in order, the native callbacks
 * that each line causes. Every test starts from GameTest.startGame, which resets the SDK and
 * clears the callback log. A location's cache and availability therefore begin empty. Init must
 * carry both id and signature before any caching calls back.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class ChartboostTest extends GameTest {
    /**
     * Carries both id and signature, which the init test shows are both needed to start a session.
     */
    static final String INIT = "CBInit {\"android\":{\"Chartboost\":{\"id\":\"app1\",\"signature\":\"sig1\"}}}";

    @Test
    public void lifecycleReachesThePluginsAndTheBackKeyClosesTheAdOnScreen() throws Exception {
        run(INIT, "CBCacheInterstitial Home", "CBShowInterstitial Home");
        // Back closes the interstitial on screen with dismiss and then close, and Home is cached
        // again at once because auto-caching has not been turned off.
        assertEquals(List.of("CBOnDismiss(\"Home\")", "CBOnClose(\"Home\")", "CBOnCached(\"Home\")"), run("back"));
        // With no ad left on screen, a second back and the lifecycle and activity-result lines
        // must cause no callback at all.
        assertEquals(List.of(), run("back", "pause", "resume", "stop", "start", "result 123 -1"));
    }

    @Test
    public void initStartsTheSessionOnlyWithIdAndSignature() throws Exception {
        // Without a signature no session starts, so even caching a location calls nothing back.
        assertEquals(List.of(), run("CBInit {\"android\":{\"Chartboost\":{\"id\":\"app1\"}}}", "CBCacheInterstitial Home"));
        assertEquals(List.of("CBOnInitialized()"), run(INIT));
    }

    @Test
    public void interstitialCachesShowsAndClosesAndAnUncachedOneFailsByName() throws Exception {
        run(INIT);
        assertEquals(List.of("CBOnCached(\"Home\")"), run("CBCacheInterstitial Home"));
        assertEquals(true, game.line("CBIsAvailableInterstitial Home"));
        assertEquals(List.of("CBOnDisplay(\"Home\")"), run("CBShowInterstitial Home"));
        // Showing a location that was never cached fails by that location's name instead of
        // displaying anything.
        assertEquals(List.of("CBOnFailedToLoad(\"Nowhere\", \"NO_AD_FOUND\")"), run("CBShowInterstitial Nowhere"));
    }

    @Test
    public void rewardedVideoCompletesWithItsRewardWhenClosed() throws Exception {
        run(INIT);
        assertEquals(List.of("CBOnCached(\"Level1\")"), run("CBCacheRewardVideo Level1"));
        assertEquals(true, game.line("CBIsAvailableRewardVideo Level1"));
        assertEquals(List.of("CBOnDisplay(\"Level1\")"), run("CBShowRewardVideo Level1"));
        // Closing a rewarded video reports its reward, 10, before dismiss and close, then caches
        // Level1 again.
        assertEquals(List.of("CBOnComplete(\"Level1\", 10)", "CBOnDismiss(\"Level1\")", "CBOnClose(\"Level1\")",
                "CBOnCached(\"Level1\")"), run("back"));
    }

    @Test
    public void autoCacheOffLeavesAClosedLocationUncachedAndTheCustomIdReachesTheSdk() throws Exception {
        run(INIT, "CBSetAutoCacheAds false", "CBCacheInterstitial Home", "CBShowInterstitial Home");
        assertEquals(false, game.line("CBIsAutoCacheAds"));
        // With auto-caching off, close is not followed by CBOnCached, so Home is no longer
        // available.
        assertEquals(List.of("CBOnDismiss(\"Home\")", "CBOnClose(\"Home\")"), run("back"));
        assertEquals(false, game.line("CBIsAvailableInterstitial Home"));
        run("CBSetCustomID player-7");
        // The custom id is checked through the Chartboost log tag, since setting it causes no
        // callback.
        assertEquals(List.of("custom id: player-7"), logs("Chartboost"));
    }
}
