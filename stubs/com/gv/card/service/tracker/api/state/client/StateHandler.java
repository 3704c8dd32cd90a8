/*
 * Stand-in for the card framework's StateHandler: reads and writes the card's parameters and
 * registers the units of work whose changes are sent to the observer.
 */
package com.gv.card.service.tracker.api.state.client;

import com.gv.card.service.commons.message.RuntimeMessage;
import com.gv.card.service.tracker.api.state.UnitOfWork;

import java.util.Set;

public interface StateHandler {

	/** The current value of a card parameter, or null. */
	Object get(String key);

	/** Writes each parameter of the message to the card. */
	void set(RuntimeMessage message);

	/** Registers units of work; each is reported with all its keys' values. */
	void addInterests(Set<UnitOfWork> interests);
}
