/*
 * Stand-in for the host's UI value tables: turns the card's video format values into their UI
 * labels and back, and returns any other value as it is.
 */
package com.gv.card.service.behaviour.api;

import java.util.HashMap;
import java.util.Map;

public class StandInUiMetadataProvider implements UiMetadataProvider {

	private final Map<String, String> translations = new HashMap<String, String>(4);

	public StandInUiMetadataProvider() {
		pair("1080i59.94", "1080i 59.94");
		pair("1080p59.94 A", "1080p 59.94 A");
	}

	@Override
	public String getValue(String key, String value) {
		String translated = translations.get(value);
		return translated == null ? value : translated;
	}

	private void pair(String cardValue, String label) {
		translations.put(cardValue, label);
		translations.put(label, cardValue);
	}
}
