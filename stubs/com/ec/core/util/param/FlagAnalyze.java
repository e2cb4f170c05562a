package com.ec.core.util.param;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): replaces each
 * prefix-open-name-close flag (such as ${name}) of a text by the value that FlagParms gives for it.
 */
public class FlagAnalyze {
	private final char open;
	private final char close;

	public FlagAnalyze(char open, char close) {
		this.open = open;
		this.close = close;
	}

	public Object parseFlagString(String text, String prefix, FlagParms parms) {
		String flag = prefix + open;
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int begin;
		while ((begin = text.indexOf(flag, from)) > -1) {
			int depth = 0;
			int end = begin + flag.length();
			for (; end < text.length(); end++) {
				char c = text.charAt(end);
				if (c == close && depth == 0) {
					break;
				}
				depth += c == open ? 1 : c == close ? -1 : 0;
			}
			if (end >= text.length()) {
				break;
			}
			sb.append(text, from, begin).append(parms.getParams(prefix, text.substring(begin + flag.length(), end)));
			from = end + 1;
		}
		return sb.append(text.substring(from)).toString();
	}
}
