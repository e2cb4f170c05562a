package com.ec.core.util;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): number helpers, handed on to commons-lang3.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {
}
