package com.brareto;

import android.content.Intent;

/**
 * Base of the wrapper and of every plugin: one handler for each activity lifecycle call the host
 * forwards. Each does nothing here; a plugin overrides the ones it needs.
 */
public class BraretoPlugin {

    public BraretoPlugin() {
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }
}
