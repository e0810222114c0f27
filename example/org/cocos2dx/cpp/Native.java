/*
 * Gives the plugin classes' native callback methods Java bodies, so a Robolectric run records each
 * callback the plugins make. Each nested class targets one class through @Implements, and each
 * @Implementation method forwards its own name and arguments to call(). call() formats them into
 * one line, appends it to calls and prints it, so the printed log and the list match entry for
 * entry.
 */
package org.cocos2dx.cpp;

import com.brareto.Chartboost.BraretoChartboostListener;
import com.brareto.Facebook.BraretoFacebook;
import com.brareto.FacebookAds.BraretoFacebookAds;
import com.brareto.IAP.BraretoIAP;
import com.brareto.OneSignal.BraretoOneSignal;
import com.brareto.UnityAds.BraretoUnityAds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native (C++) side: Robolectric shadows of the six plugin classes with
 * native methods. Each callback prints one line, NAME(arg, "text", ...), and is recorded in order.
 */
public class Native {
    /**
     * Appended to only by call(); nothing in this class clears it, so entries build up in callback
     * order.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Builds NAME(a, b) with String arguments quoted and everything else through String.valueOf.
     * Example: call("FBOnLogin", true, "x") records FBOnLogin(true, "x"). A null argument is not
     * an instance of String, so it appears unquoted as null, which keeps it apart from the text
     * "null".
     */
    static void call(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // The separator goes before every argument but the first, so a callback with no
            // arguments records NAME().
            if (i > 0) line.append(", ");
            line.append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
        }
        // The same text is recorded and printed, so the two agree line for line.
        calls.add(line.append(')').toString());
        System.out.println(line);
    }

    @Implements(BraretoIAP.class)
    public static class IAP {
        @Implementation protected static void IAPOnProductRequestSuccess(String info) { call("IAPOnProductRequestSuccess", info); }
        @Implementation protected static void IAPOnProductRequestFailure(String error) { call("IAPOnProductRequestFailure", error); }
        @Implementation protected static void IAPOnSuccess(String transactionID) { call("IAPOnSuccess", transactionID); }
        @Implementation protected static void IAPOnFailure(String transactionID) { call("IAPOnFailure", transactionID); }
        @Implementation protected static void IAPOnCancelled(String transactionID) { call("IAPOnCancelled", transactionID); }
        @Implementation protected static void IAPOnRestored(String transactionID) { call("IAPOnRestored", transactionID); }
        /**
         * ok is boxed, so a null ok records as null rather than failing.
         */
        @Implementation protected static void IAPOnRestoreComplete(Boolean ok, String error) { call("IAPOnRestoreComplete", ok, error); }
        @Implementation protected static void IAPOnRecord(String transactionID) { call("IAPOnRecord", transactionID); }
    }

    @Implements(BraretoFacebook.class)
    public static class Facebook {
        /**
         * loggedIn prints bare, e.g. FBOnLogin(false, "error text").
         */
        @Implementation protected static void FBOnLogin(boolean loggedIn, String error) { call("FBOnLogin", loggedIn, error); }
        @Implementation protected static void FBOnAPI(String requestMethod, String result) { call("FBOnAPI", requestMethod, result); }
    }

    /**
     * Placement callbacks carry the placement; the interstitial and rewarded-video events carry
     * nothing, so their lines show only the name with empty parentheses.
     */
    @Implements(BraretoFacebookAds.class)
    public static class FacebookAds {
        @Implementation protected static void FANOnError(String placement, String error) { call("FANOnError", placement, error); }
        @Implementation protected static void FANOnInterstitialDisplayed() { call("FANOnInterstitialDisplayed"); }
        @Implementation protected static void FANOnInterstitialDismissed() { call("FANOnInterstitialDismissed"); }
        @Implementation protected static void FANOnAdLoaded(String placement) { call("FANOnAdLoaded", placement); }
        @Implementation protected static void FANOnAdClicked(String placement) { call("FANOnAdClicked", placement); }
        @Implementation protected static void FANOnLoggingImpression(String placement) { call("FANOnLoggingImpression", placement); }
        @Implementation protected static void FANOnRewardedVideoCompleted() { call("FANOnRewardedVideoCompleted"); }
        @Implementation protected static void FANOnRewardedVideoClosed() { call("FANOnRewardedVideoClosed"); }
    }

    /**
     * Targets BraretoChartboostListener rather than one of the plugin classes; the CB callbacks
     * are shadowed on that class.
     */
    @Implements(BraretoChartboostListener.class)
    public static class Chartboost {
        @Implementation protected static void CBOnInitialized() { call("CBOnInitialized"); }
        @Implementation protected static void CBOnCached(String location) { call("CBOnCached", location); }
        @Implementation protected static void CBOnFailedToLoad(String location, String error) { call("CBOnFailedToLoad", location, error); }
        @Implementation protected static void CBOnDisplay(String location) { call("CBOnDisplay", location); }
        @Implementation protected static void CBOnDismiss(String location) { call("CBOnDismiss", location); }
        @Implementation protected static void CBOnClose(String location) { call("CBOnClose", location); }
        @Implementation protected static void CBOnClick(String location) { call("CBOnClick", location); }
        /**
         * reward is an int and prints unquoted, e.g. CBOnComplete("loc", 10).
         */
        @Implementation protected static void CBOnComplete(String location, int reward) { call("CBOnComplete", location, reward); }
    }

    @Implements(BraretoOneSignal.class)
    public static class OneSignal {
        @Implementation protected static void OneSignalOnGetTags(String body) { call("OneSignalOnGetTags", body); }
        /**
         * success is boxed here while OneSignalOnPostNotification takes a primitive; each follows
         * the method it shadows.
         */
        @Implementation protected static void OneSignalOnSendTag(Boolean success, String key, String body) { call("OneSignalOnSendTag", success, key, body); }
        @Implementation protected static void OneSignalOnPostNotification(boolean success, String body) { call("OneSignalOnPostNotification", success, body); }
        @Implementation protected static void OneSignalOnNotificationOpened(String body) { call("OneSignalOnNotificationOpened", body); }
        @Implementation protected static void OneSignalOnNotificationReceived(String body) { call("OneSignalOnNotificationReceived", body); }
        /**
         * Two strings, so both print quoted, e.g. OneSignalOnIdsAvailable("p", "r").
         */
        @Implementation protected static void OneSignalOnIdsAvailable(String playerId, String registrationId) { call("OneSignalOnIdsAvailable", playerId, registrationId); }
    }

    @Implements(BraretoUnityAds.class)
    public static class UnityAds {
        @Implementation protected static void UnityAdsOnUnityAdsReady(String placementId) { call("UnityAdsOnUnityAdsReady", placementId); }
        @Implementation protected static void UnityAdsOnUnityAdsStart(String placementId) { call("UnityAdsOnUnityAdsStart", placementId); }
        /**
         * result is an int and prints unquoted, e.g. UnityAdsOnUnityAdsFinish("video", 2).
         */
        @Implementation protected static void UnityAdsOnUnityAdsFinish(String placementId, int result) { call("UnityAdsOnUnityAdsFinish", placementId, result); }
        /**
         * The int error comes first and the message second, matching the order it prints in.
         */
        @Implementation protected static void UnityAdsOnUnityAdsError(int error, String message) { call("UnityAdsOnUnityAdsError", error, message); }
    }
}
