/*
 * Stand-in for the card framework's UiMetadataProvider: the UI metadata's translation between a
 * parameter's card value and its UI label, both ways.
 */
package com.gv.card.service.behaviour.api;

public interface UiMetadataProvider {

	/** The other side of the value for the parameter key: the UI label of a card value, or back. */
	String getValue(String key, String value);
}
