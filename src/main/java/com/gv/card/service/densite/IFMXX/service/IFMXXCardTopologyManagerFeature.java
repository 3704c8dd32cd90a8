package com.gv.card.service.densite.IFMXX.service;

import com.gv.card.service.behaviour.api.UiMetadataProvider;
import com.gv.card.service.topology.api.card.GvNodeCardListener;
import com.gv.card.service.tracker.api.state.client.StateHandler;
import com.gv.card.service.tracker.api.state.client.StateObserver;

import java.util.function.Function;

/**
 * The topology-manager feature of an IFMXX card, as the host creates it: the SMPTE 2022-6 option,
 * the dual-port rear for redundancy, and the dual-port and single-port rears supported.
 */
public class IFMXXCardTopologyManagerFeature extends IFMXXTopologyManagerFeature {

	/**
	 * These strings are compared with case-sensitive equals against the card's values, so they
	 * must match those values exactly.
	 */
	private static final String SMPTE_2022_6 = "SMPTE 2022-6";
	private static final String DUAL_PORT = "DUAL-PORT";
	private static final String SINGLE_PORT = "SINGLE-PORT";

	/**
	 * Sets the listener before any event, so it gets the rear and then the card's current state.
	 */
	public IFMXXCardTopologyManagerFeature(Function<StateObserver, StateHandler> stateHandler,
			UiMetadataProvider uiMetadataProvider, String cardId, GvNodeCardListener listener) {
		super(stateHandler, uiMetadataProvider, cardId);
		// The listener can only be set once super() returns, and super() already binds this
		// feature to the card's state handler.
		initGvNodeCardListener(listener);
	}

	@Override
	protected String getIFMOption() {
		return SMPTE_2022_6;
	}

	@Override
	protected String getIFMRedundancyRear() {
		return DUAL_PORT;
	}

	@Override
	protected boolean isSupportedRear(String rear) {
		// Any other rear is unsupported, including null. Calling equals on the constant means a
		// null rear cannot throw.
		return DUAL_PORT.equals(rear) || SINGLE_PORT.equals(rear);
	}
}
