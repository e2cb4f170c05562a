package com.ec.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): string helpers, handed on to commons-lang3.
 */
public class StringUtil extends StringUtils {
}
