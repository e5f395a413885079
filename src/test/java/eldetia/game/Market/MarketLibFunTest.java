/*
 * Setup launches MainActivity so that MarketLibFun holds its billing handler, then reads that
 * handler by reflection so each test can set products or a paid purchase. A loopback HTTP server
 * stands in as the purchase-verification endpoint: it queues each request body and replies with
 * the current answer. Game results are read from log entries tagged LayaPlatformCallback. Results
 * that wait on the server arrive asynchronously, so they are polled.
 */
package eldetia.game.Market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import demo.MainActivity;
import googleBilling.GoogleBillingHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The shop as the game calls it, on the billing handler that MainActivity hands to MarketLibFun.
@RunWith(RobolectricTestRunner.class)
public class MarketLibFunTest {
    /**
     * A purchase receipt whose productId matches the one bought in the tests.
     */
    private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_1\"}";
    /**
     * The +, / and = characters make URL encoding of the signature visible in the request body.
     */
    private static final String SIGNATURE = "c2ln+/=";

    private GoogleBillingHandler handler;
    private HttpServer server;
    private String url;
    /**
     * Filled on the server's thread and polled on the test thread, which the blocking queue makes
     * safe to hand across.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * volatile so the server's thread sees the answer the test set before each purchase.
     */
    private volatile String answer;

    @Before
    public void launch() throws IOException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The name must match MarketLibFun's private static field, or reflection fails at run
        // time.
        handler = ReflectionHelpers.getStaticField(MarketLibFun.class, "googleBillingHandler");
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // would throw here.
                requests.add(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                byte[] body = answer.getBytes("UTF-8");
                // Giving the length up front sends the reply with a fixed length instead of
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private static List<ShadowLog.LogItem> gameResults() {
        return ShadowLog.getLogsForTag("LayaPlatformCallback");
    }

    private static JSONObject awaitGameResult(int count) throws Exception {
        // Waits at most 100 × 50 ms, about 5 seconds; if the result still hasn't arrived,
        // get(count - 1) throws.
        for (int i = 0; i < 100 && gameResults().size() < count; i++) {
            Thread.sleep(50);
        }
        return new JSONObject(gameResults().get(count - 1).msg);
    }

    @Test
    public void unpaidAsItStands() throws Exception {
        assertFalse(MarketLibFun.queryGooglePlayInappSupport());

        MarketLibFun.purchaseForGooglePlay("gem_1", "42", url);
        // An unpaid purchase fails at once with its product_id and never contacts the server.
        assertEquals("{\"result\":false,\"product_id\":\"gem_1\"}", gameResults().get(0).msg);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void listsTheProducts() throws Exception {
        handler.setProducts(new String[][]{{"gem_1", "Gems", "$0.99", "A few gems"}});

        // Each row's four strings map, in order, to productId, title, price and description.
        assertEquals("[{\"productId\":\"gem_1\",\"title\":\"Gems\",\"price\":\"$0.99\",\"description\":\"A few gems\"}]",
                MarketLibFun.getProductListForGooglePlay().toString());
    }

    @Test
    public void paidPurchasesAreCheckedByTheServerForEachPlayer() throws Exception {
        handler.setPaidPurchase(DATA, SIGNATURE);
        // Form encoding turns the signature's "+/=" into %2B%2F%3D; the body starts with playerid
        // and then adds this receipt.
        String receipt = "&purchaseData=" + URLEncoder.encode(DATA, "UTF-8") + "&signature=" + URLEncoder.encode(SIGNATURE, "UTF-8");

        // A reply of recode 0 gives a successful result; recode 3 in the second purchase gives a
        // failure.
        answer = "{\"recode\":0}";
        MarketLibFun.purchaseForGooglePlay("gem_1", "42", url);
        assertEquals("playerid=42" + receipt, requests.poll(5, TimeUnit.SECONDS));
        // The server's answer arrives off the test thread, so the first game result is polled for.
        assertTrue(awaitGameResult(1).getBoolean("result"));

        answer = "{\"recode\":3}";
        MarketLibFun.purchaseForGooglePlay("gem_1", "7", url);
        assertEquals("playerid=7" + receipt, requests.poll(5, TimeUnit.SECONDS));
        assertFalse(awaitGameResult(2).getBoolean("result"));
    }

    @Test
    public void paidPurchaseWithoutPlayerGoesStraightToTheGame() throws Exception {
        handler.setPaidPurchase(DATA, SIGNATURE);

        // An empty player id skips verification and returns the receipt and signature to the game
        // at once.
        MarketLibFun.purchaseForGooglePlay("gem_1", "", url);
        JSONObject result = new JSONObject(gameResults().get(0).msg);
        assertTrue(result.getBoolean("result"));
        assertEquals(DATA, result.getString("purchase_data"));
        assertEquals(SIGNATURE, result.getString("data_signature"));
        assertTrue(requests.isEmpty());
    }
}
