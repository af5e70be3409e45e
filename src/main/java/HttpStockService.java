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

/**
 * Sample HTTP service that answers GET and POST on any path with a random stock count as plain
 * text.
 */
public class HttpStockService {

	private static Logger logger = Logger.getLogger(HttpStockService.class.getName());
	private final static int DEFAULT_PORT = 8085;
	private static int serverPort = DEFAULT_PORT;
	

	/**
	 * Returns once the server is started, and the server's threads keep the process running. If
	 * the server cannot be created, only a log entry is written and main returns.
	 */
	public static void main(String[] args) {

		handleCmdLineParams(args);
		logger.fine("Defined server port: " + serverPort);
		
        InetSocketAddress addr = new InetSocketAddress(serverPort);
        try {
			// A backlog of 0 lets the system choose the length of the queue for pending
			// connections.
			HttpServer server = HttpServer.create(addr, 0);
			server.createContext("/", new StockHandler());
			// A cached pool gives each concurrent request its own thread, so requests that sleep
			// in processData for up to 10 seconds do not hold up others.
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
    	
    	logger.info("***** Fabasoft app.telemetry 2010  *****");
    	logger.info("***** Java Sample Application (Stock Service) *****");
    	
    	// Without arguments the default port 8085 stays in effect.
    	if (args != null && args.length > 0) {
    		
    		// help request
    		if (args[0].contains("help")) {
    			// Help is recognised only in the first argument and only in lower case, so
    			// "--HELP" falls through to normal parsing. The exit status is 1 even for help.
    			System.out.println("**********************************************************");
    	    	System.out.println("****** Fabasoft app.telemetry 2010 *******");
    	    	System.out.println("****** Java Sample Application (Stock Service)     *******");
    	    	System.out.println("**********************************************************");
    	    	System.out.println("Command line parameters:");
    	    	System.out.println("--help");
    	    	System.out.println("--port <serverport>");
    	    	System.exit(1);
    	    	return;
    		}

    		// normal start
    		for (int i = 0; i < args.length; i++) {
    			String lowArg = args[i].toLowerCase();
    			
    			// port
    			if (lowArg.contains("port")) {
    				// Any argument containing "port" in any case takes the next argument as its
    				// value. ++i skips that value so it is not read as a flag. If the flag is
    				// given more than once, the last valid value wins.
    				if (args.length <= i + 1) {
    					logger.severe("Tried to load new port, but no value available at command line");
    				}
    				else {
    					String portStr = args[++i];
    					
    					try {
    						// On a non-numeric value the earlier port is kept.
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
	static class StockHandler implements HttpHandler {

		private static Logger logger = Logger.getLogger(HttpStockService.class.getName());


		@Override
		public void handle(HttpExchange exchange) throws IOException 
		{
			logger.info("Incoming request from: " + exchange.getRemoteAddress().toString());
			String requestMethod = exchange.getRequestMethod();
			logger.finer("HTTP-Method=" + requestMethod + ", protocol=" + exchange.getProtocol());
			
			// handle GET requests
			if (requestMethod.equalsIgnoreCase("GET")) {
					
				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				// Length 0 selects chunked transfer, so the body may be of any length. Headers
				// must go out before the body stream is written.
				exchange.sendResponseHeaders(200, 0);
				
				logger.finer("Handle GET request with default response.");
				writeOutputString(exchange.getResponseBody(), processData(null));
			}
			// handle POST requests
			else if (requestMethod.equalsIgnoreCase("POST")) {
				
				// The request body is read completely before the response headers are sent.
				String requestInput = readInputAsString(exchange.getRequestBody());

				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 0);
				
				logger.finer("Handle POST request with given data.");
				writeOutputString(exchange.getResponseBody(), processData(requestInput));
			}
			// Other methods are refused with no body, which also ends their exchange.
			else {
				exchange.getResponseHeaders().set("Allow", "GET, POST");
				exchange.sendResponseHeaders(405, -1);
			}
    	}
    	
    	/**
    	 * Method to calculate some think with all values from the request
    	 * @param input The request input values
    	 * @return The response string
    	 */
		private String processData(String input) {
			
			// return value
			String response = "0";
			
			// Input is "key=value" pairs separated by commas. For "id=100,threads=4" the id is 100
			// and threads is 4, the reply is a random number from 0 to 99, and the sleep is 6
			// seconds. A missing threads value gives -1 and no sleep.
			if (input != null && !input.isEmpty()) {
				logger.fine("Processing request data: " + input);
				
				// parse input values
				String[] fields = input.split(",");
				
				String fieldId = "";
				String fieldThreads = "";
				
				for (String f : fields) {
					// Keys are matched by substring, "id" first, so "threadid=3" counts as the id.
					// A later matching field replaces an earlier one.
					if (f.toLowerCase().contains("id"))
						fieldId = f;
					else if (f.toLowerCase().contains("thread"))
						fieldThreads = f;
				}
				
				// get input values
				long id = getLongValueFromKeyValueField(fieldId);
				// The long is narrowed to int, so values beyond the int range wrap.
				int threads = (int)getLongValueFromKeyValueField(fieldThreads);
				logger.finer("Request values: id=" + id + ", threads=" + threads);
				
				// calculate stock count
				int stock = Math.abs((int)(id * Math.random()));
				// Math.abs makes a negative id give a non-negative count. A missing id (-1) always
				// gives 0.
				response = String.valueOf(stock);
				
				// decide if we should sleep
				int sleepTime = 0;
				if (threads < 10 && threads >= 0) {
					// Fewer threads mean a longer wait: 0 waits 10 seconds and 9 waits 1 second. A
					// value of 10 or more gives no wait.
					sleepTime = 10 - threads;
				}
				
				// return response
				logger.info("Returning value '" + response + "' to client after sleep time of " + sleepTime + " sec. ...");
				
				// An interrupt cuts the sleep short and is ignored.
				try {Thread.sleep(sleepTime * 1000);}
				catch (InterruptedException ex) {}
			}
			else {
            	response = "0";
				logger.info("Returning value '" + response + "' to client.");
			}

			return response;
		}
		
		/**
		 * Provides the long value or -1 as error value
		 * @param keyValueField Field in the form key=value
		 * @return The parsed value or -1
		 */
		private long getLongValueFromKeyValueField(String keyValueField) {
			
			// A parsed "-1" also returns -1, so callers cannot tell it from a failure.
			long value = -1;
			
			// Exactly one "=" is required. "id=" splits into one part because trailing empty
			// strings are dropped, and "a=b=c" splits into three; both give -1. An empty field
			// also gives -1.
			String[] fields = keyValueField.split("=");
			
			if (fields.length == 2) {
				String valueStr = fields[1];
				try {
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
			// readLine strips line breaks, so lines are joined with no separator. Bytes are
			// decoded in the platform default charset. On a read error the text read so far is
			// returned.
			StringBuffer response = new StringBuffer();
			
			try {
				BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
				
				String line;
				while ((line = inReader.readLine()) != null) {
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
			// The text is encoded in the platform default charset.
			BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(outStream));
			
			try {
				outWriter.write(text);
				
				// The writer is flushed first so its buffered characters reach the stream. Closing
				// the response body ends the exchange.
				outWriter.flush();
				outStream.flush();
				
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
