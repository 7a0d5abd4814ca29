/*
 * Tests of Server, each run against a com.sun HttpServer on a free local port. Its endpoints
 * answer, fail with 404, hang, drop the connection, stream a large body or return JSON. A test
 * calls Server's TaServer_ methods as the engine would, waits with awaitCall for the callback it
 * expects, and checks the recorded text. A reply shows there as body, byte length, and the slot or
 * id passed in, with -1 for no slot. Before each test Server's static conn is reset and its user
 * agent set; afterwards the latch frees any /slow request still hanging and the server stops.
 */
package com.velvivia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvivia.game.GameTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs Server as the engine calls it against an HTTP server on 127.0.0.1.
 */
public class ServerTest extends GameTest {

	private final Server server = new Server();
	/**
	 * Holds the first two /slow requests; only stopHttp counts it down, so during a test those two
	 * get no reply for 60 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Request counts per endpoint; each test gets fresh counters, since JUnit makes a new instance
	 * for each test.
	 */
	private final AtomicInteger slowHits = new AtomicInteger();
	private final AtomicInteger flakyHits = new AtomicInteger();
	private HttpServer http;
	private String base;

	@Before
	public void startHttp() throws IOException {
		// Cleared so that nothing a previous test left in Server's static field carries into this
		// one.
		ReflectionHelpers.setStaticField(Server.class, "conn", null);
		Server.TaServer_SetUserAgent("test agent");
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool rather than the default dispatcher thread, so a hanging /slow request does not
		// hold up the others.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/ok", exchange -> reply(exchange, 200, "hello"));
		http.createContext("/missing", exchange -> reply(exchange, 404, "gone"));
		// Echoes method, Content-Type, User-Agent and body, separated by spaces, so one reply
		// string shows all that Server sent.
		http.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ exchange.getRequestHeaders().getFirst("User-Agent") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		http.createContext("/slow", exchange -> {
			// The first two requests hang until the test releases them; later ones are echoed.
			if (slowHits.incrementAndGet() <= 2) {
				try {
					release.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			reply(exchange, 200, exchange.getRequestMethod() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		});
		http.createContext("/flaky", exchange -> {
			// The first two connections are dropped without a reply.
			if (flakyHits.incrementAndGet() <= 2) {
				// Closing before any response headers drops the connection with no reply.
				exchange.close();
			} else {
				reply(exchange, 200, "third time");
			}
		});
		http.createContext("/dlc", exchange -> reply(exchange, 200, "x".repeat(3000)));
		http.createContext("/iap", exchange -> reply(exchange, 200,
				"{\"platform\":1,\"gameId\":7,\"verified\":1,\"error\":0}"));
		http.start();
		// The real port is known only after binding, so the base URL is built here.
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stopHttp() {
		// Frees any /slow handler still waiting; stop(0) then stops at once.
		release.countDown();
		http.stop(0);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length sent is the UTF-8 byte count, which the callbacks report.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void getWithoutASlotAnswersWithTheBodyOrTheStatus() throws Exception {
		server.TaServer_Get(base + "/ok", -1);
		// "hello" is 5 bytes; -1 is the slot passed in.
		assertEquals("ServerResponse(hello, 5, -1)", awaitCall("ServerResponse"));
		server.TaServer_Get(base + "/missing", -1);
		// A 404 reports the status, not the body, together with the slot.
		assertEquals("ServerError(404, -1)", awaitCall("ServerError"));
	}

	@Test
	public void failedConnectionsAreRetriedThenReportedAs500() throws Exception {
		server.TaServer_Get(base + "/flaky", -1);
		// Two dropped connections and a third that answers: Server must retry at least twice, and
		// "third time" is 10 bytes.
		assertEquals("ServerResponse(third time, 10, -1)", awaitCall("ServerResponse"));
		// Nothing listens on this port, so every try fails and the error is reported as 500.
		server.TaServer_GetWithRef(refusedUrl(), -1, 2);
		assertEquals("ServerError(500, -1)", awaitCall("ServerError"));
		runFor(200);
		// /flaky succeeded, so the refused request gives the only error, reported once despite its
		// retries.
		assertEquals(1, calls().stream().filter(call -> call.startsWith("ServerError")).count());
	}

	private static String refusedUrl() throws IOException {
		// Binding port 0 finds a free port; the socket closes on return, leaving no listener
		// there.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void postsSendTheBodyTypeAndUserAgent() throws Exception {
		// true sends a form-urlencoded body, and 3 matches the body's byte count, as in every post
		// here; the echo "POST application/x-www-form-urlencoded test agent a=1" is 53 bytes.
		server.TaServer_Post(true, base + "/echo", bytes("a=1"), 3, -1);
		assertEquals("ServerResponse(POST application/x-www-form-urlencoded test agent a=1, 53, -1)",
				awaitCall("ServerResponse"));
		server.TaServer_InitialisePlatform(2);
		// false sends octet-stream, and slot 1 needs the platform initialised first; the 44-byte
		// echo is matched by a longer prefix so the earlier reply is skipped.
		server.TaServer_Post(false, base + "/echo", bytes("raw"), 3, 1);
		assertEquals("ServerResponse(POST application/octet-stream test agent raw, 44, 1)",
				awaitCall("ServerResponse(POST application/octet"));
	}

	@Test
	public void slotsDropBusyCallsAndCancelWithoutRetry() throws Exception {
		server.TaServer_Get(base + "/ok", 0);
		runFor(200);
		assertEquals("a slot call before TaServer_InitialisePlatform does nothing", 5, calls().size());
		server.TaServer_InitialisePlatform(2);
		// Slot 0 is now busy with a /slow request that hangs on the latch.
		server.TaServer_Get(base + "/slow", 0);
		runFor(200);
		// Sent to busy slot 0, this post is dropped and never reaches /ok.
		server.TaServer_Post(true, base + "/ok", bytes("b=2"), 3, 0);
		server.TaServer_Get(base + "/ok", 1);
		assertEquals("ServerResponse(hello, 5, 1)", awaitCall("ServerResponse"));
		// Cancelling slot 0 reports ServerError(500, 0) for the hanging request.
		server.TaServer_CancelPost(0);
		assertEquals("ServerError(500, 0)", awaitCall("ServerError"));
		runFor(200);
		// /slow was hit once, so the cancelled request was not sent again; the one response is
		// slot 1's, since the dropped post gave none.
		assertEquals(1, slowHits.get());
		assertEquals(1, calls().stream().filter(call -> call.startsWith("ServerResponse")).count());
	}

	@Test
	public void watchdogSendsATimedOutPostAgainAndEndsWithAFailedRequest() throws Exception {
		// Requests that fail at once go first: their watchdogs would fire within this test's wait.
		server.TaServer_InitialisePlatform(1);
		// Each of these four fails at once against a closed port and must report its own kind of
		// failure.
		server.TaServer_Get(refusedUrl(), -1);
		server.TaServer_Post(true, refusedUrl(), bytes("d=4"), 3, 0);
		server.TaServer_GetDLC(refusedUrl(), bytes("dlc=6"), 6);
		server.TaServer_VerifyIAP(refusedUrl(), bytes("receipt=r"), 6);
		List<String> errors = Arrays.asList("ServerError(500, -1)", "ServerError(500, 0)", "DlcError(6)", "IAPCheckFail(6)");
		for (String error : errors) {
			awaitCall(error);
		}
		// One without a slot and one in a slot; the timed-out worker must leave the slot to its retry.
		server.TaServer_Post(true, base + "/slow", bytes("c=3"), 3, -1);
		server.TaServer_Post(true, base + "/slow", bytes("e=5"), 3, 0);
		assertEquals("ServerResponse(POST c=3, 8, -1)", awaitCall("ServerResponse(POST c=3"));
		assertEquals("ServerResponse(POST e=5, 8, 0)", awaitCall("ServerResponse(POST e=5"));
		// Four hits means each post was sent exactly twice.
		assertEquals(4, slowHits.get());
		runFor(200);
		// After a wait, each early failure has still been reported only once, so no watchdog adds
		// a second report.
		for (String error : errors) {
			assertEquals(error, 1, Collections.frequency(calls(), error));
		}
	}

	@Test
	public void dlcStreamsInChunksOrFails() throws Exception {
		server.TaServer_GetDLC(base + "/dlc", bytes("dlc=4"), 4);
		awaitCall("DlcOnloaded(4)");
		StringBuilder received = new StringBuilder();
		for (String call : calls()) {
			// Joins the text of each chunk sent for DLC 4; the body holds only x, so element 1 of
			// the split is the chunk's text whole.
			if (call.startsWith("updateDlcRecievedSize(4, ")) {
				received.append(call.split(", ")[1]);
			}
		}
		// The chunks add up to the 3000 bytes served, and the total-size and download calls are
		// made as well.
		assertEquals(3000, received.length());
		assertTrue(received.toString().matches("x*"));
		assertTrue(calls().containsAll(Arrays.asList("updateDlcTotalSize(4, 3000)", "setDlcForDwnload(4)")));
		server.TaServer_GetDLC(base + "/missing", bytes("dlc=5"), 5);
		// A 404 ends a DLC download with DlcError.
		awaitCall("DlcError(5)");
	}

	@Test
	public void iapVerifyReadsTheJsonReply() throws Exception {
		server.TaServer_VerifyIAP(base + "/iap", bytes("receipt=r"), 3);
		// The values come from the JSON fields, and the last is the id passed in, 3.
		assertEquals("IAPCheckSuccess(1, 7, 1, 1, 0, 3)", awaitCall("IAPCheckSuccess"));
		server.TaServer_VerifyIAP(base + "/ok", bytes("receipt=r"), 4);
		// A body that is not JSON counts as a failed check.
		assertEquals("IAPCheckFail(4)", awaitCall("IAPCheckFail"));
		server.TaServer_VerifyIAP(base + "/missing", bytes("receipt=r"), 5);
		assertEquals("IAPCheckFail(5)", awaitCall("IAPCheckFail(5"));
		// The failure for id 4 is not also reported as a success.
		assertFalse(calls().contains("IAPCheckSuccess(1, 7, 1, 1, 0, 4)"));
	}

	@Test
	public void androidIdComesFromTheGamesContext() {
		// Server reads the Android ID from the game's context, so the test stores it through the
		// activity's content resolver.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", server.TaServer_GetAndroidId());
	}
}
