// Stand-in for the telemetry agent library, which no registry serves: it logs through
// java.util.logging (logger "com.apptelemetry.apm") instead of reporting to a telemetry agent.
package com.apptelemetry.apm;

import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named source of events. Each event call writes one INFO record with the module's name, the
 * event's id and registered name, the two byte values, the calling thread's context in hex, and
 * the text or the named parameter values.
 */
public class APMModule {

	private final String name;
	private final Map<Integer, String> eventNames = new ConcurrentHashMap<>();
	private final Map<Integer, String[]> parameterNames = new ConcurrentHashMap<>();

	public APMModule(String name) {
		this.name = name;
	}

	/**
	 * @param parameterNames Empty, or the names of the event's parameters separated by ";"
	 */
	public void RegisterEvent(int id, String eventName, String parameterNames) {
		eventNames.put(id, eventName);
		this.parameterNames.put(id, parameterNames.isEmpty() ? new String[0] : parameterNames.split(";"));
	}

	public void Event(int id, byte level, byte type) {
		log(id, level, type, "");
	}

	public void EventStr(int id, byte level, byte type, String text) {
		log(id, level, type, " " + text);
	}

	public void EventParam(int id, byte level, byte type, APMParameter parameter) {
		String[] names = parameterNames.get(id);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parameter.values.size(); i++) {
			text.append(' ').append(names[i]).append('=').append(parameter.values.get(i));
		}
		log(id, level, type, text.toString());
	}

	private void log(int id, byte level, byte type, String text) {
		byte[] context = APMApplication.currentContext();
		APMApplication.logger.info(name + ": event " + id + " '" + eventNames.get(id) + "' " + level + " " + type
				+ " context=" + (context == null ? "none" : HexFormat.of().formatHex(context)) + text);
	}
}
