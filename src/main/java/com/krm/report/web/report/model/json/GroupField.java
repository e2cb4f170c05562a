/*
 * Read-only chart field bound from JSON. It has no setters, so members absent from the input keep
 * their defaults: 0 for the three ints and null for field and text.
 */
package com.krm.report.web.report.model.json;

import com.ec.report.core.engine.jsonbi.GroupFieldable;

/**
 * 图表字段：property 1 维度，2 度量；aggregate 见 JSONBiEngine.AggregateMap
 */
public class GroupField implements GroupFieldable {
	private String field;
	private int property;
	private int aggregate;
	private int ratio;
	private String text;

	public String getField() {
		return field;
	}

	public int getProperty() {
		return property;
	}

	public int getAggregate() {
		return aggregate;
	}

	public int getRatio() {
		return ratio;
	}

	public String geText() {
		return text;
	}
}
