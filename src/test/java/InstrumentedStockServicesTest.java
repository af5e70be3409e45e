/*
 * Adds a handler to the "com.apptelemetry.apm" logger that collects every message, then drives
 * both instrumented services over HTTP and checks the event records they write. Records are
 * cleared before each test and again between requests, so record() finds only the current
 * request's lines. It matches a record by its event id and its type byte, with the level fixed at
 * 70. The header value sent as TelemetryContext shows up in the record as hex, for example "YWJj"
 * appears as context=616263.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstrumentedStockServicesTest {

	// Held here so that the logger, and the handler added to it, are not collected.
	private static final Logger telemetryLogger = Logger.getLogger("com.apptelemetry.apm");
	/**
	 * The handler adds records from the services' threads while the test reads them, so the list
	 * is synchronized.
	 */
	private static final List<String> records = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void captureTelemetry() {
		telemetryLogger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@BeforeEach
	void clearRecords() {
		records.clear();
	}

	/**
	 * The record of the given event and type; all of a request's records but the closing 200 or
	 * 201 are written before its reply.
	 */
	private static String record(int event, int type) {
		// A stream over a synchronized list is not locked by the list itself, so the lock is held
		// for the whole search.
		synchronized (records) {
			// A record looks like "module: event 3 'name' 70 0 context=...", so record(id, 8)
			// matches only records that have id, level 70 and type 8.
			return records.stream().filter(r -> r.contains(": event " + event + " ") && r.contains("' 70 " + type + " "))
					.findFirst().orElseThrow(() -> new AssertionError("no record of event " + event + " in " + records));
		}
	}

	@Test
	void instrumentedServiceReportsEventsWithTheRequestContext() throws Exception {
		URI uri = HttpStockServiceTest.startOnFreePort(HttpStockServiceInstrumented::main);

		String stock = HttpStockServiceTest.send(uri, "id=1000,threads=10", "TelemetryContext", "YWJj");
		String parameters = record(HttpStockServiceInstrumented.EVENT_PROCESS_REQUEST_PARAMS, 0);
		assertTrue(parameters.contains(" context=616263 "), parameters);
		assertTrue(parameters.endsWith(" id=1000 thread=10 stock=" + stock), parameters);

		// Without clearing, records from the first request could satisfy the next lookup.
		records.clear();
		assertEquals("0", HttpStockServiceTest.send(uri, null));
		String noInput = record(HttpStockServiceInstrumented.EVENT_PROCESS_REQUEST, 8);
		assertTrue(noInput.endsWith(" context=none No input data"), noInput);
	}

	@Test
	void simpleServiceOnPort8085ReportsTheStockItAnswersAndRefusesGet() throws Exception {
		// Unlike the other service, this one takes no port argument and listens on the fixed port
		// 8085 at the root path.
		SimpleHttpStockServiceInstrumented.main(new String[0]);
		URI uri = URI.create("http://localhost:8085/");

		String stock = HttpStockServiceTest.send(uri, "id=500,threads=10", "TelemetryContext", "eHl6");
		String parameters = record(SimpleHttpStockServiceInstrumented.EVENT_PROCESS_REQUEST_PARAMS, 0);
		assertTrue(parameters.endsWith(" context=78797a id=500 thread=10 stock=" + stock), parameters);

		// The five-second timeout bounds the wait, so a service that never answers the GET makes
		// the test fail rather than hang.
		HttpRequest get = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).build();
		assertEquals(405, HttpStockServiceTest.client.send(get, HttpResponse.BodyHandlers.discarding()).statusCode());
	}
}
