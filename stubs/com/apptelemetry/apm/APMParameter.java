// Stand-in for the telemetry agent library, which no registry serves: it logs through
// java.util.logging (logger "com.apptelemetry.apm") instead of reporting to a telemetry agent.
package com.apptelemetry.apm;

import java.util.ArrayList;
import java.util.List;

/**
 * Values attached to an event, kept in the order they are added.
 */
public class APMParameter {

	final List<Number> values = new ArrayList<>();

	public void AddInt64(long value) {
		values.add(value);
	}

	public void AddInt32(int value) {
		values.add(value);
	}
}
