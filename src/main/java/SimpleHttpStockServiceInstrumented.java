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

/**
 * Simple HTTP server as a sample application for the software-telemetry Java-API.</br>
 * It is a simulation of a stock system which returns a stock quantity count for a given stock ID.</br>
 * The returned stock values are randomly generated.</br>
 * 
 * The simple HTTP server handles POST-requests only, like in a typical web service.
 *
 */
public class SimpleHttpStockServiceInstrumented
{

	/**
	 * Minimalistic logger</br>
	 * TODO: Add  log entries before and after registration of an agent to the Java log API for debugging and error handling
	 */
	private static Logger logger = Logger.getLogger(SimpleHttpStockServiceInstrumented.class.getName());

	private static final int SERVER_LISTEN_PORT = 8085;
	
	
	/*
	 * Base events for broker demo
	 */
	public static final int EVENT_HTTP_GET_REQUEST		= 200;
	public static final int EVENT_HTTP_POST_REQUEST		= 201;

	/*
	 * Base events for broker internal request processing
	 */
	public static final int EVENT_PROCESS_REQUEST				= 210;
	public static final int EVENT_PROCESS_REQUEST_PARAM_IN		= 211;
	public static final int EVENT_PROCESS_REQUEST_PARAM_OUT		= 212;
	public static final int EVENT_PROCESS_REQUEST_PARAMS		= 213;
	
	/**
	 * Assigned in main before the server starts and then shared by all handler threads.
	 */
	static APMApplication application;
	static APMModule module;

	/**
	 * Main entry point to the application.
	 * Starts a HTTP server for handling incoming user requests from remote hosts.
	 * Each HTTP request is handled by another thread.
	 * @param args
	 */
	public static void main(final String[] args)
	{
		//TODO: Add source host or ip-address to application name to ensure that application instances running on remote hosts appear as different applications.
		application =new APMApplication("Fabasoft app.telemetry", "Demo", "Backend Services", "Stock Service");
		module = new APMModule("Stock Service Request Handler");

		//Register events of this module
		registerEvents(module);

		InetSocketAddress addr = new InetSocketAddress(SERVER_LISTEN_PORT);
		try
		{
			// A backlog of 0 lets the system choose the queue length.
			HttpServer server = HttpServer.create(addr, 0);
			//Dispatch all request to root context
			server.createContext("/", new StockHandler());
	        // A cached pool gives each request its own thread, so a sleeping request does not hold
	        // up others.
	        server.setExecutor(Executors.newCachedThreadPool());
	        server.start();
	        logger.info("HTTP Server is listening on port: "+SERVER_LISTEN_PORT);
	        logger.info("Waiting for incoming requests ...");
		}
		catch(IOException ex)
		{
			logger.log(Level.SEVERE, "Fatal: HTTP server could not be created! Application will exit.", ex);
		}

	}

	/*
	 * Register events in software-telemetry APM-Server
	 */
	static void registerEvents(APMModule module)
	{
		module.RegisterEvent(EVENT_HTTP_GET_REQUEST,		"HTTP Get Request", "");
		module.RegisterEvent(EVENT_HTTP_POST_REQUEST,		"HTTP Post Request", "");
		
		module.RegisterEvent(EVENT_PROCESS_REQUEST,				"Process HTTP Request", "");
		module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAM_IN,	"Process HTTP Request - Enter", "request");
		module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAM_OUT,	"Process HTTP Request - Leave", "response");
		// The semicolon-separated names here follow the order in which processData adds its
		// parameters.
		module.RegisterEvent(EVENT_PROCESS_REQUEST_PARAMS,		"Process HTTP Request - Evaluate Parameters", "id;thread;stock");
	}
	
	
	/**
	 * Custom handler for all incoming HTTP requests.
	 *
	 */
	private static class StockHandler implements HttpHandler
	{
		/**
		 * Minimalistic logger</br>
		 * TODO: Add  log entries before and after registration of an agent to the Java log API for debugging and error handling
		 */
		private static Logger logger = Logger.getLogger(SimpleHttpStockServiceInstrumented.class.getName());		
		private static Base64.Decoder base64Decoder = Base64.getMimeDecoder();
		
		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			logger.info("Incoming request from: "+exchange.getRemoteAddress().toString());

			String requestMethod = exchange.getRequestMethod();
			logger.finer("HTTP-Method="+requestMethod+", protocol="+exchange.getProtocol());
			
			Headers requestHeaders = exchange.getRequestHeaders();
			String contextString = requestHeaders.getFirst("TelemetryContext");
			// The context header is optional; without it the request is still processed, only
			// uncorrelated.
			if(contextString!=null)
			{
				//Business method which is called by remote client or application is not instrumented, but the software-telemetry context was posted via extra HTTP-header from this client
				byte[] telemetryContext = base64Decoder.decode(contextString);
				application.AttachContext(telemetryContext);
			}
			else
			{
				logger.warning("Software-Telemetry context could not be attached because it was not found in the HTTP-request headers!");
			}

			try
			{
			if(requestMethod.equalsIgnoreCase("POST"))
			{
				// The same event id is sent before and after processing, differing only in the
				// last argument.
				module.Event(EVENT_HTTP_POST_REQUEST, (byte)50, (byte)1);
				//Read the client IDs from posted request data
				String requestInput = readInputAsString(exchange.getRequestBody());
				
				Headers responseHeaders = exchange.getResponseHeaders();
				responseHeaders.set("Content-Type", "text/plain");
				//All good, send response code 200
				exchange.sendResponseHeaders(200, 0);
				//Process data and map them onto a new response
				writeOutputString(exchange.getResponseBody(), processData(requestInput));
				module.Event(EVENT_HTTP_POST_REQUEST, (byte)50, (byte)2);
			}
			//Other methods are refused with no body, which also ends their exchange
			else
			{
				exchange.getResponseHeaders().set("Allow", "POST");
				exchange.sendResponseHeaders(405, -1);
			}

			}
			finally
			{
			//TODO: Always attach/detach at the same level within a thread for accurate correlation
			application.ReleaseContext();
			}
		}

		private String processData(String input) 
		{
				module.EventStr(EVENT_PROCESS_REQUEST_PARAM_IN, (byte)60, (byte)1, input);
				// Null or empty input returns this zero count.
				String response = "0"; //Default response: Zero stock count

				if(input!=null && !input.isEmpty())
				{
					logger.fine("Processing request data: "+input);
					
					String[] fields = input.split(",");

					String fieldId = "";
					String fieldThreads = "";
					
					//Extract the items from comma separated input string
					for (String f : fields)
					{
						// Matching is case-insensitive by substring and tests "id" before
						// "thread", so a key such as "threadId" is taken as the id; a later
						// matching field replaces an earlier one.
						if(f.toLowerCase().contains("id"))
							fieldId = f;
						else if(f.toLowerCase().contains("thread"))
							fieldThreads = f;
					}
					
					//Get ID
					long id = getLongValueFromKeyValueField(fieldId);
					module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)0, "Calculating available stock count for ID: "+String.valueOf(id));
					//Get Threads
					int threads = (int)getLongValueFromKeyValueField(fieldThreads);
					
					// The product of id and a random value in [0,1) is truncated to int, so for
					// id=12345 and 0.5 the stock is 6172; a missing or unparsable id of -1 always
					// yields 0.
					int stock = Math.abs((int)(id*Math.random()));
					response = String.valueOf(stock);
					
					// Parameter order must match the names "id;thread;stock" registered for this
					// event.
					APMParameter param = new APMParameter();
					param.AddInt64(id);
					param.AddInt32(threads);
					param.AddInt32(stock);
					//Example how to attach parameters to telemetry data
					module.EventParam(EVENT_PROCESS_REQUEST_PARAMS, (byte)70, (byte)0, param);
	
					logger.finer("Request values: id="+id+", threads="+threads);
	
					int sleepTime = 0;
					// Only a thread count of 0 to 9 causes a delay, of 10 minus that count in
					// seconds: threads=3 waits 7 s, threads=0 waits 10 s; -1 from a missing field
					// and values of 10 or more wait none.
					if(threads<10 && threads >=0)
					{
						sleepTime = 10-threads;
					}
	
					logger.info("Returning value '"+response+"' to client after sleep time of "+sleepTime+" sec. ...");
					if(sleepTime>0)
					{
						//Emulate a blocked processor
						module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)1, "Not enough worker threads! Wait time (sec): "+String.valueOf(sleepTime));
						try
						{
							Thread.sleep(1000*sleepTime);
						}
						catch(InterruptedException ex)
						{
							//Don't handle exception, this means the service continues immediately
						}
						module.Event(EVENT_PROCESS_REQUEST, (byte)70, (byte)2);
					}
				}
				else
				{
					response = "0";
					logger.info("Returning value '"+response+"' to client.");
					module.EventStr(EVENT_PROCESS_REQUEST, (byte)70, (byte)8, "No input data");
				}
				module.EventStr(EVENT_PROCESS_REQUEST_PARAM_OUT, (byte)60, (byte)2, response);
				return response;
		}

		/**
		 * Extracts the long-value from a String, which is in form of key=value.
		 * For example: Id=12345
		 * @param keyValueField
		 * @return Long-value. Negative value on error.
		 */
		private long getLongValueFromKeyValueField(String keyValueField)
		{
			// Stays -1 unless the field splits into exactly two parts on '=', e.g. "" or "id=1=2",
			// or the value is not a plain signed long such as " 5".
			long value = -1;
			// The key part is ignored; only the text after '=' is parsed.
			String[] fields = keyValueField.split("=");
			if(fields.length==2)
			{
				String valueStr = fields[1];
				try
				{
					value = Long.parseLong(valueStr);
				}
				catch(NumberFormatException ex)
				{
					logger.finer("Value could not be parsed as long: "+keyValueField);
				}
			}			
			return value;
		}
		
		private static String readInputAsString(InputStream inStream)
		{
	        StringBuffer response = new StringBuffer();
	        try
	        {
	            BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream));
	            String line;
	
	            // readLine drops line terminators, so a body of "id=1" and ",threads=2" on two
	            // lines reads as "id=1,threads=2".
	            while ((line = inReader.readLine()) != null)
	            	response.append(line);
	        }
	        catch (IOException ex)
	    	{
	    		logger.warning("Input could not be read from stream!");
	    	}
	        finally
	        {
	        	if(inStream!=null)
	    		{
		    		try
		    		{
		    			inStream.close();
		    		}
		    		catch(IOException ex1)
		    		{
		    			logger.warning("Input stream could not be closed.");
		    		}
	    		}
	        }
	        
	        logger.finest("Read input from stream: "+response.toString());
			return response.toString();
	    }
				
		private static void writeOutputString(OutputStream outStream, String text)
		{
			logger.finest("Writing output to stream: "+ text);
		    
			BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(outStream));
	    	try
	    	{
	    		outWriter.write(text);
	    		outWriter.flush();
	    		outStream.flush();
	    		// Closing the response body completes the exchange.
	    		outStream.close();
	    	}
	    	catch (IOException ex)
	    	{
	    		logger.warning("Output could not be written to stream!");
	    	}
	    	finally
	    	{
	    		if(outStream!=null)
	    		{
		    		try
		    		{
		    			outStream.close();
		    		}
		    		catch(IOException ex1)
		    		{
		    			logger.warning("Output stream could not be closed.");
		    		}
	    		}
	    	}
		}
	}
}
