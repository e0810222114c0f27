/*
 * Checks the FAN bridge's rewarded video and interstitial through command lines, comparing the
 * native callbacks each line causes in order. The placement id is read from android.FAN.id in the
 * init JSON and echoed in load and impression callbacks. Init loads the first ad itself. Showing
 * uses the ad up, and it is not ready again until the matching load command runs. Before any init,
 * show and load have no ad to act on.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class FacebookAdsTest extends GameTest {
    static final String CONFIG = "{\"android\":{\"FAN\":{\"id\":\"111_222\"}}}";

    @Test
    public void rewardedVideoLoadsShowsAndLoadsAgain() throws Exception {
        // Init also loads, so the load callback comes from the init line itself.
        assertEquals(List.of("FANOnAdLoaded(\"111_222\")"), run("FANInitRewardVideo " + CONFIG));
        assertEquals(true, game.line("FANIsReadyRewardVideo"));
        assertEquals(List.of("FANOnLoggingImpression(\"111_222\")", "FANOnRewardedVideoCompleted()", "FANOnRewardedVideoClosed()"),
                run("FANShowRewardVideo"));
        // The shown ad is used up; readiness returns only after FANLoadRewardVideo.
        assertEquals(false, game.line("FANIsReadyRewardVideo"));
        assertEquals(List.of("FANOnAdLoaded(\"111_222\")"), run("FANLoadRewardVideo"));
        assertEquals(true, game.line("FANIsReadyRewardVideo"));
    }

    @Test
    public void initWithoutIdMakesNoAdAndOnceAnAdExistsInitIsIgnored() throws Exception {
        // Without an id no ad is made, so nothing calls back.
        assertEquals(List.of(), run("FANInitRewardVideo {\"android\":{}}"));
        assertEquals(List.of("FANOnAdLoaded(\"111_222\")"), run("FANInitRewardVideo " + CONFIG));
        // Once an ad exists a further init is ignored, even with another id.
        assertEquals(List.of(), run("FANInitRewardVideo {\"android\":{\"FAN\":{\"id\":\"333\"}}}"));
    }

    @Test
    public void emptyPlacementIdIsAnError() throws Exception {
        List<String> calls = run("FANInitRewardVideo {\"android\":{\"FAN\":{\"id\":\"\"}}}");
        assertEquals(1, calls.size());
        // An empty id fails in the SDK; only the prefix is pinned because the error text after the
        // id comes from the SDK.
        assertEquals(true, calls.get(0).startsWith("FANOnError(\"\", "));
        assertEquals(false, game.line("FANIsReadyRewardVideo"));
    }

    @Test
    public void interstitialDoesNothingBeforeInitThenLoadsShowsAndLoadsAgain() throws Exception {
        assertEquals(List.of(), run("FANShowInterstitial", "FANLoadInterstitial"));
        assertEquals(false, game.line("FANIsReadyInterstitial"));
        assertEquals(List.of("FANOnAdLoaded(\"111_222\")"), run("FANInitInterstitial " + CONFIG));
        assertEquals(true, game.line("FANIsReadyInterstitial"));
        // Unlike the rewarded video, displayed comes before the impression, and dismissed ends the
        // show.
        assertEquals(List.of("FANOnInterstitialDisplayed()", "FANOnLoggingImpression(\"111_222\")", "FANOnInterstitialDismissed()"),
                run("FANShowInterstitial"));
        assertEquals(List.of("FANOnAdLoaded(\"111_222\")"), run("FANLoadInterstitial"));
    }
}
