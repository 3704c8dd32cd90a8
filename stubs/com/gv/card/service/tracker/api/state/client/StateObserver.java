/*
 * Stand-in for the card framework's StateObserver: what a state handler tells of a change of a
 * unit of work.
 */
package com.gv.card.service.tracker.api.state.client;

import com.gv.card.service.tracker.api.state.StateChangeEvent;

public interface StateObserver {

	void updated(StateChangeEvent event);
}
