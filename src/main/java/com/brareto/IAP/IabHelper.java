/*
 * Wraps the version 3 billing service binder for setup, inventory queries, purchases and
 * consumption. startSetup must report success before querying, buying or consuming, or
 * checkSetupDone throws IllegalStateException. queryInventoryAsync and consumeAsync post their
 * service calls to the main looper and clear the async flag before calling their listeners;
 * launchPurchaseFlow instead leaves the flag set until handleActivityResult sees its request code,
 * so the host has to forward activity results here. A purchase from the inventory or from the buy
 * screen is accepted only if verifyPurchase passes.
 */
package com.brareto.IAP;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.app.PendingIntent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Speaks the Play Store's in-app billing API version 3 over the bound billing service. Every
 * purchase must carry a signature that verifies against the app's public key, or it is refused.
 * One async operation runs at a time; its work is posted to the main looper, and its listener is
 * called from there.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Codes 0 and up come from the store; the negative codes from -1001 are this helper's own, and
     * getResponseDesc describes both.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * Indexed by store response code, so RESPONSE_DESCS[7] describes code 7; the order must follow
     * the codes.
     */
    private static final String[] RESPONSE_DESCS = {
            "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Purchase comes before result here, the reverse of the purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync while another operation runs; checked, so callers must handle it.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so posted queries and consumes, and the listeners they call, run
     * on the main thread whatever thread started them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared when it disconnects.
     */
    private IInAppBillingService mService;
    /**
     * True only after isBillingSupported answered OK; cleared on disconnect.
     */
    private boolean mSetupDone = false;
    /**
     * Guards the one-operation rule; mAsyncOperation names the running operation for the exception
     * message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * These two hold the pending purchase flow so handleActivityResult can match and answer it; a
     * null listener means no flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the binding is not tied to one activity.
        mContext = ctx.getApplicationContext();
        // Decoded afresh by each verification, not here.
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service; the listener hears whether it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A RemoteException becomes -1001, which fails setup like any other non-OK
                    // answer.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any answer but 0 leaves setup undone, so later operations throw
                // IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Setup counts as off until the service connects again and onServiceConnected
                // passes its check once more.
                mService = null;
                mSetupDone = false;
            }
        };
        // The package is set explicitly because Android rejects implicit intents for bindService.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means nothing was bound and no connection callback will come, so the
        // listener hears code 3 at once on the caller's thread.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of the owned SKUs and of
     * moreItemSkus. Subscriptions are not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Both checks run on the caller's thread before anything is posted, so their exceptions
        // reach the caller directly.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Details are fetched only after the purchases succeed, since the owned SKUs
                    // are part of that query.
                    result = queryPurchases(inv);
                    if (result.isSuccess() && querySkuDetails) result = querySkuDetails(inv, moreItemSkus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                // The flag is cleared before the listener runs, so the listener may start another
                // operation, such as consuming a purchase it found.
                flagEndAsync();
                // On failure the listener gets a null inventory, even if some purchases had been
                // added.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Pages through owned items: each getPurchases call returns one page and a continuation token,
     * and the loop asks again with that token until it is null or empty. A purchase whose
     * signature fails is logged and left out while the query still succeeds; one whose JSON does
     * not parse fails the whole query with -1002.
     */
    private IabResult queryPurchases(Inventory inv) throws RemoteException {
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            // A bundle without RESPONSE_CODE reads as 0, which is OK.
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Purchase data and signatures are paired by index.
            for (int i = 0; i < data.size(); ++i) {
                if (!verifyPurchase(data.get(i), signatures.get(i))) {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding: " + data.get(i));
                    continue;
                }
                try {
                    // Stored under its order id, so two purchases with the same order id leave
                    // only the later one.
                    inv.addPurchase(new Purchase(data.get(i)));
                } catch (JSONException e) {
                    return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Queries one set of SKUs, the owned ones first and then moreSkus, with the LinkedHashSet
     * dropping repeats while keeping first order. Example: owned a and b plus moreSkus b and c
     * give ITEM_ID_LIST a, b, c.
     */
    private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException {
        Set<String> skus = new LinkedHashSet<>();
        for (Purchase p : inv.getAllPurchases()) skus.add(p.getSku());
        if (moreSkus != null) skus.addAll(moreSkus);
        // With nothing to ask for, no service call is made and the result is still success.
        if (skus.isEmpty()) return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        // Each detail is stored under its SKU; a requested SKU the store does not return gets no
        // entry.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            try {
                inv.addSkuDetails(new SkuDetails(json));
            } catch (JSONException e) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad SKU details: " + json);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Opens the store's buy screen for the SKU; the result reaches the listener through
     * handleActivityResult for requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // The developer payload is empty and the item type is inapp.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored only on the OK path, just before the buy screen starts; the async flag
                // stays set until handleActivityResult clears it, so no other operation can start
                // while the screen is open.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The store's buy screen is started for a result, which comes back to the activity
                // under requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // The non-OK and exception paths end here: the flag is cleared and the listener, if given,
        // hears the failure at once on the caller's thread.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Finishes the purchase flow launched with requestCode: returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, leaves all state untouched, so the host
        // can offer any activity result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared, and the flag ended, before any answer, so a repeated
        // result for the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();

        // Checks run from the outer result inward: cancel, any other non-OK result code, missing
        // data, then the store's own code, missing fields and the signature. Example: RESULT_OK
        // with a RESPONSE_CODE extra of 7 reports code 7, which getResponseDesc gives as 7:Item
        // already owned.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, leaving the data and signature to decide.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
        } else {
            try {
                // Only the Purchase constructor can throw JSONException here, so a parse failure
                // is reported as -1002 instead.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /** Consumes the purchase at the store, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Purchase stores an empty string when purchaseToken is absent, so the isEmpty
                // test is what turns that case into -1007 without calling the service.
                String token = purchase.getToken();
                if (token == null || token.isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        // The store's code is passed through as the result, so any non-zero
                        // answer, e.g. 8, reads as a failure.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                // Cleared before the listener runs, as in the inventory query, so the listener may
                // start another operation.
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** Describes a billing response code, or one of this helper's own negative codes. */
    public static String getResponseDesc(int code) {
        // Store codes 0 to 8 use the table, e.g. 4 gives 4:Item unavailable; a code past the
        // table, such as 9, and unlisted negatives fall to the default, e.g. 9:Unknown.
        if (code >= 0 && code < RESPONSE_DESCS.length) return code + ":" + RESPONSE_DESCS[code];
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return code + ":Missing token";
            default: return code + ":Unknown";
        }
    }

    /** True only when the signature is the app key's SHA1withRSA signature of the data. */
    private boolean verifyPurchase(String signedData, String signature) {
        // The key is decoded and rebuilt on each call; any exception, such as undecodable Base64
        // or a malformed key, is logged and counted as not verified.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes checked are the UTF-8 of the JSON exactly as the store sent it, so the
            // text must not be re-serialized before this check.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Unchecked, unlike flagStartAsync, so callers are not forced to handle it.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * The flag is set before any work is posted, so a second call made before the first runs is
     * refused.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears only the flag and its name, leaving any pending purchase listener and request code in
     * place, so a later matching result is still delivered.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }
}
