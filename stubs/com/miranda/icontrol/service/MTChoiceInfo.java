/*
 * Stand-in for the control system's MTChoiceInfo: the choices a parameter offers.
 */
package com.miranda.icontrol.service;

public class MTChoiceInfo {

	public MTChoice[] choices;

	public MTChoiceInfo(MTChoice[] choices) {
		this.choices = choices;
	}
}
