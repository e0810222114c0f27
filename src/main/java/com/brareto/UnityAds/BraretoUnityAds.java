/*
 * Connects the Unity Ads SDK to native Cocos2d-x code. UnityAdsInit reads a game id from the
 * config and registers the shared instance as the SDK listener. The listener callbacks turn SDK
 * enums into small integer codes and forward them to native methods on the GL thread. The query
 * methods return synchronously on the caller's thread, while init and show are posted to the UI
 * thread and need a constructed instance.
 */
package com.brareto.UnityAds;

import android.util.Log;

import com.brareto.BraretoPlugin;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.ads.metadata.PlayerMetaData;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoUnityAds extends BraretoPlugin implements IUnityAdsListener
{
	public static String TAG = "BraretoUnityAds";
	/**
	 * Set by the constructor; init, show and the metadata setters do nothing while this is null.
	 */
	public static BraretoUnityAds instance = null;

	public BraretoUnityAds()
	{
		instance = this;
	}

	/**
	 * Expects {"android":{"UnityAds":{"gameId":"..."}}}. Parsing happens before the thread hop, so
	 * a malformed config prints a stack trace here and nothing is posted.
	 */
	public static void UnityAdsInit(String config)
	{
		try {
			final String gameId = new JSONObject(config).getJSONObject("android").getJSONObject("UnityAds").getString("gameId");
			Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
			if ((mCocos2dxActivity != null) && (instance != null)) {
				mCocos2dxActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
							if ((mCocos2dxActivity != null) && (instance != null)) {
								// Passing the instance as the listener is what routes the
								// onUnityAds* callbacks below to this object.
								UnityAds.initialize(mCocos2dxActivity, gameId, instance);
							}
						}
					}
				);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean UnityAdsIsSupported()
	{
		return UnityAds.isSupported();
	}

	public static boolean UnityAdsIsInitialized()
	{
		return UnityAds.isInitialized();
	}

	public static boolean UnityAdsIsReady(String placementId)
	{
		return UnityAds.isReady(placementId);
	}

	/**
	 * The numbered logs show how far a call got: 1 on entry, 2 when the activity and instance
	 * exist, 3 once on the UI thread, and 4 just before the SDK is asked to show.
	 */
	public static void UnityAdsShow(final String placementId)
	{
		Log.d(TAG, "UnityAdsShow 1");
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if ((mCocos2dxActivity != null) && (instance != null)) {
			Log.d(TAG, "UnityAdsShow 2");
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "UnityAdsShow 3");
						Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
						if ((mCocos2dxActivity != null) && (instance != null)) {
							Log.d(TAG, "UnityAdsShow 4");
							UnityAds.show(mCocos2dxActivity, placementId);
						}
					}
				}
			);
		}
	}

	/**
	 * Maps the placement state to READY 0, NOT_AVAILABLE 1, DISABLED 2, WAITING 3 and NO_FILL 4;
	 * any other state stays -1. Native code depends on these exact numbers.
	 */
	public static int UnityAdsGetPlacementState(String placementId)
	{
		int state = -1;

		switch (UnityAds.getPlacementState(placementId)) {
			case READY:
				state = 0;
			break;
			case NOT_AVAILABLE:
				state = 1;
			break;
			case DISABLED:
				state = 2;
			break;
			case WAITING:
				state = 3;
			break;
			case NO_FILL:
				state = 4;
			break;
		}

		return state;
	}

	/**
	 * The consent flag is written and committed on the caller's thread; nothing happens when the
	 * activity or instance is missing.
	 */
	public static void UnityAdsSetGDPR(final boolean enabled)
	{
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if ((mCocos2dxActivity != null) && (instance != null)) {
			MetaData gdprMetaData = new MetaData(mCocos2dxActivity);
			gdprMetaData.set("gdpr.consent", enabled);
			gdprMetaData.commit();
		}
	}

	/**
	 * Committed like the GDPR flag, on the caller's thread, and only when both the activity and
	 * the instance exist.
	 */
	public static void UnityAdsSetServerId(String sId)
	{
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if ((mCocos2dxActivity != null) && (instance != null)) {
			PlayerMetaData playerMetaData = new PlayerMetaData(mCocos2dxActivity);
			playerMetaData.setServerId(sId);
			playerMetaData.commit();
		}
	}

	@Override
	public void onUnityAdsReady(final String placementId) {
		// invoke on the GLThread
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnGLThread(
				new Runnable() {
					@Override
					public void run() {
						UnityAdsOnUnityAdsReady(placementId);
					}
				}
			);
		}
	}

	@Override
	public void onUnityAdsStart(final String placementId) {
		// invoke on the GLThread
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnGLThread(
				new Runnable() {
					@Override
					public void run() {
						UnityAdsOnUnityAdsStart(placementId);
					}
				}
			);
		}
	}

	@Override
	public void onUnityAdsFinish(final String placementId, UnityAds.FinishState finishState) {
		// invoke on the GLThread
		// Native codes: ERROR 0, SKIPPED 1, COMPLETED 2, and -1 for any other finish state.
		int state = -1;

		switch (finishState) {
			case ERROR:
				state = 0;
			break;
			case SKIPPED:
				state = 1;
			break;
			case COMPLETED:
				state = 2;
			break;
		}
		// Copied into a final local because the anonymous Runnable can capture only final or
		// effectively final variables, and state is reassigned above.
		final int capturedResultCode = state;

		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnGLThread(
				new Runnable() {
					@Override
					public void run() {
						UnityAdsOnUnityAdsFinish(placementId, capturedResultCode);
					}
				}
			);
		}
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, final String message) {
		// invoke on the GLThread
		// Native codes run 0 to 9 in the case order below, with -1 for unlisted errors. Adding or
		// reordering cases shifts the values native code expects.
		int error = -1;

		switch (unityAdsError) {
			case NOT_INITIALIZED:
				error = 0;
			break;
			case INITIALIZE_FAILED:
				error = 1;
			break;
			case INVALID_ARGUMENT:
				error = 2;
			break;
			case VIDEO_PLAYER_ERROR:
				error = 3;
			break;
			case INIT_SANITY_CHECK_FAIL:
				error = 4;
			break;
			case AD_BLOCKER_DETECTED:
				error = 5;
			break;
			case FILE_IO_ERROR:
				error = 6;
			break;
			case DEVICE_ID_ERROR:
				error = 7;
			break;
			case SHOW_ERROR:
				error = 8;
			break;
			case INTERNAL_ERROR:
				error = 9;
			break;
		}
		// Same reason as the finish handler: the reassigned error variable cannot be captured by
		// the Runnable.
		final int capturedErrorCode = error;

		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnGLThread(
				new Runnable() {
					@Override
					public void run() {
						UnityAdsOnUnityAdsError(capturedErrorCode, message);
					}
				}
			);
		}
	}

	/**
	 * Implemented in the native library and called only from runnables posted to the GL thread.
	 */
	public static native void UnityAdsOnUnityAdsReady(String placementId);
	public static native void UnityAdsOnUnityAdsStart(String placementId);
	public static native void UnityAdsOnUnityAdsFinish(String placementId, int result);
	public static native void UnityAdsOnUnityAdsError(int error, String message);
}
