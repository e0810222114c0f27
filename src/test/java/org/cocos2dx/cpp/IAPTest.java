/*
 * Checks the in-app billing bridge against the game's store. Before each test, the store is
 * stocked with two products. Each test then initialises with a public key and an item map, then
 * buys, finishes or queries. A purchase completes only when the test calls the store's pay with a
 * private key and feeds the data back as result 10001. The bridge checks the signature against the
 * init key, so paying with any other key pair is refused. Callbacks carry product JSON, which arg
 * parses.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

public class IAPTest extends GameTest {
    static final String COINS = "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"100 coins\"}";
    static final String GEMS = "{\"productId\":\"gems_10\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"10 gems\"}";
    /**
     * One RSA pair for the whole class; its public half goes into INIT, so only purchases signed
     * with its private half verify.
     */
    static final KeyPair KEYS = keys();

    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key is the Base64 of the public key's encoded form with no line breaks, and items is
     * JSON object text mapping names to product ids.
     */
    static String init(KeyPair keys, String items) {
        return "IAPInit {\"android\":{\"iap\":{\"key\":\"" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\",\"items\":" + items + "}}}";
    }

    static final String INIT = init(KEYS, "{\"coins\":{\"id\":\"coins_100\"},\"gems\":{\"id\":\"gems_10\"}}");

    @Before
    public void stockTheStore() throws Exception {
        // JUnit runs this after GameTest.startGame, so both products are in the catalogue before
        // any init.
        run("product " + COINS, "product " + GEMS);
    }

    /** Buys coins_100, paid with the keys, and returns the callbacks. */
    private List<String> buy(KeyPair keys) throws Exception {
        run("IAPPurchase coins_100");
        // Request 10001 is the one the buy screen is launched with, and -1 is Activity.RESULT_OK;
        // the following empty run only collects the callbacks this result caused.
        game.result(10001, -1, game.store.pay(keys.getPrivate()));
        return run();
    }

    private static JSONObject arg(String call) throws Exception {
        // Keeps the text between the first (" and the last two characters, that is, the JSON
        // argument of a one-argument callback such as IAPOnSuccess("{...}").
        return new JSONObject(call.substring(call.indexOf("(\"") + 2, call.length() - 2));
    }

    @Test
    public void initReportsBothProducts() throws Exception {
        List<String> calls = run(INIT);
        assertEquals(1, calls.size());
        // Strips IAPOnProductRequestSuccess(" and the closing ") to leave the JSON array.
        JSONArray products = new JSONArray(calls.get(0).substring("IAPOnProductRequestSuccess(\"".length(), calls.get(0).length() - 2));
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(0);
        // priceValue is checked as 0.99 against the 990000 micros in COINS, and name against its
        // title.
        assertEquals("coins_100 Coins 0.99 $0.99 USD 100 coins", coins.getString("id") + " " + coins.getString("name") + " "
                + coins.getDouble("priceValue") + " " + coins.getString("price") + " " + coins.getString("currencyCode") + " "
                + coins.getString("description"));
        // Queried products carry empty transaction fields; concatenating them checks all three in
        // one assertion.
        assertEquals("", coins.getString("transactionID") + coins.getString("receipt") + coins.getString("receiptCipheredPayload"));
        assertEquals("gems_10", products.getJSONObject(1).getString("id"));
    }

    @Test
    public void initNeedsKeyAndItemsAndAnItemWithoutIdEndsTheList() throws Exception {
        // Without a key, init reports nothing at all.
        assertEquals(List.of(), run("IAPInit {\"android\":{\"iap\":{\"items\":{\"coins\":{\"id\":\"coins_100\"}}}}}"));
        // The bad item has no id, so the list stops there: coins_100 is reported and gems_10,
        // listed after it, is not.
        List<String> calls = run(init(KEYS, "{\"coins\":{\"id\":\"coins_100\"},\"bad\":{},\"gems\":{\"id\":\"gems_10\"}}"));
        assertTrue(calls.get(0), calls.get(0).contains("coins_100") && !calls.get(0).contains("gems_10"));
    }

    @Test
    public void failedQueryIsReported() throws Exception {
        // Any code but OK makes the store answer the query with only that code and no details
        // list.
        game.store.setQueryError(6);
        assertEquals(List.of("IAPOnProductRequestFailure(\"Failed to query inventory\")"), run(INIT));
    }

    @Test
    public void buyScreenCancelledOrUnpaidFails() throws Exception {
        run(INIT, "IAPPurchase coins_100");
        assertEquals(10001, shadowOf(game.activity).getLastIntentSenderRequest().requestCode);
        List<String> cancelled = run("result 10001 0");
        assertTrue(cancelled.get(0), cancelled.get(0).startsWith("IAPOnCancelled(\"{\"id\":\"coins_100\""));
        // The store's buy screen never pays, so RESULT_OK alone brings no purchase data and fails
        // with the same product JSON that the cancel gave.
        List<String> unpaid = run("IAPPurchase coins_100", "result 10001 -1");
        assertEquals(List.of(cancelled.get(0).replace("IAPOnCancelled", "IAPOnFailure")), unpaid);
    }

    @Test
    public void noNetworkFailsAtOnce() throws Exception {
        run(INIT);
        // With no active network the purchase fails before any buy screen opens.
        shadowOf((ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> calls = run("IAPPurchase coins_100");
        assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith("IAPOnFailure("));
    }

    @Test
    public void paidPurchaseSucceedsWithItsTransaction() throws Exception {
        run(INIT);
        List<String> calls = buy(KEYS);
        assertEquals(2, calls.size());
        JSONObject success = arg(calls.get(0));
        // Success is followed by a record callback with the same argument.
        assertEquals(calls.get(0).replace("IAPOnSuccess", "IAPOnRecord"), calls.get(1));
        assertEquals("coins_100", success.getString("id"));
        JSONObject receipt = new JSONObject(success.getString("receipt"));
        // transactionID is the receipt's orderId, and receiptCipheredPayload is its
        // developerPayload.
        assertEquals(receipt.getString("orderId"), success.getString("transactionID"));
        assertEquals(receipt.getString("developerPayload"), success.getString("receiptCipheredPayload"));
    }

    @Test
    public void purchaseWhoseSignatureFailsIsRefused() throws Exception {
        run(INIT);
        // A freshly made key pair differs from the init key, so only a failure is reported.
        List<String> calls = buy(keys());
        assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith("IAPOnFailure("));
    }

    @Test
    public void purchaseLaunchedWhileAnotherRunsFails() throws Exception {
        run(INIT, "IAPPurchase coins_100");
        // The coins_100 buy screen is still open, so buying gems_10 fails at once.
        List<String> calls = run("IAPPurchase gems_10");
        assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith("IAPOnFailure(\"{\"id\":\"gems_10\""));
    }

    @Test
    public void ownedPurchasesAreRecordedAtInit() throws Exception {
        run(INIT);
        String transaction = arg(buy(KEYS).get(0)).getString("transactionID");
        // Init again finds the owned purchase, and its second callback carries the earlier
        // transaction.
        List<String> calls = run(INIT);
        assertEquals(2, calls.size());
        assertEquals(transaction, arg(calls.get(1)).getString("transactionID"));
    }

    @Test
    public void finishedTransactionIsConsumedOnce() throws Exception {
        run(INIT);
        String transaction = arg(buy(KEYS).get(0)).getString("transactionID");
        run("IAPFinishTransaction " + transaction);
        // After the finish the store owns nothing, so the consume reached the store.
        assertEquals(0, game.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        run("IAPFinishTransaction " + transaction);
        // A second finish of the same transaction shows up only in the log.
        assertTrue(logs("BraretoIAP").contains("finish transaction error"));
    }

    @Test
    public void failedConsumeKeepsThePurchase() throws Exception {
        run(INIT);
        JSONObject success = arg(buy(KEYS).get(0));
        // Consuming straight at the store takes the purchase away from under the bridge, so its
        // own consume fails.
        game.store.consumePurchase(3, "", new JSONObject(success.getString("receipt")).getString("purchaseToken"));
        run("IAPFinishTransaction " + success.getString("transactionID"), "IAPFinishTransaction " + success.getString("transactionID"));
        // The failed consume keeps the transaction, so the second finish tries the consume again
        // and logs the same error, not finish transaction error.
        assertEquals(2, logs("BraretoIAP").stream().filter(m -> m.startsWith("Error while consuming")).count());
    }
}
