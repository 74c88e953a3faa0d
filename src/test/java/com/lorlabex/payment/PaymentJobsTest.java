/*
 * Drives the payment bridges as Unity would, by passing UnityHost.exec a command made of a bridge
 * class, a method and a JSON argument array, then reading the JSON each callback received through
 * lastJson or messages. BillingClient.listProduct sets the store's catalogue and answerNextFlow
 * sets how the store answers a purchase flow. The Google Play tests run the same products through
 * two bridges, which answer under different callback names. The channel tests feed a config naming
 * three channels and check each channel's recorded MESSAGES list.
 */
package com.lorlabex.payment;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.lorlabex.payment.mycard.KGMyCardPayImpl;
import com.lorlabex.payment.razer.KGPayRazer;
import com.lorlabex.payment.webpay.KGWebPayImpl;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.widget.KGViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The payment bridges as Unity calls them: Google Play (two bridges) and the channel payments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class PaymentJobsTest {

    /**
     * Each prefix ends in a space so that appending a method name and its argument array forms a
     * whole command.
     */
    static final String GOOGLE = "com.lorlabex.payment.google.unity.UnityBridge ";
    static final String SDK = "com.lorlabex.sdk.UnityBridge ";
    static final String PAY = "com.lorlabex.payment.unity.UnityBridge ";
    /**
     * Three channels are configured; gameUid uid-7 is the value each channel's answer is checked
     * to echo.
     */
    static final String CHANNELS = "{\"userInfo\":{\"gameId\":\"g-7\",\"paymentId\":\"pay-7\",\"gameUid\":\"uid-7\","
            + "\"fpid\":\"fp-7\",\"lang\":\"th\"},\"screenOffset\":12,\"payChannelInfo\":"
            + "[{\"payChannel\":\"web_pay\"},{\"payChannel\":\"razer\"},{\"payChannel\":\"mycard\"}]}";

    @Test
    public void googleBridgeListsProductsCancelsRefusesUnlistedAndDeliversAPurchaseThatGoesThrough() throws Exception {
        UnityHost.start(new Intent());
        // Prices are given in micros: 990,000 / 1,000,000 = 0.99, expected back as "$0.99" and as
        // "0.99" in price_amount_micros.
        BillingClient.listProduct("gems_100", "inapp", "100 Gems", "A pile of gems", "USD", 990_000);
        BillingClient.listProduct("vip_subscription_month", "subs", "VIP", "Monthly VIP", "EUR", 4_990_000);
        exec(GOOGLE + "setGameObject [\"KGGooglePay\"]");
        exec(GOOGLE + "paymentInit [[\"gems_100\",\"vip_subscription_month\"]]");
        JSONObject init = lastJson("nativeInitFinishCallback");
        assertEquals(0, init.getInt("errorCode"));
        Map<String, JSONObject> products = byId(init.getJSONArray("products"));
        assertEquals(2, products.size());
        assertEquals("100 Gems", products.get("gems_100").getString("title"));
        assertEquals("$0.99", products.get("gems_100").getString("price"));
        assertEquals("0.99", products.get("gems_100").getString("price_amount_micros"));
        assertEquals("EUR", products.get("vip_subscription_month").getString("price_currency_code"));

        // With no answer set, the flow answers 52002, the code the mapping test gives for a user
        // cancel.
        exec(GOOGLE + "pay [\"gems_100\",\"player-7\"]");
        assertEquals(52002, lastJson("nativePayFinishCallback").getInt("errorCode"));
        // gems_500 was not in the init list, so it is refused with 52001.
        exec(GOOGLE + "pay [\"gems_500\",\"player-7\"]");
        assertEquals(52001, lastJson("nativePayFinishCallback").getInt("errorCode"));

        // Set before each pay that must succeed; later tests set it again before each purchase.
        BillingClient.answerNextFlow(BillingResponseCode.OK);
        exec(GOOGLE + "pay [\"gems_100\",\"player-7\"]");
        JSONObject bought = lastJson("nativePayFinishCallback");
        assertEquals(0, bought.getInt("errorCode"));
        assertEquals("gems_100", bought.getString("productId"));
        assertEquals("player-7", bought.getString("payload"));
        assertTrue(bought.getString("order_id").startsWith("GPA."));
        assertTrue(bought.getString("signature").length() > 100);
        // The token field must match purchaseToken inside the purchase's original JSON.
        assertEquals(bought.getString("token"), new JSONObject(bought.getString("original_json")).getString("purchaseToken"));

        // The whole bought object is passed back as the consume argument, and the answer carries
        // its order_id.
        exec(GOOGLE + "consumePurchase [" + bought + "]");
        JSONObject consumed = lastJson("nativeConsumeFinishCallback");
        assertEquals(0, consumed.getInt("errorCode"));
        assertEquals(bought.getString("order_id"), consumed.getString("order_id"));
    }

    @Test
    public void sdkBridgeGoesToTheSameGooglePlayCodeAndAnswersThroughKgsdksHandler() throws Exception {
        UnityHost.start(new Intent());
        BillingClient.listProduct("gems_300", "inapp", "300 Gems", "A chest of gems", "USD", 2_490_000);
        exec(SDK + "setGameObjectName [\"KGSDK\"]");
        exec(SDK + "paymentInit [[\"gems_300\"]]");
        JSONObject init = lastJson("paymentInitFinishCallback");
        // 2,490,000 micros becomes "$2.49".
        assertEquals("$2.49", init.getJSONArray("products").getJSONObject(0).getString("price"));

        exec(SDK + "pay [\"gems_300\",\"player-8\"]");
        assertEquals(52002, lastJson("payFinishCallback").getInt("errorCode"));
        BillingClient.answerNextFlow(BillingResponseCode.OK);
        exec(SDK + "pay [\"gems_300\",\"player-8\"]");
        JSONObject bought = lastJson("payFinishCallback");
        assertEquals("player-8", bought.getString("payload"));

        exec(SDK + "consumePurchase [" + bought + "]");
        assertEquals(bought.getString("order_id"), lastJson("consumePuchaseFinishCallback").getString("order_id"));
    }

    @Test
    public void channelPaymentsAreCreatedByNameAndAnswerUnpaid() throws Exception {
        UnityHost.start(new Intent());
        exec(PAY + "setGameObject [\"KGPayment\"]");
        // An empty config is answered with code 1001.
        exec(PAY + "initWithConfig [\"\"]");
        assertEquals(1001, lastJson("nativeSoutheastAsiaCallback").getInt("code"));

        // setLang is sent before a real config; after init every channel's latest message carries
        // "vi", so messages sent early reach each channel.
        exec(PAY + "sendMessageToPayment [{\"method\":\"setLang\",\"lang\":\"vi\"}]");
        exec(PAY + "initWithConfig [" + CHANNELS + "]");
        for (List<JSONObject> received : Arrays.asList(KGWebPayImpl.MESSAGES, KGPayRazer.MESSAGES, KGMyCardPayImpl.MESSAGES)) {
            assertEquals("vi", received.get(received.size() - 1).getString("lang"));
        }

        for (String channel : new String[]{"web_pay", "razer", "mycard"}) {
            // A pay takes the channel name, an order object and a third string; each channel
            // answers -1, its name, the gameUid from config and the order as a JSON string.
            exec(PAY + "pay [\"" + channel + "\",{\"orderId\":\"o-" + channel + "\"},\"cargo\"]");
            JSONObject answer = lastJson("nativeSoutheastAsiaCallback");
            assertEquals(-1, answer.getInt("code"));
            assertEquals(channel, answer.getString("payChannel"));
            assertEquals("uid-7", answer.getString("gameUid"));
            assertEquals("o-" + channel, new JSONObject(answer.getString("order")).getString("orderId"));
        }
        // A channel that the config does not list is answered with 1002.
        exec(PAY + "pay [\"paypal\",{\"orderId\":\"o-paypal\"},\"cargo\"]");
        assertEquals(1002, lastJson("nativeSoutheastAsiaCallback").getInt("code"));

        // A view tagged with KGPay's class name as its window group is the kind
        // cleanAllKGPaymentWindow removes; settle lets it attach first.
        KGViewGroup window = new KGViewGroup(UnityHost.launcher);
        window.setWindowGroup(KGPay.class.getName());
        UnityHost.launcher.addContentView(window, new ViewGroup.LayoutParams(100, 100));
        UnityHost.settle();
        exec(PAY + "cleanAllKGPaymentWindow []");
        assertNull(window.getParent());
    }

    // Rules the jobs rest on.

    @Test
    public void billingResponsesMapToTheGamesErrorCodesAndAnOwnedProductIsHandedOverAgain() throws Exception {
        UnityHost.start(new Intent());
        BillingClient.listProduct("coins_50", "inapp", "50 Coins", "Coins", "USD", 490_000);
        exec(GOOGLE + "setGameObject [\"KGGooglePay\"]");
        exec(GOOGLE + "paymentInit [[\"coins_50\"]]");
        // Pairs of store response code and the errorCode the game receives; five service or
        // availability codes all map to 52006.
        int[][] cases = {
                {BillingResponseCode.SERVICE_TIMEOUT, 52006}, {BillingResponseCode.FEATURE_NOT_SUPPORTED, 52006},
                {BillingResponseCode.SERVICE_DISCONNECTED, 52006}, {BillingResponseCode.SERVICE_UNAVAILABLE, 52006},
                {BillingResponseCode.BILLING_UNAVAILABLE, 52006}, {BillingResponseCode.USER_CANCELED, 52002},
                {BillingResponseCode.ITEM_UNAVAILABLE, 52003}, {BillingResponseCode.DEVELOPER_ERROR, 52007},
                {BillingResponseCode.ITEM_NOT_OWNED, 52004}, {BillingResponseCode.ERROR, 52005}};
        for (int[] c : cases) {
            BillingClient.answerNextFlow(c[0]);
            exec(GOOGLE + "pay [\"coins_50\",\"p\"]");
            assertEquals("billing code " + c[0], c[1], lastJson("nativePayFinishCallback").getInt("errorCode"));
        }

        // Bought but not consumed: a second purchase is refused as owned, and the next init hands it over again.
        BillingClient.answerNextFlow(BillingResponseCode.OK);
        exec(GOOGLE + "pay [\"coins_50\",\"p\"]");
        JSONObject bought = lastJson("nativePayFinishCallback");
        // The repeat pay sets no answer and is expected to fail with 52004.
        exec(GOOGLE + "pay [\"coins_50\",\"p\"]");
        assertEquals(52004, lastJson("nativePayFinishCallback").getInt("errorCode"));
        exec(GOOGLE + "paymentInit [[\"coins_50\"]]");
        // The next init replays the unconsumed purchase as a pay callback equal to the original.
        assertEquals(bought.toString(), lastJson("nativePayFinishCallback").toString());
        exec(GOOGLE + "consumePurchase [" + bought + "]");
        // After the consume, a further init adds no pay callback, so the count stays the same.
        int handedOver = messages("nativePayFinishCallback").size();
        exec(GOOGLE + "paymentInit [[\"coins_50\"]]");
        assertEquals(handedOver, messages("nativePayFinishCallback").size());
    }

    @Test
    public void idsNamingASubscriptionAreQueriedAsSubscriptionsAndTheRestAsInAppProducts() throws Exception {
        UnityHost.start(new Intent());
        BillingClient.listProduct("vip_monthly", "subs", "VIP", "No marker in its id", "USD", 2_990_000);
        BillingClient.listProduct("starter_subscription_box", "inapp", "Starter box", "In-app, marker in its id", "USD", 990_000);
        BillingClient.listProduct("pass_subscription_season", "subs", "Season pass", "A season", "USD", 9_990_000);
        exec(GOOGLE + "setGameObject [\"KGGooglePay\"]");
        exec(GOOGLE + "paymentInit [[\"vip_monthly\",\"starter_subscription_box\"]]");
        // vip_monthly is queried as in-app and starter_subscription_box as a subscription, so
        // neither is found and init fails with 52001.
        assertEquals(52001, lastJson("nativeInitFinishCallback").getInt("errorCode"));

        exec(GOOGLE + "paymentInit [[\"vip_monthly\",\"starter_subscription_box\",\"pass_subscription_season\"]]");
        JSONArray products = lastJson("nativeInitFinishCallback").getJSONArray("products");
        // Only pass_subscription_season matches both its marker and its listed type, so it is the
        // only product returned.
        assertEquals(1, products.length());
        // 9,990,000 micros becomes "$9.99".
        assertEquals("$9.99", products.getJSONObject(0).getString("price"));
        assertEquals("9.99", products.getJSONObject(0).getString("price_amount_micros"));

        // A subscription is bought with its offer: without one the store refuses it as a developer error (52007).
        BillingClient.answerNextFlow(BillingResponseCode.OK);
        exec(GOOGLE + "pay [\"pass_subscription_season\",\"p\"]");
        assertEquals("pass_subscription_season", lastJson("nativePayFinishCallback").getString("productId"));
    }

    @Test
    public void messagesBeforeInitAreKeptAndReplayedOldestFirstThenGoStraightToTheChannels() throws Exception {
        UnityHost.start(new Intent());
        exec(PAY + "setGameObject [\"KGPayment\"]");
        // An empty config leaves the channels uncreated, so the next two messages are held: the
        // web pay list does not grow.
        exec(PAY + "initWithConfig [\"\"]");
        int before = KGWebPayImpl.MESSAGES.size();
        exec(PAY + "sendMessageToPayment [{\"n\":1}]");
        exec(PAY + "sendMessageToPayment [{\"n\":2}]");
        assertEquals(before, KGWebPayImpl.MESSAGES.size());

        // The real config replays held messages oldest first, and the message sent after init goes
        // straight through.
        exec(PAY + "initWithConfig [" + CHANNELS + "]");
        exec(PAY + "sendMessageToPayment [{\"n\":3}]");
        List<JSONObject> got = KGWebPayImpl.MESSAGES.subList(before, KGWebPayImpl.MESSAGES.size());
        assertEquals("[{\"n\":1}, {\"n\":2}, {\"n\":3}]", got.toString());
        // Razer holds the very same object as web pay, so one message object is shared by all
        // channels.
        assertSame(got.get(2), KGPayRazer.MESSAGES.get(KGPayRazer.MESSAGES.size() - 1));
    }

    /**
     * Keys products by productId; if an id repeated, only its last product would be kept.
     */
    private static Map<String, JSONObject> byId(JSONArray products) throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < products.length(); i++) {
            map.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i));
        }
        return map;
    }
}
