package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertTrue;

import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.unity.UnityPurchaseValidationDelegate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PurchaseValidationImplTest {
    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        game.stop();
    }

    /** Starts the game with the receipt validation hosts (plain http, as workWithHttps is false) reached through a proxy on this machine. */
    private PurchaseValidation start(String sections, int proxyPort) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        game.start(game.psdkJson(sections));
        game.resumeAndReady();
        return game.serviceManager.getPurchaseValidationService();
    }

    /** What the game's OnValidateResponse gets for a purchase token. */
    private String validate(PurchaseValidation validation, String token) {
        game.syncMessages.clear();
        validation.validateReceiptAndReport(new UnityPurchaseValidationDelegate(), token, "0.99", "USD", "gems");
        assertTrue(UnityGame.idleUntil(() -> !game.syncMessages.isEmpty(), 10000));
        assertTrue(game.syncMessages.get(0).startsWith("OnValidateResponse("));
        return game.syncMessages.get(0);
    }

    @Test
    public void validOnlyForAPurchaseTheServerVerifies() {
        PurchaseValidation validation = start("", game.server.getPort());
        game.server.paidTokens.add("token-paid");
        assertTrue(validate(validation, "token-paid").contains("\"valid\":true"));
        assertTrue(validate(validation, "token-unpaid").contains("\"valid\":false"));
    }

    @Test
    public void answerWithAForgedNonceIsNotValid() throws Exception {
        HttpServer forger = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        forger.createContext("/check", exchange -> {
            byte[] body = "{\"verified\":true,\"nonce_alt\":\"forged\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        try {
            assertTrue(validate(start("", forger.getAddress().getPort()), "token-paid").contains("\"valid\":false"));
        } finally {
            forger.stop(0);
        }
    }

    @Test
    public void serverFailureGivesTheConfiguredAnswer() {
        PurchaseValidation validation = start("\"purchaseValidation\":{\"responseInCaseServerFailure\":true}", 1);
        assertTrue(validate(validation, "token-paid").contains("\"valid\":true"));
    }
}
