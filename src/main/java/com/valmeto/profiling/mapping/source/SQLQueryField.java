/*
 * Holds one SQL query field: its name, data type, precision and scale, set in the constructor and
 * read through getters; fields are package-visible and not final.
 */
package com.valmeto.profiling.mapping.source;

import com.valmeto.metadata.common.typesystem.DataType;

public class SQLQueryField {
	
	String fieldName;
	int precision;
	int scale;
	DataType type;
	
	/**
	 * Arguments arrive as name, type, precision, scale, unlike the field order, so callers must
	 * keep the two ints in that order.
	 */
	public SQLQueryField(final String fieldName, final DataType type, final int precision, final int scale) {
		super();
		this.fieldName = fieldName;
		this.precision = precision;
		this.scale = scale;
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public DataType getType() {
		return type;
	}

}
