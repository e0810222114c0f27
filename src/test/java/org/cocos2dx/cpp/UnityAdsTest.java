/*
 * Checks the Unity Ads bridge. Init needs a gameId before placements become ready, and show plays
 * a placement through with start, finish and ready callbacks. Errors and finish states reach
 * native code as numbers. The metadata setters are checked through the MetaData log tag.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.metadata.MetaData;

import org.junit.Test;

import java.util.List;

public class UnityAdsTest extends GameTest {
    static final String INIT = "UnityAdsInit {\"android\":{\"UnityAds\":{\"gameId\":\"1234567\"}}}";

    @Test
    public void initWithAGameIdInitializes() throws Exception {
        // Without a gameId the SDK does not initialize.
        run("UnityAdsInit {\"android\":{\"UnityAds\":{}}}");
        assertEquals(false, game.line("UnityAdsIsInitialized"));
        run(INIT);
        assertEquals(true, game.line("UnityAdsIsInitialized"));
        assertEquals(true, game.line("UnityAdsIsSupported"));
    }

    @Test
    public void placementIsReadyAfterInitAndShowPlaysItThrough() throws Exception {
        // The placement state is compared as the raw number the bridge returns, one value before
        // init and another after.
        assertEquals(1, game.line("UnityAdsGetPlacementState video"));
        run(INIT);
        assertEquals(0, game.line("UnityAdsGetPlacementState video"));
        assertEquals(true, game.line("UnityAdsIsReady video"));
        // Show reports start, then finish, then the same placement ready again.
        assertEquals(List.of("UnityAdsOnUnityAdsStart(\"video\")", "UnityAdsOnUnityAdsFinish(\"video\", 2)",
                "UnityAdsOnUnityAdsReady(\"video\")"), run("UnityAdsShow video"));
    }

    @Test
    public void errorsReachNativeCodeAsTheirNumbers() throws Exception {
        // A gameId that is not numeric gives an error callback at init, and a later show gives one
        // with another number; only the number prefix is pinned.
        List<String> init = run("UnityAdsInit {\"android\":{\"UnityAds\":{\"gameId\":\"abc\"}}}");
        assertTrue(init.toString(), init.size() == 1 && init.get(0).startsWith("UnityAdsOnUnityAdsError(2, "));
        List<String> show = run("UnityAdsShow video");
        assertTrue(show.toString(), show.size() == 1 && show.get(0).startsWith("UnityAdsOnUnityAdsError(0, "));
    }

    @Test
    public void consentAndServerIdAreCommittedToTheMetadata() throws Exception {
        // Both setters work without init, each logged under the MetaData tag as key = value.
        run("UnityAdsSetGDPR true", "UnityAdsSetServerId srv-1");
        assertEquals(List.of("gdpr.consent = true", "player.server_id = srv-1"), logs(MetaData.TAG));
    }
}
