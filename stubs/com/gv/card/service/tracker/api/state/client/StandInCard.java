/*
 * Stand-in for the IFMXX card and its state tracker (a device, not rebuilt): holds the card's
 * parameters, starting from its power-up state, and reports each registered unit of work to the
 * observer when one of its keys takes a new value. Events are queued and sent in order, one at a
 * time: a write made while an event is handled is reported once that event returns. No threads.
 */
package com.gv.card.service.tracker.api.state.client;

import com.gv.card.service.commons.message.RuntimeMessage;
import com.gv.card.service.densite.IFMXX.common.IFMXXConstants;
import com.gv.card.service.tracker.api.state.StateChangeEvent;
import com.gv.card.service.tracker.api.state.UnitOfWork;
import com.miranda.icontrol.service.MTChoice;
import com.miranda.icontrol.service.MTChoiceInfo;
import com.miranda.icontrol.service.MTParameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

public class StandInCard implements StateHandler {

	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private final List<UnitOfWork> interests = new ArrayList<UnitOfWork>();
	private final Queue<StateChangeEvent> events = new ArrayDeque<StateChangeEvent>();
	private StateObserver observer;
	private boolean sending;

	/** A card in its power-up state. */
	public StandInCard() {
		put(IFMXXConstants.REAR_TYPE, "DUAL-PORT");
		put(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6, "SMPTE 2022-6 activated");
		put(IFMXXConstants.CARD_MODEL, "IFMXX");
		put(IFMXXConstants.CARD_MODE, "TR-04");
		put(IFMXXConstants.ST2022_MODE_REDUNDANCY, false);
		put(IFMXXConstants.ST2022_MODE_6HD, false);
		put(IFMXXConstants.AUDIO_PROFILE, "16ch @ 125us");
		put(IFMXXConstants.RTP_PAYLOAD_TYPE_VIDEO, 96);
		put(IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO, 97);
		put(IFMXXConstants.RTP_PAYLOAD_TYPE_METADATA, 98);
		put(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT, "1080i59.94");
		put(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE, "Independent formats");
		put(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION, "Manual");
		for (int slot = 0; slot < 144; slot++) {
			put(IFMXXConstants.TX_STREAM_VIDEO_FORMAT[slot], "1080i59.94");
			put(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[slot], "ALARM_OFF");
			put(IFMXXConstants.TX_STREAM_SYNC_BIT_LOCK_STATUS[slot], 0);
			put(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[slot], "1080i59.94");
		}
		parameters.put(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[0].info(), new MTParameter(
				new MTChoiceInfo(new MTChoice[] { new MTChoice("1080i59.94"), new MTChoice("1080p59.94 A") })));
	}

	/** Binds the observer and returns this card: {@code card::attach} is the feature's handler. */
	public StateHandler attach(StateObserver observer) {
		this.observer = observer;
		return this;
	}

	@Override
	public Object get(String key) {
		return parameters.get(key);
	}

	/** Stores each parameter; every unit with a key that took a new value is reported. */
	@Override
	public void set(RuntimeMessage message) {
		Set<String> changed = new HashSet<String>();
		for (Map.Entry<String, Object> parameter : message.getParameters().entrySet()) {
			Object old = parameters.put(parameter.getKey(), parameter.getValue());
			if (!Objects.equals(old, parameter.getValue())) {
				changed.add(parameter.getKey());
			}
		}
		for (UnitOfWork unit : interests) {
			if (!Collections.disjoint(unit.getKeys(), changed)) {
				queue(unit);
			}
		}
		send();
	}

	/** Registers the units and reports each at once with the card's current state. */
	@Override
	public void addInterests(Set<UnitOfWork> units) {
		interests.addAll(units);
		for (UnitOfWork unit : units) {
			queue(unit);
		}
		send();
	}

	private void put(IFMXXConstants key, Object value) {
		parameters.put(key.name(), value);
	}

	/** Queues the unit with its keys' current values, unless one of them holds no value. */
	private void queue(UnitOfWork unit) {
		RuntimeMessage state = new RuntimeMessage();
		for (String key : unit.getKeys()) {
			Object value = parameters.get(key);
			if (value == null) {
				return;
			}
			state.addParameter(key, value);
		}
		events.add(new StateChangeEvent(unit.getId(), state));
	}

	/** Sends the queue in order, unless an event is already being handled further up the stack. */
	private void send() {
		if (sending) {
			return;
		}
		sending = true;
		try {
			while (!events.isEmpty()) {
				observer.updated(events.poll());
			}
		} finally {
			sending = false;
		}
	}
}
