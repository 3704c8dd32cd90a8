/*
 * Stand-in for the control system's MTParameter: a parameter description that holds one value.
 */
package com.miranda.icontrol.service;

public class MTParameter {

	private final Object value;

	public MTParameter(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
