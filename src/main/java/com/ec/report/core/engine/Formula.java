/*
 * One piece from ComputeEngine.analyze: its text and a kind code telling operator character,
 * operand text or function-call part.
 */
package com.ec.report.core.engine;

public class Formula {
	public static final byte F_TYPE_TOKEN = 1;

	public static final byte F_TYPE_FORMULA = 2;

	public static final byte F_TYPE_FUNCTION = 3;

	public static final byte F_TYPE_FORMULA_PERSIST = 4;

	private byte type;

	private String desc;

	class F {
		F() {
		}
	}

	Formula(String desc, byte type) {
		this.desc = desc;
		this.type = type;
	}

	public String toString() {
		return this.desc + ":" + this.type + "\n";
	}

	public String getDesc() {
		return this.desc;
	}

	public byte getType() {
		return this.type;
	}
}
