/*
 * Connects the OneSignal push SDK to native Cocos2d-x code through static entry points, each of
 * which is posted to the UI thread before it calls the SDK. Results come back through SDK
 * callbacks, which are posted again to the GL thread, turned into JSON strings, and passed to the
 * native methods at the end of the class. The static instance is set by the constructor, and
 * OneSignalInit does nothing until an object has been created. Tag, id and notification requests
 * are answered only asynchronously through those native callbacks, never by a return value.
 */
package com.brareto.OneSignal;

import android.content.Context;
import android.util.Log;

import com.brareto.BraretoPlugin;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoOneSignal extends BraretoPlugin
{
	/**
	 * Log tag used by init for its debug output.
	 */
	public static String TAG = "BraretoOneSignal";
	/**
	 * Holds the most recently constructed object; it stays null until the constructor runs.
	 */
	public static BraretoOneSignal instance = null;

	/**
	 * Registers this object as the shared instance so that the static OneSignalInit can reach the
	 * private init.
	 */
	public BraretoOneSignal()
	{
		instance = this;
	}

	/**
	 * Expects config shaped like {"android":{"OneSignal":{"project_number":"...","id":"..."}}}.
	 * Parsing happens on the UI thread, so a missing key only prints a stack trace there and the
	 * SDK is left uninitialised, with no error returned to the caller.
	 */
	public static void OneSignalInit(final String config) {
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// The activity and instance are checked again because they may have
						// changed between posting this runnable and running it.
						Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
						if ((mCocos2dxActivity != null) && (instance != null)) {
							try {
								JSONObject osObj = new JSONObject(config).getJSONObject("android").getJSONObject("OneSignal");
								instance.init(osObj.getString("project_number"), osObj.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			);
		}
	}

	/**
	 * The tags arrive later through OneSignalOnGetTags, always as a string; a null tag object is
	 * sent as "{}".
	 */
	public static void OneSignalGetTags() {
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						// The SDK may run this handler on its own thread, so it is posted to the
						// GL thread before native code is touched.
						OneSignal.getTags(new OneSignal.GetTagsHandler() {
							@Override
							public void tagsAvailable(final JSONObject tags) {
								Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
								if (mCocos2dxActivity != null) {
									mCocos2dxActivity.runOnGLThread(
										new Runnable() {
											@Override
											public void run() {
												if (tags == null) {
													OneSignalOnGetTags("{}");
												} else {
													OneSignalOnGetTags(tags.toString());
												}
											}
										}
									);
								}
							}
						});
					}
				}
			);
		}
	}

	/**
	 * Deleting reuses the OneSignalOnSendTag callback, so native code tells the two operations
	 * apart only by its own bookkeeping; the key is echoed so replies can be matched to requests.
	 */
	public static void OneSignalDeleteTag(final String key) {
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						OneSignal.deleteTag(key, new OneSignal.ChangeTagsUpdateHandler() {
							@Override
							public void onSuccess(final JSONObject jsonObject) {
								Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
								if (mCocos2dxActivity != null) {
									mCocos2dxActivity.runOnGLThread(
										new Runnable() {
											@Override
											public void run() {
												if (jsonObject == null) {
													OneSignalOnSendTag(true, key, "{}");
												} else {
													OneSignalOnSendTag(true, key, jsonObject.toString());
												}
											}
										}
									);
								}
							}

							@Override
							public void onFailure(final OneSignal.SendTagsError sendTagsError) {
								Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
								if (mCocos2dxActivity != null) {
									mCocos2dxActivity.runOnGLThread(
										new Runnable() {
											@Override
											public void run() {
												// On failure the body is the error message as given,
												// which need not be JSON, or "{}" when the error or
												// its message is null.
												if (sendTagsError == null) {
													OneSignalOnSendTag(false, key, "{}");
												} else {
													String str = "{}";
													if (sendTagsError.getMessage() != null) {
														str = sendTagsError.getMessage();
													}
													OneSignalOnSendTag(false, key, str);
												}
											}
										}
									);
								}
							}
						});
					}
				}
			);
		}
	}

	/**
	 * Sends a single tag as a one-entry object, so ("level","5") becomes {"level":"5"}. If put
	 * throws JSONException, the trace is printed and no callback reaches native code.
	 */
	public static void OneSignalSendTag(final String key, final String str_value)
	{
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jObject = new JSONObject().put(key, str_value);
							OneSignal.sendTags(jObject, new OneSignal.ChangeTagsUpdateHandler() {
								@Override
								public void onSuccess(final JSONObject jsonObject) {
									Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
									if (mCocos2dxActivity != null) {
										mCocos2dxActivity.runOnGLThread(
											new Runnable() {
												@Override
												public void run() {
													if (jsonObject == null) {
														OneSignalOnSendTag(true, key, "{}");
													} else {
														OneSignalOnSendTag(true, key, jsonObject.toString());
													}
												}
											}
										);
									}
								}

								@Override
								public void onFailure(final OneSignal.SendTagsError sendTagsError) {
									Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
									if (mCocos2dxActivity != null) {
										mCocos2dxActivity.runOnGLThread(
											new Runnable() {
												@Override
												public void run() {
													if (sendTagsError == null) {
														OneSignalOnSendTag(false, key, "{}");
													} else {
														String str = "{}";
														if (sendTagsError.getMessage() != null) {
															str = sendTagsError.getMessage();
														}
														OneSignalOnSendTag(false, key, str);
													}
												}
											}
										);
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			);
		}
	}

	/**
	 * Runs on the caller's thread with no UI-thread hop and no result callback.
	 */
	public static void OneSignalSetEmail(String e_mail)
	{
		OneSignal.setEmail(e_mail);
	}

	/**
	 * Runs directly on the caller's thread as well; the SDK call is made with no thread hop.
	 */
	public static void OneSignalSetSubscription(boolean enabled)
	{
		OneSignal.setSubscription(enabled);
	}

	/**
	 * The body string is handed straight to the SDK on the caller's thread. The response JSON is
	 * forwarded with a success flag that marks which handler fired.
	 */
	public static void OneSignalPostNotification(String body)
	{
		OneSignal.postNotification(body, new OneSignal.PostNotificationResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
				if (mCocos2dxActivity != null) {
					mCocos2dxActivity.runOnGLThread(
						new Runnable() {
							@Override
							public void run() {
								OneSignalOnPostNotification(true, jsonObject.toString());
							}
						}
					);
				}
			}

			@Override
			public void onFailure(final JSONObject jsonObject) {
				Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
				if (mCocos2dxActivity != null) {
					mCocos2dxActivity.runOnGLThread(
						new Runnable() {
							@Override
							public void run() {
								OneSignalOnPostNotification(false, jsonObject.toString());
							}
						}
					);
				}
			}
		});
	}

	/**
	 * The player id and registration id are delivered later, together, through
	 * OneSignalOnIdsAvailable on the GL thread.
	 */
	public static void OneSignalIdsAvailable()
	{
		Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		if (mCocos2dxActivity != null) {
			mCocos2dxActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
							@Override
							public void idsAvailable(final String userId, final String registrationId) {
								Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
								if (mCocos2dxActivity != null) {
									mCocos2dxActivity.runOnGLThread(
										new Runnable() {
											@Override
											public void run() {
												OneSignalOnIdsAvailable(userId, registrationId);
											}
										}
									);
								}
							}
						});
					}
				}
			);
		}
	}

	/**
	 * Initialises the SDK with the application context, so the SDK does not hold the activity.
	 * Both handlers convert the SDK object to a JSON string on the GL thread before passing it to
	 * native code.
	 */
	private void init(String googleProjectNumber, final String appId) {
		Log.d(TAG, googleProjectNumber);
		Log.d(TAG, appId);
		Context context = Cocos2dxActivity.getContext().getApplicationContext();
		OneSignal.init(
			context,
			googleProjectNumber,
			appId,
			new OneSignal.NotificationOpenedHandler() {
				@Override
				public void notificationOpened(final OSNotificationOpenResult osNotificationOpenResult) {
					Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
					if (mCocos2dxActivity != null) {
						mCocos2dxActivity.runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									OneSignalOnNotificationOpened(osNotificationOpenResult.toJSONObject().toString());
								}
							}
						);
					}
				}
			},
			new OneSignal.NotificationReceivedHandler() {
				@Override
				public void notificationReceived(final OSNotification osNotification) {
					Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
					if (mCocos2dxActivity != null) {
						mCocos2dxActivity.runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									OneSignalOnNotificationReceived(osNotification.toJSONObject().toString());
								}
							}
						);
					}
				}
			}
		);
	}

	/**
	 * Implemented in the native library; this class calls these only from runnables on the GL
	 * thread.
	 */
	public static native void OneSignalOnGetTags(String body);
	public static native void OneSignalOnSendTag(Boolean success, String key, String body);
	public static native void OneSignalOnPostNotification(boolean success, String body);
	public static native void OneSignalOnNotificationOpened(String body);
	public static native void OneSignalOnNotificationReceived(String body);
	public static native void OneSignalOnIdsAvailable(String player_id, String registration_id);
}
