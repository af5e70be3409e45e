// Stand-in for the telemetry agent library, which no registry serves: it logs through
// java.util.logging (logger "com.apptelemetry.apm") instead of reporting to a telemetry agent.
package com.apptelemetry.apm;

import java.util.logging.Logger;

/**
 * Registers an application and binds a telemetry context to the calling thread, so that the
 * events of an APMModule raised on that thread carry it.
 */
public class APMApplication {

	static final Logger logger = Logger.getLogger("com.apptelemetry.apm");
	private static final ThreadLocal<byte[]> context = new ThreadLocal<>();

	public APMApplication(String product, String application, String group, String service) {
		logger.info("Application registered: " + product + " / " + application + " / " + group + " / " + service);
	}

	public void AttachContext(byte[] telemetryContext) {
		context.set(telemetryContext);
	}

	public void ReleaseContext() {
		context.remove();
	}

	/**
	 * @return The context attached to the calling thread, or null
	 */
	static byte[] currentContext() {
		return context.get();
	}
}
