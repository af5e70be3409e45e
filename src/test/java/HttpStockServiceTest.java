/*
 * Starts the stock service once on a free port and checks its replies over HTTP/1.1. A GET, an
 * empty body, or an id that is empty, holds a second "=" or is not a number all answer "0". A POST
 * with id=100 answers a stock from 0 to 99, and a negative id still answers a stock of at least 0.
 * Ten threads or fewer than ten change the timing: with nine, the reply takes at least one second.
 * The other test class reuses startOnFreePort, send and the shared client.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpStockServiceTest {

	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static URI uri;

	@BeforeAll
	static void start() throws Exception {
		uri = startOnFreePort(HttpStockService::main);
	}

	/**
	 * Starts a service through its main with --port on a free port, and returns its URI.
	 */
	static URI startOnFreePort(Consumer<String[]> main) throws Exception {
		int port;
		// Binding port 0 lets the system pick an unused port, and closing the socket before main
		// runs leaves that port open for the service to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		main.accept(new String[] {"--port", String.valueOf(port)});
		return URI.create("http://localhost:" + port + "/stock");
	}

	/**
	 * Sends a GET when body is null, else a POST, with the given header name and value pairs.
	 */
	static String send(URI uri, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(uri);
		if (body != null)
			request.POST(HttpRequest.BodyPublishers.ofString(body));
		// HttpRequest.Builder.headers rejects an empty or odd-length array, so a call with no
		// header pairs skips it.
		if (headers.length > 0)
			request.headers(headers);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void getAnswersZeroAndPostAnswersStockBelowId() throws Exception {
		assertEquals("0", send(uri, null));
		int stock = Integer.parseInt(send(uri, "id=100,threads=10"));
		assertTrue(stock >= 0 && stock < 100, "stock " + stock);
	}

	@Test
	void emptyBodyAndBrokenIdAnswerZero() throws Exception {
		for (String body : new String[] {"", "id=,threads=10", "id=5=6,threads=10", "id=x,threads=10"})
			assertEquals("0", send(uri, body), body);
	}

	@Test
	void negativeIdAnswersNonNegativeStock() throws Exception {
		assertTrue(Integer.parseInt(send(uri, "id=-100000,threads=10")) >= 0);
	}

	@Test
	void fewerThanTenThreadsDelayTheReply() throws Exception {
		long start = System.nanoTime();
		send(uri, "id=100,threads=9");
		// 1_000_000_000 nanoseconds is one second.
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
	}
}
