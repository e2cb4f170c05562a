/*
 * Declares a class with no fields or methods.
 */
package com.ec.report.core.engine.cross;

public class CrossProcessBuilder {

}
