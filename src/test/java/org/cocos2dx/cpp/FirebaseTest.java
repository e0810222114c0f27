/*
 * Checks that BraretoFirebase calls reach the Firebase Analytics SDK, reading back what the SDK
 * logs under its tag. Events sent before FirebaseInit or with broken JSON are not logged. Calls
 * made from a second thread take effect only once the main looper runs what they posted, which
 * onGlThread does.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.brareto.Firebase.BraretoFirebase;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import java.util.List;

public class FirebaseTest extends GameTest {
    static final String EVENT = "FirebaseLogEvent level_up {\"level\": 3, \"hero\": \"knight\"}";

    @Test
    public void eventReachesTheSdkWithStringParametersOnlyAfterInit() throws Exception {
        // The first event comes before init and the third has broken JSON, so only the last one is
        // logged, with its values as strings.
        run(EVENT, "FirebaseInit", "FirebaseLogEvent level_up {level", EVENT);
        assertEquals(List.of("event level_up: hero=knight level=3"), logs(FirebaseAnalytics.TAG));
    }

    @Test
    public void screenNameFromTheGlThreadReachesTheSdk() throws Exception {
        run("FirebaseInit");
        onGlThread(() -> BraretoFirebase.FirebaseSetScreenName("Shop", "ShopScene"));
        assertEquals(List.of("screen Shop class ShopScene in AppActivity"), logs(FirebaseAnalytics.TAG));
    }

    @Test
    public void disabledCollectionDropsEventsUntilEnabledAgain() throws Exception {
        onGlThread(() -> {
            BraretoFirebase.FirebaseInit();
            BraretoFirebase.FirebaseSetAnalyticsCollectionEnabled(false);
        });
        run(EVENT, "FirebaseSetAnalyticsCollectionEnabled true", "FirebaseLogEvent shop {}");
        // The event sent while collection is off is logged as dropped; after enabling, an event
        // with empty parameters logs nothing after the colon.
        assertEquals(List.of("dropped event level_up: collection is disabled", "event shop:"), logs(FirebaseAnalytics.TAG));
    }

    /** Makes the calls from another thread, as the game's C++ does from its GL thread, then runs what they posted. */
    private void onGlThread(Runnable calls) throws Exception {
        Thread gl = new Thread(calls);
        gl.start();
        // Joining first puts every post from the thread in the queue before idle runs the main
        // looper.
        gl.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsonStringToBundleMakesStringsOrNull() {
        // Numbers and booleans become their string forms, and text that is not JSON gives null
        // rather than an empty Bundle.
        Bundle bundle = BraretoFirebase.jsonStringToBundle("{\"level\": 3, \"ok\": true}");
        assertEquals("3", bundle.get("level"));
        assertEquals("true", bundle.get("ok"));
        assertNull(BraretoFirebase.jsonStringToBundle("not json"));
    }
}
