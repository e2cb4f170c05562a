package com.ec.core.util;

import java.text.ParseException;
import java.util.Date;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): a thread-safe date format wrapping commons-lang3's.
 */
public class FastDateFormat {
	private final org.apache.commons.lang3.time.FastDateFormat format;

	private FastDateFormat(org.apache.commons.lang3.time.FastDateFormat format) {
		this.format = format;
	}

	public static FastDateFormat getInstance(String pattern) {
		return new FastDateFormat(org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern));
	}

	public String format(Date date) {
		return format.format(date);
	}

	public Date parse(String source) throws ParseException {
		return format.parse(source);
	}
}
