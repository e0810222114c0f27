/*
 * Drives in-app billing for a game running in a Cocos2dxActivity and reports every outcome back to
 * native callbacks as JSON strings. IAPInit reads a public key and product ids from a config, then
 * on the UI thread creates the billing helper, runs setup and queries the inventory. The inventory
 * listener stores the Inventory and reports product details and owned purchases. IAPPurchase
 * launches a purchase for a product in that inventory, and IAPFinishTransaction consumes an owned
 * purchase. Billing calls are posted to the UI thread and all reports to the GL thread, and shared
 * state lives on the single static instance.
 */
package com.brareto.IAP;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.util.Log;

import com.brareto.BraretoPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraretoIAP extends BraretoPlugin {

	/**
	 * The same request code comes back through onActivityResult, which passes it on to the helper
	 * along with the result data.
	 */
	private static final int RC_REQUEST = 10001; // request code for the purchase flow

    private static final String TAG = "BraretoIAP";

	private IabHelper mHelper;
    /**
     * Stays null until the first successful inventory query. IAPPurchase and IAPFinishTransaction
     * do nothing while it is null.
     */
    private Inventory mInventory = null;
    @SuppressLint("StaticFieldLeak")
	private static BraretoIAP instance = null;

    /**
     * Set just before a purchase flow is launched and cleared when the flow fails to launch or
     * when the finish listener runs. The listener uses it as the product id when no Purchase
     * object comes back.
     */
    private String purchasingSku = null;

    /**
     * On failure, only IAPOnProductRequestFailure is sent. On success, the inventory is stored,
     * one array holding every product's details is sent, and then one IAPOnRecord follows for each
     * owned purchase.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            final Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                mCocos2dxActivity.runOnGLThread(new Runnable(){
                    @Override
                    public void run(){
                        IAPOnProductRequestFailure("Failed to query inventory");
                    }
                });
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            mInventory = inventory;

            final JSONArray jsonArr = new JSONArray();

            // The array order follows the iteration order of the inventory's detail map, not the
            // order of ids in the config.
            for(Map.Entry<String, SkuDetails> entry : mInventory.mSkuMap.entrySet()) {
                Log.d(TAG, entry.getKey() + "/" + entry.getValue().getPrice());
                SkuDetails skuDetail = entry.getValue();
                jsonArr.put(jsonFromSku(skuDetail));
            }

            // The product list is posted before the per-purchase records, so the game receives it
            // first in the GL thread's queue.
            mCocos2dxActivity.runOnGLThread(new Runnable(){
                @Override
                public void run(){
                    IAPOnProductRequestSuccess(jsonArr.toString());
                }
            });
            List<Purchase> purchases = mInventory.getAllPurchases();
            Log.d(TAG, "purchase history:..." + purchases.size());
            for( Purchase purchase: purchases){
                final SkuDetails sku = mInventory.getSkuDetails(purchase.getSku());

                // An owned purchase whose product details were not part of the query sends no
                // record.
                if (sku != null) {
					final String jsonSku = jsonFromPurchaseAndSku(purchase, sku).toString();
					Log.d(TAG, "record:..." + jsonSku);
					mCocos2dxActivity.runOnGLThread(new Runnable(){
						@Override
						public void run(){
							IAPOnRecord(jsonSku);
						}
					});
                }
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
        {
            String skuId;
            if(purchase == null){

                // A null purchase, for example on a failed flow, falls back to the id saved when
                // the flow was launched.
                skuId = instance.purchasingSku;
            }else{
                skuId = purchase.getSku();
            }

            // This is cleared before the early returns below, so every finished flow leaves no
            // stale id behind.
            instance.purchasingSku = null;


            final SkuDetails sku = mInventory.getSkuDetails(skuId);
            // If the id is not in the inventory, the game gets no callback of any kind for this
            // flow.
            if(sku == null)
                return;

            final Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
            if(mCocos2dxActivity == null)
                return;
            // Success needs both an OK result and a Purchase object. Anything else takes the
            // failure branch, whose JSON carries empty transaction fields.
            if (result.isSuccess() && purchase != null) {

                Log.d(TAG, "Success!");


                final String jsonSku = jsonFromPurchaseAndSku(purchase, sku).toString();

                // Adding the purchase lets IAPFinishTransaction find it later by the transactionID
                // string the game receives, which is the order id.
                instance.mInventory.addPurchase(purchase);
                mCocos2dxActivity.runOnGLThread(new Runnable(){
                    @Override
                    public void run(){
                        IAPOnSuccess(jsonSku);
                        // A new purchase is reported twice with identical JSON: as a success and
                        // as a record, the same shape the inventory query uses for owned
                        // purchases.
                        IAPOnRecord(jsonSku);
                    }
                });
            }
            else {
                Log.d(TAG, "Error purchasing: " + result);
                final String jsonSku = jsonFromSku(sku).toString();
                // Only the user-cancel response code becomes IAPOnCancelled. Every other failure
                // code becomes IAPOnFailure.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED){ // cancel!

                    mCocos2dxActivity.runOnGLThread(new Runnable(){
                        @Override
                        public void run(){
                            IAPOnCancelled(jsonSku);

                        }
                    });
                }else{
                    mCocos2dxActivity.runOnGLThread(new Runnable(){
                        @Override
                        public void run(){
                            IAPOnFailure(jsonSku);

                        }
                    });
                }
            }
        }
    };

    public BraretoIAP(){
        Log.d(TAG, "BraretoIAP ctor");
    	instance = this;
    }

	private static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	private static void LogD(String msg) {
		Log.d(TAG, msg);
	}
	
	//-----------
	//--- 1.Init
	public static void IAPInit(String config) {
		LogD("IAPInit");
		if(instance != null){
            LogD("IAPInit 2");

            String appKey = null;
            List<String> itemList = new ArrayList<>();


            try {
                LogD("IAPInit 3");

                JSONObject iap = new JSONObject(config).getJSONObject("android").getJSONObject("iap");
                JSONObject items = iap.getJSONObject("items");
                appKey = iap.getString("key");
                Iterator<String> keys = items.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    if ( items.get(key) instanceof JSONObject ) {
                        String sku = items.getJSONObject(key).getString("id");
                        Log.d(TAG, sku);
                        itemList.add(sku);
                    }
                }

                LogD("IAPInit 4");



            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (appKey != null) {
                instance.init(appKey, itemList);
            }
		}
		
	}
	
	/**
	 * Each callback receives a JSON string built by jsonFromSku or jsonFromPurchaseAndSku. The
	 * exception is the product request failure, which receives a plain message.
	 */
	public native static void IAPOnProductRequestSuccess(String info);
	public native static void IAPOnProductRequestFailure(String error);
	public native static void IAPOnSuccess(String transactionID);	
	public native static void IAPOnFailure(String transactionID);
	public native static void IAPOnCancelled(String transactionID);
	public native static void IAPOnRestored(String transactionID);
	public native static void IAPOnRestoreComplete(Boolean ok, String error);
    public native static void IAPOnRecord(String transactionID);

	
	//--------------------
	//--- 2.Finish transaction, only used for consumable product that costed successful per time, e.g. virtual coins
	@SuppressLint("ApplySharedPref")
	public static void IAPFinishTransaction(final String transactionId) {
        Log.d(TAG, "IAPFinishTransaction:.." + transactionId);
        Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if(mCocos2dxActivity != null) {
            mCocos2dxActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null && instance.mHelper != null && instance.mInventory != null) {
                        Purchase p = instance.mInventory.getPurchase(transactionId);
                        if (p != null) {
                            try {
                                instance.mHelper.consumeAsync(p, instance.mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "finish transaction error");
                        }
                    }

                }
            });
        }
    }
    /**
     * A successful consume removes the purchase from the inventory by order id, so finishing the
     * same id a second time logs an error. A failed consume leaves the purchase in place for a
     * retry.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                if(purchase != null){
                    mInventory.removePurchase(purchase.getOrderId());
                }

            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Only initWithKey is posted here. The catch covers getting the context and posting, not the
     * setup that runs later on the UI thread.
     */
    public void init(final String appKey, final List<String> itemList) {
    	LogD("init highday IAP invoked ");

        try {
            final Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
            if(mCocos2dxActivity != null) {
                mCocos2dxActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initWithKey(appKey, itemList);
                    }
                });
            }
        } catch (Exception e) {
            LogE("Developer info is wrong!", e);
        }
	}

	/**
	 * priceValue is the price in micros divided by 1,000,000.0, so 990000 becomes 0.99. The
	 * transaction fields are empty strings so the JSON has the same keys as a purchase record.
	 */
	private static JSONObject jsonFromSku(SkuDetails sku) {
		JSONObject ret = new JSONObject();

		try {
			ret.put("id", sku.getSku());
			ret.put("name", sku.getTitle());
			ret.put("priceValue", sku.getPriceAmountMicros() / 1000000.0);
            ret.put("price", sku.getPrice());
            ret.put("currencyCode", sku.getPriceCurrencyCode());

			ret.put("description", sku.getDescription());
            ret.put("transactionID", "");
            ret.put("receipt", "");
            ret.put("receiptCipheredPayload", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

    //-----------
    //--- 3.Purchase
    public static void IAPPurchase(final String skuId) throws RemoteException {
        LogD("purchase invoked ");

        final Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        if(mCocos2dxActivity != null) {
            mCocos2dxActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The context is read again on the UI thread, and the null check on it below
                    // guards the flow launch.
                    final Cocos2dxActivity mCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    if (instance != null && instance.mInventory != null && instance.mHelper != null && mCocos2dxActivity != null) {
                        final SkuDetails skuDetail = instance.mInventory.getSkuDetails(skuId);
                        final JSONObject jsonObj = jsonFromSku(skuDetail);
                        if (!instance.networkReachable()) {
                            mCocos2dxActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    IAPOnFailure(jsonObj.toString());
                                }
                            });
                        } else {
                            String iapId = skuDetail.getSku();

                            try {
                                // Saved before the launch so the finish listener can name the
                                // product even if it gets no Purchase back.
                                instance.purchasingSku = iapId;
                                instance.mHelper.launchPurchaseFlow(mCocos2dxActivity, iapId, RC_REQUEST, instance.mPurchaseFinishedListener);
                            } catch (IllegalStateException e) {
                                LogD("Please retry in a few seconds.");
                                instance.purchasingSku = null;
                                // Before reporting failure, the helper's flagEndAsync is called so
                                // that a later purchase attempt is not blocked by this aborted
                                // one.
                                instance.mHelper.flagEndAsync();
                                mCocos2dxActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IAPOnFailure(jsonObj.toString());
                                    }
                                });
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                instance.purchasingSku = null;
                                e.printStackTrace();
                                mCocos2dxActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IAPOnFailure(jsonObj.toString());
                                    }
                                });
                            }

                        }
                    }

                }
            });
        }
    }

    /**
     * Returns true only when an active network exists and reports itself available. Any exception
     * while checking counts as unreachable.
     */
    private boolean networkReachable()
	{
		boolean bRet = false;
		try 
		{
			ConnectivityManager conn = (ConnectivityManager)Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = null;
			if(conn != null){
				netInfo = conn.getActiveNetworkInfo();
			}
			if(netInfo != null && netInfo.isAvailable()){
				bRet = true;
			}else{
				bRet = false;
			}
		} catch(Exception e) {
			LogE("Fail to check network status", e);
		}
		LogD("NetWork reachable : " + bRet);
		return bRet;
	}
    /**
     * A setup failure is only logged. No callback reaches the game, mInventory stays null, and
     * later purchases do nothing.
     */
    private void initWithKey(final String base64EncodedPublicKey, final List<String> additionalSkuList) {
        Log.d(TAG, "Creating IAB helper.");



        mHelper = new IabHelper(Cocos2dxActivity.getContext(), base64EncodedPublicKey);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)  {

                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // Requests full details for the configured ids, which are needed for the
                    // product list and for every later lookup by product id.
                    mHelper.queryInventoryAsync(true, additionalSkuList, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Uses the same keys as jsonFromSku, with the order id, the purchase's original JSON and its
     * developer payload filling the three transaction fields.
     */
    private static JSONObject jsonFromPurchaseAndSku(Purchase purchase, SkuDetails sku) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", sku.getSku());
            ret.put("name", sku.getTitle());
            ret.put("priceValue", sku.getPriceAmountMicros() / 1000000.0);
            ret.put("price", sku.getPrice());
            ret.put("currencyCode", sku.getPriceCurrencyCode());

            ret.put("description", sku.getDescription());
            ret.put("transactionID", purchase.getOrderId());
            ret.put("receipt", purchase.getOriginalJson());
            ret.put("receiptCipheredPayload", purchase.getDeveloperPayload());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        // Results that arrive before initWithKey has created the helper are ignored.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
