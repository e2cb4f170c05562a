/*
 * Marker interface with no methods.
 */
package com.ec.report.core.engine.jsonreport;

public interface CrossCell {
}
