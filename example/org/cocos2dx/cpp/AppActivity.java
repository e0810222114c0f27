package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.BraretoWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it creates the plugins' wrapper and hands it every lifecycle call. The
 * back key is the game's to handle, so it goes to the wrapper alone.
 */
public class AppActivity extends Cocos2dxActivity {
    private BraretoWrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrapper = new BraretoWrapper();
        wrapper.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        wrapper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wrapper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wrapper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        wrapper.onBackPressed();
    }
}
