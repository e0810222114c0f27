/*
 * Fans out Android activity callbacks and activity results to a fixed list of plugin objects. The
 * wrapper is itself a BraretoPlugin, so a host can treat the whole list as one plugin. The
 * constructor fills the list once. Every override then runs the base implementation first and each
 * plugin after it in list order, so the order of adds in init is the order in which plugins see
 * every event.
 */
package com;

import android.content.Intent;
import android.util.Log;

import com.brareto.BraretoPlugin;
import com.brareto.Chartboost.BraretoChartboost;
import com.brareto.Facebook.BraretoFacebook;
import com.brareto.FacebookAds.BraretoFacebookAds;
import com.brareto.Firebase.BraretoFirebase;
import com.brareto.IAP.BraretoIAP;
import com.brareto.OneSignal.BraretoOneSignal;
import com.brareto.UnityAds.BraretoUnityAds;

import java.util.ArrayList;

public class BraretoWrapper extends BraretoPlugin {
    static String TAG = BraretoWrapper.class.getSimpleName();

    /**
     * Only init adds entries and nothing here removes them, so each plugin lives as long as the
     * wrapper.
     */
    private ArrayList<BraretoPlugin> plugins = new ArrayList<>();

    public BraretoWrapper() {
        init();
    }

    private void init() {
        Log.d(TAG, "BraretoWrapper init");
        // The order of these adds sets the dispatch order for every callback. Constructing
        // BraretoChartboost also stores it as that class's static instance, which its CBInit
        // needs. Building a second wrapper would replace that instance with the newer one.
        plugins.add(new BraretoIAP());
        plugins.add(new BraretoFacebook());
        plugins.add(new BraretoUnityAds());
        plugins.add(new BraretoOneSignal());
        plugins.add(new BraretoChartboost());
        plugins.add(new BraretoFirebase());
        plugins.add(new BraretoFacebookAds());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Base first, then plugins. An exception thrown by one plugin stops the later plugins from
        // getting this event.
        for (BraretoPlugin plugin: plugins) {
            plugin.onCreate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (BraretoPlugin plugin: plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (BraretoPlugin plugin: plugins) {
            plugin.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (BraretoPlugin plugin: plugins) {
            plugin.onStop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BraretoPlugin plugin: plugins) {
            plugin.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (BraretoPlugin plugin: plugins) {
            plugin.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BraretoPlugin plugin: plugins) {
            plugin.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // BraretoChartboost decides for itself whether to call its own super.onBackPressed(). This
        // loop always calls every plugin, whatever the earlier ones did.
        super.onBackPressed();
        for (BraretoPlugin plugin: plugins) {
            plugin.onBackPressed();
        }
    }
}
