/*
 * Stand-in for the control system's MTChoice: one choice of a parameter, by its card label.
 */
package com.miranda.icontrol.service;

public class MTChoice {

	public String label;

	public MTChoice(String label) {
		this.label = label;
	}
}
