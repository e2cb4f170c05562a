package com.ec.core.util.param;

/**
 * Stand-in for the maker's com.ec.core library (not served anywhere): supplies the value of one flag.
 */
public interface FlagParms {
	Object getParams(String type, String name);
}
