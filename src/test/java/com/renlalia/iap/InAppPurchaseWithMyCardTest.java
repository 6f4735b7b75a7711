/*
 * Takes InAppPurchaseWithMyCard from setup through payment and consumption, with its AuthCode
 * requests sent to a GameServer's url(). The store opens the pay screen as request 9999, and the
 * test answers it through MainActivity's onActivityResult. Each listener callback is kept as a
 * string in events, so steps check the newest entry or the whole list.
 */
package com.renlalia.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renlalia.main.Game;
import com.renlalia.main.MainActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.beltetia.paymentsdk.MyCardPayActivity;
import tw.com.beltetia.paymentsdk.baseLib.Config;
import tw.com.beltetia.paymentsdk.baseLib.SharedPreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseWithMyCardTest {
    /**
     * The second entry repeats gem100 and the third is not JSON. Setup still succeeds, gem100
     * keeps its first name, and no product comes from "not json".
     */
    private static final String[] PRODUCTS = {"{\"Id\":\"gem100\",\"Name\":\"100 gems\",\"Price\":\"30\"}",
            "{\"Id\":\"gem100\",\"Name\":\"again\"}", "not json", "{\"Id\":\"gem500\",\"Name\":\"500 gems\"}"};
    private final InAppPurchaseWithMyCard store = InAppPurchaseWithMyCard.Instance();
    private final GameServer server = new GameServer();
    private final MainActivity activity = Game.start();
    private final List<String> events = new ArrayList<>();

    private final InAppPurchaseWithMyCard.InitializationCompletedListener setup = new InAppPurchaseWithMyCard.InitializationCompletedListener() {
        public void OnSuccess() { events.add("setup"); }
        public void OnFailure(int code, String msg) { events.add("setup " + code); }
        public void OnPurchaseData(Purchase purchase) { events.add("receipt " + purchase.getProductId() + " " + purchase.getFacTradeSeq()); }
    };
    private final InAppPurchaseWithMyCard.PurchaseCompletedListener pay = new InAppPurchaseWithMyCard.PurchaseCompletedListener() {
        public void OnSuccess(Purchase purchase) { events.add("paid " + purchase.getProductId() + " " + purchase.getFacTradeSeq()); }
        public void OnFailure(int code, String msg) { events.add(code + " " + msg); }
    };
    private final InAppPurchaseWithMyCard.ConsumeCompletedListener consume = new InAppPurchaseWithMyCard.ConsumeCompletedListener() {
        public void OnSuccess(String productId, String trade) { events.add("consumed " + productId + " " + trade); }
        public void OnFailure(int code, String msg) { events.add("consume " + code); }
    };

    public InAppPurchaseWithMyCardTest() throws Exception {
        // JUnit builds one instance per test, so Dispose here resets the shared store before each
        // test. Without it, an earlier setup would survive and the uninitialized failures would
        // not appear.
        store.Dispose();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private void setup(String customerId, String url) {
        store.Setup(PRODUCTS, true, "fac", customerId, url, setup, true);
    }

    /** Waits for the AuthCode request; answers the pay screen that it opens, if it opens. */
    private Intent payScreen(String id) throws Exception {
        int before = events.size();
        store.payForProduct(id, pay);
        return awaitScreen(before);
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round. It returns the intent
     * of the first screen started, which must use request code 9999, or null once a listener event
     * arrives or time runs out. The events parameter hides the field and holds the count to
     * compare against.
     */
    private Intent awaitScreen(int events) throws Exception {
        for (int i = 0; i < 500 && this.events.size() == events; i++) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(9999, started.requestCode);
                return started.intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void setupLoadsProductsAndHandsOverStoredReceipts() throws Exception {
        setup("player1", server.url() + "/mycard/authcode");
        assertEquals("[setup]", events.toString());
        assertEquals("100 gems", store.getProductDetail("gem100").getName());
        assertEquals("500 gems", store.getProductDetail("gem500").getName());
        assertNull(store.getProductDetail("not json"));

        // The pay screen stand-in answers unpaid.
        Intent screen = payScreen("gem100");
        assertTrue(screen.getBooleanExtra("isTest", false));
        // The payment SDK's own activity is built from that intent, and its result code and intent
        // are fed back to MainActivity under 9999.
        MyCardPayActivity payActivity = Robolectric.buildActivity(MyCardPayActivity.class, screen).setup().get();
        ShadowActivity answer = shadowOf(payActivity);
        shadowOf(activity).callOnActivityResult(9999, answer.getResultCode(), answer.getResultIntent());
        assertEquals("0 Unpaid: the MyCard pay screen is a stand-in.", last());

        // A paid answer, as the real pay screen gives it.
        payScreen("gem500");
        String paid = "{\"returnCode\":1,\"payResult\":3,\"facTradeSeq\":\"hotm1\",\"amount\":150}";
        // The store reports this JSON, put under Config.PaySDK_Result, as paid, taking facTradeSeq
        // as the trade sequence.
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, paid));
        assertEquals("paid gem500 hotm1", last());

        events.clear();
        // Setting up again for the same customer hands the stored, unconsumed gem500 receipt to
        // OnPurchaseData before OnSuccess.
        setup("player1", server.url() + "/mycard/authcode");
        assertEquals("[receipt gem500 hotm1, setup]", events.toString());

        store.consumeForProduct("gem500", consume);
        assertEquals("consumed gem500 hotm1", last());
        // Consuming removes the receipt, so a second consume fails with 803 and PurchasesList.json
        // is left as an empty JSON array.
        store.consumeForProduct("gem500", consume);
        assertEquals("consume 803", last());
        assertEquals("[]", new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "PurchasesList.json").toPath())));
    }

    @Test
    public void failures() throws Exception {
        // Before any Setup, both paying and consuming fail with 800.
        store.payForProduct("gem100", pay);
        assertEquals("800 MyCardSDK is not initialization.", last());
        store.consumeForProduct("gem100", consume);
        assertEquals("consume 800", last());

        setup("player1", server.url() + "/mycard/authcode");
        store.payForProduct("gem999", pay);
        assertEquals("801 Product not found! (gem999)", last());

        store.payForProduct("gem100", pay);
        // A second purchase of the same product while the first still waits is refused with 802.
        // The first one still opens its screen, and a cancel answers it with code 1.
        store.payForProduct("gem100", pay);
        assertEquals("802 'gem100' product buy processed.", last());
        assertNotNull(awaitScreen(events.size()));
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_CANCELED, null);
        assertEquals("1 User canceled.", last());

        setup("", server.url() + "/mycard/authcode");
        assertNull(payScreen("gem100"));
        assertEquals("880 id and CustomerId are required.", last());

        setup("player1", server.url() + "/authorization");
        assertNull(payScreen("gem100"));
        // Pointing at another path gives an 882 failure, so only that code is checked.
        assertTrue(last(), last().startsWith("882 "));

        String gone = server.url();
        // With the server stopped, the AuthCode request gets no result and the purchase fails with
        // 881, opening no screen.
        server.stop();
        setup("player1", gone + "/mycard/authcode");
        assertNull(payScreen("gem100"));
        assertEquals("881 Request 'AuthGlobal' result is null.", last());
    }

    @Test
    public void paymentSdkPreferences() {
        SharedPreferencesManager preferences = new SharedPreferencesManager(activity);
        // A missing key, and every key after RemoveAll, reads back as the string "null".
        assertEquals("null", preferences.getData("token"));
        preferences.putData("token", "abc");
        assertEquals("abc", preferences.getData("token"));
        preferences.RemoveAll();
        assertEquals("null", preferences.getData("token"));
    }
}
