/*
 * Single-method callback mapping a parameter to a result, such as a formula to its value.
 */
package com.ec.report.core.engine;

public interface Hook<R, P> {
	R process(P obj);
}
