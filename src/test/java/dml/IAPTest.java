/*
 * Drives IAP against PlayStore, whose catalog, signing key and queued answers each test sets.
 * Before each test the store is reset to one product, "coins" at 990000 micros, and IAP's static
 * state is cleared; the test then binds as a game would and checks the UnitySendMessage lines sent
 * to the "Shop" object. IAP is only ever given storeKey's public half, so purchases signed with
 * otherKey must fail. Retry timing is checked by moving the main looper's clock by exact
 * milliseconds.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import dml.billing.SignatureVerifier;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PlayStore;

public class IAPTest extends GameTest {
    /**
     * Its public half is what bind() hands IAP, so purchases the store signs with it verify.
     */
    private static KeyPair storeKey;
    /**
     * Never given to IAP, so purchases signed with it fail verification.
     */
    private static KeyPair otherKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        storeKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @Before
    public void freshStoreAndGame() {
        PlayStore.reset();
        PlayStore.addProduct("coins", "100 coins", "A bag of coins", 990000, "USD");
        restartGame();
    }

    /** IAP's state lives in statics, as it does for the life of a game's process. */
    private static void restartGame() {
        // Unbinding first keeps answers from the earlier binding away from the next one. The store
        // is not reset here, so a rebind still sees what was bought.
        IAP.unbind();
        IAP.productIds.clear();
        IAP.inventory = null;
        IAP.setupDone = false;
        IAP.retryCount = 0;
    }

    private static String publicKey() {
        return Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static void bind() {
        IAP.bindAdd("coins");
        IAP.bind(publicKey(), "Shop");
        // Runs the answers already due, so for a store that answers at once IapReady and
        // IapRefresh are sent before bind() returns.
        idle();
    }

    /** Binds to a paying store and buys coins; returns the purchase token. */
    private static String ownCoins() {
        PlayStore.payWith(storeKey.getPrivate());
        bind();
        IAP.purchase("coins");
        idle();
        return IAP.getPurchaseDetails("coins").getPurchaseToken();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastMessage() {
        List<String> messages = messages();
        return messages.get(messages.size() - 1);
    }

    private JSONObject lastJson(String method) throws Exception {
        // Messages read "Shop <method> <json>"; the assertion message shows the real last line
        // when the method differs.
        String prefix = "Shop " + method + " ";
        assertTrue(lastMessage(), lastMessage().startsWith(prefix));
        return new JSONObject(lastMessage().substring(prefix.length()));
    }

    @Test
    public void bindSendsReadyThenTheOwnedPurchases() throws Exception {
        PlayStore.payWith(storeKey.getPrivate());
        bind();
        // A binding sends IapReady and then IapRefresh with the owned purchases as a JSON array,
        // empty before any purchase.
        assertEquals(List.of("Shop IapReady ok", "Shop IapRefresh []"), messages());
        IAP.purchase("coins");
        idle();

        // The buffer keeps the messages of both bindings, so the second IapReady is second from
        // last, followed by a refresh that lists the purchase the store still holds.
        restartGame();
        bind();
        List<String> messages = messages();
        assertEquals("Shop IapReady ok", messages.get(messages.size() - 2));
        JSONArray owned = new JSONArray(lastMessage().substring("Shop IapRefresh ".length()));
        assertEquals(1, owned.length());
        assertEquals("coins", owned.getJSONObject(0).getString("productId"));
        assertTrue(IAP.isPurchased("coins"));
    }

    @Test
    public void productDetailsComeFromTheCatalog() {
        assertFalse(IAP.hasProductDetails("coins"));
        bind();
        assertTrue(IAP.hasProductDetails("coins"));
        assertFalse(IAP.hasProductDetails("gems"));
        SkuDetailsHolder details = IAP.getProductDetails("coins");
        assertEquals("coins", details.getSku());
        assertEquals("100 coins", details.getTitle());
        assertEquals("A bag of coins", details.getDescription());
        assertEquals("$0.99", details.getPrice());
        assertEquals("USD", details.getCurrencyCode());
        // Both come from 990000 micros: 990000 / 1,000,000 = 0.99, shown as $0.99.
        assertEquals(0.99, details.getPriceAmount(), 1e-9);
    }

    @Test
    public void paidPurchaseIsSentAndOwned() throws Exception {
        PlayStore.payWith(storeKey.getPrivate());
        bind();
        assertFalse(IAP.isPurchased("coins"));
        IAP.purchase("coins");
        idle();

        // The answer carries the order id as transactionId, the token, the signed purchase JSON as
        // transaction and its signature, which verifies against storeKey; a new purchase is not
        // yet acknowledged.
        JSONObject purchased = lastJson("IapPurchased");
        Purchase purchase = IAP.getPurchaseDetails("coins");
        assertTrue(IAP.isPurchased("coins"));
        assertTrue(IAP.hasPurchaseDetails("coins"));
        assertEquals("coins", purchased.getString("productId"));
        assertEquals(purchase.getOrderId(), purchased.getString("transactionId"));
        assertEquals(purchase.getPurchaseToken(), purchased.getString("token"));
        assertFalse(purchased.getBoolean("acknowledged"));
        assertEquals("coins", new JSONObject(purchased.getString("transaction")).getString("productId"));
        assertTrue(SignatureVerifier.verify(publicKey(), purchased.getString("transaction"), purchased.getString("signature")));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        // With no paying key set the store answers USER_CANCELED, and the error text ends with
        // that code, 1.
        bind();
        IAP.purchase("coins");
        idle();
        JSONObject failed = lastJson("IapPurchaseFailed");
        assertEquals(BillingResponseCode.USER_CANCELED, failed.getInt("code"));
        assertEquals("No payment was made( response code: 1 )", failed.getString("error"));
        assertFalse(IAP.isPurchased("coins"));
    }

    @Test
    public void badSignatureFailsThePurchaseAndLeavesItOutOfTheInventory() throws Exception {
        // Signed with otherKey, so the purchase fails with code -2001; after a rebind the refresh
        // still leaves it out, although the store holds it.
        PlayStore.payWith(otherKey.getPrivate());
        bind();
        IAP.purchase("coins");
        idle();
        JSONObject failed = lastJson("IapPurchaseFailed");
        assertEquals("coins", failed.getString("productId"));
        assertEquals(-2001, failed.getInt("code"));
        assertFalse(IAP.isPurchased("coins"));

        restartGame();
        bind();
        assertEquals("Shop IapRefresh []", lastMessage());
        assertFalse(IAP.isPurchased("coins"));
    }

    @Test
    public void consumeOwnedOnly() throws Exception {
        String token = ownCoins();
        IAP.consume("coins");
        idle();
        assertEquals(token, lastJson("IapConsumed").getString("token"));
        assertFalse(IAP.isPurchased("coins"));
        // A consumed product is no longer owned, so the second consume fails and its message
        // carries only the product id.
        IAP.consume("coins");
        idle();
        assertEquals("Shop IapConsumeFailed coins", lastMessage());
    }

    @Test
    public void acknowledgeOwnedOnly() throws Exception {
        String token = ownCoins();
        IAP.acknowledge("coins");
        idle();
        assertEquals(token, lastJson("IapAcknowledged").getString("token"));
        IAP.acknowledge("gems");
        idle();
        assertEquals("Shop IapAcknowledgeFailed gems", lastMessage());
    }

    @Test
    public void unbindDropsLateAnswers() {
        IAP.bindAdd("coins");
        IAP.bind(publicKey(), "Shop");
        // Unbinding before any answer runs; ten seconds of looper time later nothing has reached
        // the game.
        IAP.unbind();
        idleFor(10000);
        assertTrue(messages().isEmpty());
    }

    @Test
    public void transientErrorsAreRetriedWithBackoff() {
        // Two transient errors are queued. Traced: the first retry is due 1000 ms after bind
        // (idleFor 999 sends nothing, 1 more runs it) and meets ERROR; the second is due 2000 ms
        // after that (1999, then 1) and succeeds. retryCount is 0 again afterwards.
        PlayStore.answerNext(BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ERROR);
        bind();
        idleFor(999);
        assertTrue(messages().isEmpty());
        idleFor(1);
        idleFor(1999);
        assertTrue(messages().isEmpty());
        idleFor(1);
        assertEquals(List.of("Shop IapReady ok", "Shop IapRefresh []"), messages());
        assertEquals(0, IAP.retryCount);
    }

    @Test
    public void billingUnavailableEndsWithoutIapReady() {
        // This code is not retried: after 600000 ms, ten minutes, of looper time IapReady has
        // still not been sent.
        PlayStore.answerNext(BillingResponseCode.BILLING_UNAVAILABLE);
        bind();
        idleFor(600000);
        assertTrue(messages().isEmpty());
    }

    @Test
    public void queryErrorThatIsNotRetriedEndsInIapReadyWithTheFailure() {
        // Setup succeeds but the purchases query fails with code 5. Nothing is sent during bind;
        // one second later IapReady carries the failure text instead of "ok", and no IapRefresh
        // follows.
        PlayStore.answerNext(BillingResponseCode.OK, BillingResponseCode.DEVELOPER_ERROR);
        bind();
        assertTrue(messages().isEmpty());
        idleFor(1000);
        assertEquals(List.of("Shop IapReady onQueryInventoryFinished() Purchases query failed( response code: 5 )"), messages());
    }
}
