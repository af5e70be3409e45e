/*
 * A stock-count HTTP service that reports each request to an APM library. main reads the port
 * option, creates the shared APMApplication and APMModule, registers event ids, then serves every
 * path with StockHandler on a cached thread pool. For each request the handler decodes a base64
 * TelemetryContext header, attaches it, answers GET or POST through processData, and releases the
 * context in a finally block. processData parses comma-separated key=value pairs, derives a random
 * stock count from id and sleeps up to ten seconds depending on threads, raising events along the
 * way.
 */
import com.apptelemetry.apm.APMApplication;
import com.apptelemetry.apm.APMModule;
import com.apptelemetry.apm.APMParameter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

public class HttpStockServiceInstrumented {

	private static Logger logger = Logger.getLogger(HttpStockServiceInstrumented.class.getName());
	private final static int DEFAULT_PORT = 8085;
	private static int serverPort = DEFAULT_PORT;

	/**
	 * Set once in main before the server starts; every handler thread uses these same instances,
	 * so they must exist before server.start is called.
	 */
	static APMApplication application;
	static APMModule module;
	
    /**
     * Each id here must be registered in registerEvents before the handler passes it to
     * module.Event, EventStr or EventParam.
     */
    static final int EVENT_HTTP_GET_REQUEST = 200;
    static final int EVENT_HTTP_POST_REQUEST = 201;
    static final int EVENT_PROCESS_REQUEST = 210;
    static final int EVENT_PROCESS_REQUEST_PARAM_IN = 211;
    static final int EVENT_PROCESS_REQUEST_PARAM_OUT = 212;
    static final int EVENT_PROCESS_REQUEST_PARAMS = 213;
	
    static void registerEvents(APMModule module) {
    	
    	module.RegisterEvent(EVENT_HTTP_GET_REQUEST, "HTTP Get Request", "");
    	module.RegisterEvent(EVENT_HTTP_POST_REQUEST, "HTTP Post Request", "");
    	module.RegisterEvent(EVENT_PROCESS_REQUEST, "Process HTTP Request", "");
    	module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAM_IN, "Process HTTP Request - Enter", "request");
    	module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAM_OUT, "Process HTTP Request - Leave", "response");
    	// The third argument names the parameters; the three names match the order processData
    	// adds id, threads and stock to its APMParameter.
    	module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAMS, "Process HTTP Request - Evaluate Parameters", "id;thread;stock");
	}
    
	public static void main(String[] args) {

		handleCmdLineParams(args);
		logger.fine("Defined server port: " + serverPort);
		
		// init instrumentation
		application = new APMApplication("Fabasoft app.telemetry", "Demo", "Backend Services", "Stock Service");
        // registerEvents runs before the server is created, so no request can raise an event that
        // is not yet registered.
        module = new APMModule("Stock Service Request Handler");
        registerEvents(module);
		
        // start HTTP server
        InetSocketAddress addr = new InetSocketAddress(serverPort);
        // If create fails, for example because the port is taken, the error is only logged and
        // main returns without starting a server.
        try {
			HttpServer server = HttpServer.create(addr, 0);
			server.createContext("/", new StockHandler());
			// The cached pool gives concurrent requests their own threads, so one request sleeping
			// in processData does not delay the others.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			
			logger.info("HTTP Server is listening on port: " + serverPort);
			logger.info("Waiting for incoming requests ...");
		}
		catch (IOException ex) {
			logger.log(Level.SEVERE, "Fatal: HTTP server could not be created! Application will exit.", ex);
		}
    }

	
	/**
	 * Tries to read the server port from the command line parameters.
	 * If not available the default port will be used. 
	 * @param args Command line parameters
	 */
    private static void handleCmdLineParams(String[] args) {
    	
    	logger.info("***** Fabasoft app.telemetry 2010 **********");
    	logger.info("***** Java Sample Application (Stock Service) *****");
    	logger.info("***** with Software-Telemetry instrumentation *****");
    	
    	// With null or empty args the port stays at DEFAULT_PORT, 8085.
    	if (args != null && args.length > 0) {
    		
    		// help request
    		if (args[0].contains("help")) {
    			// Only the first argument is checked, and any text containing "help" prints usage
    			// and exits with status 1.
    			System.out.println("*************************************************");
    	    	System.out.println("***** Fabasoft app.telemetry 2010 ********");
    	    	System.out.println("**** Java Sample Application (Stock Service) ****");
    	    	System.out.println("**** with Software-Telemetry instrumentation ****");
    	    	System.out.println("*************************************************");
    	    	System.out.println("Command line parameters:");
    	    	System.out.println("--help");
    	    	System.out.println("--port <serverport>");
    	    	System.exit(1);
    	    	return;
    		}

    		// normal start
    		for (int i = 0; i < args.length; i++) {
    			// Matching is by substring and case-insensitive, so "--port" and "-PORT" both
    			// count; ++i consumes the value so it is not scanned again. Example: ["--port",
    			// "9090"] sets serverPort to 9090, and a later port option overrides an earlier
    			// one.
    			String lowArg = args[i].toLowerCase();
    			
    			// port
    			if (lowArg.contains("port")) {
    				// A trailing port option with no value keeps the current port.
    				if (args.length <= i + 1) {
    					logger.severe("Tried to load new port, but no value available at command line");
    				}
    				else {
    					String portStr = args[++i];
    					
    					try {
    						// A non-numeric value such as "abc" logs a warning and keeps the
    						// current port.
    						int port = Integer.parseInt(portStr);
    						serverPort = port;
    					}
    					catch (NumberFormatException ex) {
							logger.warning("Specified port is not a valid integer number: " + portStr);
						}
    				}
    			}
    		}
    	}
    }
	

    /**
     * HTTP handler for stock service requests.
     */
	private static class StockHandler implements HttpHandler {

		private static Logger logger = Logger.getLogger(HttpStockServiceInstrumented.class.getName());
		/**
		 * The MIME decoder skips line separators and other characters outside the base64 alphabet
		 * instead of rejecting them.
		 */
		private static Base64.Decoder base64Decoder = Base64.getMimeDecoder();


		@Override
		public void handle(HttpExchange exchange) throws IOException 
		{
			logger.info("Incoming request from: " + exchange.getRemoteAddress().toString());
			String requestMethod = exchange.getRequestMethod();
			logger.finer("HTTP-Method=" + requestMethod + ", protocol=" + exchange.getProtocol());
			
			// get context
			Headers requestHeaders = exchange.getRequestHeaders();
			String contextString = null;
			// Two header spellings are checked and the first match wins; when neither is present
			// the request is still served, just without an attached context.
			if (requestHeaders.containsKey("TelemetryContext"))
				contextString = requestHeaders.getFirst("TelemetryContext");
			else if (requestHeaders.containsKey("telemetrycontext"))
				contextString = requestHeaders.getFirst("telemetrycontext");
			
			if (contextString != null) {
				// The decoded bytes are attached before the request's first module event is
				// raised.
				byte[] telemetryContext = base64Decoder.decode(contextString);
				application.AttachContext(telemetryContext);
			}
			else
				logger.warning("Software-Telemetry context could not be attached because it was not found in the HTTP-request headers!");
			
			
			// ReleaseContext runs on every exit from this block, including the 405 branch and an
			// IOException from sendResponseHeaders, and it runs even when no context was attached.
			try {
			// handle GET requests
			if (requestMethod.equalsIgnoreCase("GET")) {
				
				// The same event id is raised with a trailing 1 before the response and 2 after
				// it; writeOutputString swallows write errors, so the closing event still fires
				// then.
				module.Event(EVENT_HTTP_GET_REQUEST, (byte)50, (byte)1);
					
				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				// Length 0 means a body of unknown length; headers go out before processData runs,
				// so the 200 status is sent before any sleep.
				exchange.sendResponseHeaders(200, 0);
				
				logger.finer("Handle GET request with default response.");
				writeOutputString(exchange.getResponseBody(), processData(null));
				
				module.Event(EVENT_HTTP_GET_REQUEST, (byte)50, (byte)2);
			}
			// handle POST requests
			else if (requestMethod.equalsIgnoreCase("POST")) {

				module.Event(EVENT_HTTP_POST_REQUEST, (byte)50, (byte)1);
				
				// The body is read and closed before the response headers are sent.
				String requestInput = readInputAsString(exchange.getRequestBody());

				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 0);
				
				logger.finer("Handle POST request with given data.");
				writeOutputString(exchange.getResponseBody(), processData(requestInput));
				
				module.Event(EVENT_HTTP_POST_REQUEST, (byte)50, (byte)2);
			}
			// Other methods are refused with no body, which also ends their exchange.
			else {
				exchange.getResponseHeaders().set("Allow", "GET, POST");
				// Length -1 sends no body, which ends the exchange without opening the response
				// stream.
				exchange.sendResponseHeaders(405, -1);
			}
			
			
			} finally {
			// release context
			application.ReleaseContext();
			}
    	}
    	
    	/**
    	 * Method to calculate some think with all values from the request
    	 * @param input The request input values
    	 * @return The response string
    	 */
		private String processData(String input) {

			// store request input
			module.EventStr(EVENT_PROCESS_REQUEST_PARAM_IN, (byte)60, (byte)1, input);
			// return value
			String response = "0";
			
			// A null input (GET) or an empty POST body skips parsing and returns "0", raising
			// event 210 with a trailing 8.
			if (input != null && !input.isEmpty()) {
				logger.fine("Processing request data: " + input);
				
				// parse input values
				String[] fields = input.split(",");
				
				String fieldId = "";
				String fieldThreads = "";
				
				// Fields match by substring and "id" is tested first, so "threadid=3" counts as
				// the id; a later match overwrites an earlier one. Example: "id=500,threads=4"
				// gives fieldId "id=500" and fieldThreads "threads=4".
				for (String f : fields) {
					if (f.toLowerCase().contains("id"))
						fieldId = f;
					else if (f.toLowerCase().contains("thread"))
						fieldThreads = f;
				}
				
				// get input values
				long id = getLongValueFromKeyValueField(fieldId);
				
				// id is -1 here when no usable id field was found.
				module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)0, "Calculating available stock count for ID: " + id);
				
				int threads = (int)getLongValueFromKeyValueField(fieldThreads);
				logger.finer("Request values: id=" + id + ", threads=" + threads);
				
				// calculate stock count
				int stock = Math.abs((int)(id * Math.random()));
				// Example: id 500 and a random value of 0.37 give stock 185; id -1 gives 0,
				// because the random factor is below 1 and the cast truncates toward zero.
				response = String.valueOf(stock);
				
				// create software-telemetry parameter which will be attached to the given event
				APMParameter param = new APMParameter();
				param.AddInt64(id);
				param.AddInt32(threads);
				param.AddInt32(stock);
				
				// Raised once per parsed request, before any sleep, with the values in
				// registration order.
				module.EventParam(EVENT_PROCESS_REQUEST_PARAMS, (byte)70, (byte)0, param);
				
				// decide if we should sleep
				int sleepTime = 0;
				// threads 0 to 9 wait 10 - threads seconds, so threads=4 waits 6 seconds; a
				// missing threads value (-1) or 10 and above gives no wait.
				if (threads < 10 && threads >= 0) {
					sleepTime = 10 - threads;
				}
				
				// return response
				logger.info("Returning value '" + response + "' to client after sleep time of " + sleepTime + " sec. ...");
				
				// only sleep if we have to wait
				if (sleepTime > 0) {
					// Bracketed by trailing 1 and 2 like the HTTP events; an interrupt ends the
					// sleep early without any log.
					module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)1, "Not enough worker threads! Wait time (sec): " + String.valueOf(sleepTime));
					try {Thread.sleep(sleepTime * 1000);}
					catch (InterruptedException ex) {}
					module.Event(EVENT_PROCESS_REQUEST, (byte)70, (byte)2);
				}
				
			}
			else {
            	response = "0";
				logger.info("Returning value '" + response + "' to client.");
				
				module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)8, "No input data");
			}

			// store response
			module.EventStr(EVENT_PROCESS_REQUEST_PARAM_OUT, (byte)60, (byte)2, response);
			return response;
		}
		
		/**
		 * Provides the long value or -1 as error value
		 * @param keyValueField Field in the form key=value
		 * @return The parsed value or -1
		 */
		private long getLongValueFromKeyValueField(String keyValueField) {
			
			// -1 is returned for an empty field, a missing or empty value, or extra '=' signs.
			// Example: "id=500" gives 500, "id=" gives -1 because split drops the trailing empty
			// part, and "id=5=6" gives -1.
			long value = -1;
			
			String[] fields = keyValueField.split("=");
			
			if (fields.length == 2) {
				String valueStr = fields[1];
				try {
					// Whitespace is not trimmed, so "id= 500" fails to parse and yields -1.
					value = Long.parseLong(valueStr);
				}
				catch (NumberFormatException ex) {
					logger.finer("Value could not be parsed as long: " + keyValueField);
				}
			}
			
			return value;
		}
		
		/**
		 * Reads the input stream and provides the value. 
		 * @param inStream The input stream to read from
		 * @return The read input as string
		 */
		private static String readInputAsString(InputStream inStream) {
			StringBuffer response = new StringBuffer();
			
			try {
				// Bytes are decoded with the platform default charset.
				BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
				
				String line;
				while ((line = inReader.readLine()) != null) {
					// Line terminators are dropped, so the body "id=5\nthreads=2" becomes
					// "id=5threads=2", which processData treats as one id field that parses to -1.
					response.append(line);
				}
			}
			catch (IOException ex) {
				logger.warning("Input could not be read from stream!");
			}
			finally {
				if (inStream != null) {
					try {inStream.close();}
					catch (IOException ex) {
						logger.warning("Input stream could not be closed.");
					}
				}
			}
			
			logger.finest("Read input from stream: " + response.toString());
			return response.toString();
		}
		
		/**
		 * Writes the given input string to the given output stream.
		 * @param outStream The stream to write to
		 * @param text The text to write
		 */
		private static void writeOutputString(OutputStream outStream, String text) {
			
			logger.finest("Writing output to stream: " + text);
			// Text is encoded with the platform default charset.
			BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(outStream));
			
			try {
				outWriter.write(text);
				
				outWriter.flush();
				outStream.flush();
				
				// Closing the response body stream is what completes the exchange; the finally
				// block closes it again so a failed write still ends it.
				outStream.close();
			}
			catch (IOException ex) {
				logger.warning("Output could not be written to stream!");
			}
			finally {
				if (outStream != null) {
					try {outStream.close();}
					catch (IOException ex) {
						logger.warning("Output stream could not be closed.");
					}
				}
			}
		}
	}
}
