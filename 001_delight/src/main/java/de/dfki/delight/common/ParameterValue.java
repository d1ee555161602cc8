/*
 * Pairs the value of one call parameter with its optional ParameterInfo description.
 */
package de.dfki.delight.common;

import java.io.InputStream;

public class ParameterValue {

	private ParameterInfo mParameterInfo;
	private Object mValue;

	public ParameterInfo getParameterInfo() {
		return mParameterInfo;
	}

	public ParameterValue(Object value) {
		this(null, value);
	}

	public ParameterValue(ParameterInfo paramInfo, Object value) {
		mParameterInfo = paramInfo;
		mValue = value;
	}

	/**
	 * Null when built through the value-only constructor or with a null ParameterInfo.
	 */
	public String getParameterName() {
		ParameterInfo i = getParameterInfo();
		if (i == null) {
			return null;
		}
		return i.getParameterName();
	}

	public Object getValue() {
		return mValue;
	}

	/**
	 * Returns the stored stream itself, so reading it consumes it for every later caller; any
	 * other value, including null, throws RuntimeException.
	 */
	public InputStream getValueAsStream() {
		if (mValue instanceof InputStream) {
			return (InputStream) mValue;
		}

		throw new RuntimeException(
				"value is not of type InputStream, so you can not get it as InputStream");
	}

	@Override
	public String toString() {
		return "" + getValue();
	}

}
