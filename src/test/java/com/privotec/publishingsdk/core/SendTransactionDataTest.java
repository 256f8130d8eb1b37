/*
 * Checks that sendTransactionData turns a subscription JSON into a POST to the subscription-start
 * path and, when analytics is configured, a subscriptionStarted event. The helper sets the
 * http.proxyHost and http.proxyPort system properties so plain HTTP goes through the game's local
 * server. Because those properties and DeltaDNA are shared by the whole process, they are cleared
 * in finally along with stopping the game.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.analytics.AnalyticsImplTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendTransactionDataTest {
    /** Starts the game with the sections, reports a subscription, asserts it reached the server and the game's analytics, if any. */
    private void subscriptionIsReported(boolean analytics, String title) throws Exception {
        UnityGame game = new UnityGame();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(game.server.getPort()));
        try {
            game.start(game.psdkJson(analytics ? AnalyticsImplTest.analytics(game, "tt-subscriptions", "") : ""));
            game.resumeAndReady();
            // trialPeriod is sent as the string "True" and must reach the server as the JSON
            // boolean true.
            game.serviceManager.sendTransactionData("{\"productId\":\"vip\",\"price\":\"4.99\",\"currency\":\"USD\","
                    + "\"transactionId\":\"t-2\",\"originalTransactionId\":\"t-1\",\"trialPeriod\":\"True\",\"title\":\"" + title + "\"}");
            // [^\n]* keeps every match inside one logged request, so productId, title and
            // trialPeriod must all be in the same subscription-start body.
            assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString()
                    .matches("(?s).*POST /subscriptions/subscription-start \\{[^\\n]*\"productId\":\"vip\"[^\\n]*\"title\":\"" + title + "\"[^\\n]*\"trialPeriod\":true.*"), 10000));
            // !analytics short-circuits, so without analytics the subscriptionStarted check is
            // skipped.
            assertTrue(!analytics || UnityGame.idleUntil(() -> game.server.requests.toString().contains("\"eventName\":\"subscriptionStarted\""), 10000));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            game.stop();
            AnalyticsImplTest.stopDeltaDna();
        }
    }

    @Test
    public void subscriptionIsReported() throws Exception {
        subscriptionIsReported(true, "VIP");
    }

    @Test
    public void subscriptionIsReportedWithoutAnalytics() throws Exception {
        subscriptionIsReported(false, "VIP");
    }

    @Test
    public void aSubscriptionTitledInAnotherScriptReachesTheServerWhole() throws Exception {
        // The title is placed in the match pattern as given, so non-Latin characters must reach
        // the server unchanged.
        subscriptionIsReported(false, "VIP 月額");
    }

    @Test
    public void aReportToAnAddressTheServerLacksComesBackWithItsStatus() throws Exception {
        UnityGame game = new UnityGame();
        try {
            game.start(game.psdkJson(""));
            // Posts directly through HttpConnector to a path the server doesn't serve; the pair's
            // first value carries the HTTP status.
            Pair<Integer, String> answer = new HttpConnector().postData("localhost:" + game.server.getPort() + "/subscriptions/subscription-renewal", "{}", 30000, true);
            assertEquals(404, (int) answer.first);
        } finally {
            game.stop();
        }
    }
}
