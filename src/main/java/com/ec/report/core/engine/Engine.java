/*
 * Turns a template body into a result, using the context and parameters.
 */
package com.ec.report.core.engine;

import java.util.Map;

public interface Engine<B, R> {
	R getBody(B body, ReportContext rc, Map<String, Object> props);
}
