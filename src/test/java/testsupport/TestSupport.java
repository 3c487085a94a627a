/*
 * Helpers shared by the Robolectric tests. They steer the SDK to local HTTP servers through the
 * gamesdk.hosts system property, run the main looper until an asynchronous result arrives, and
 * read back messages captured by ShadowLog. startServer keeps one GameServer for the whole JVM,
 * while answerEmptyJson starts a new server on each call that the caller must stop. Whichever of
 * the two ran last decides where the hosts property points.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

import standin.server.GameServer;

/** What the tests share: the stand-in game server, waiting on the main looper, and the logs. */
public final class TestSupport {
    /**
     * Lives for the whole JVM and is never stopped here; reads and writes happen under
     * startServer's class lock.
     */
    private static GameServer server;

    private TestSupport() {
    }

    /** Starts the stand-in game server once and points the SDK's hosts at it. */
    public static synchronized GameServer startServer() {
        if (server == null) {
            try {
                server = GameServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // Set on every call, not only the first, so a test that earlier used answerEmptyJson gets
        // the hosts pointed back at the shared server.
        System.setProperty("gamesdk.hosts", server.hosts());
        return server;
    }

    /**
     * Points the SDK's hosts at a server that answers every request with 200 and the body {}, and
     * adds each request to requests as "path body".
     */
    public static HttpServer answerEmptyJson(List<String> requests) throws IOException {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.getResponseHeaders().set("Server", "GOMO");
            // The length 2 is the byte count of the {} body; a different body needs a matching
            // length.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        empty.start();
        int port = empty.getAddress().getPort();
        System.setProperty("gamesdk.hosts", "api.example=127.0.0.1:" + port + ",pay.example=127.0.0.1:" + port);
        return empty;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a result posted during that idle counts at once; fail
            // throws, which ends the loop.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                // The pause lets other threads, such as the HTTP handlers, post their results
                // before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages logged under a tag so far, e.g. "Unity" or "StatisticsManager". */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
