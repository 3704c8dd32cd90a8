/*
 * Stand-in for the card framework's AbstractTopologyManagerFeature: binds the feature to its card's
 * state handler, and turns the host's set* calls into the feature's subSet* hooks.
 */
package com.gv.card.service.features.topologymanager;

import com.gv.card.service.tracker.api.state.client.StateHandler;
import com.gv.card.service.tracker.api.state.client.StateObserver;

import java.util.function.Function;

public abstract class AbstractTopologyManagerFeature implements StateObserver {

	private final StateHandler stateHandler;

	/**
	 * Takes the card's state handler by applying the function to this feature, its observer.
	 */
	public AbstractTopologyManagerFeature(Function<StateObserver, StateHandler> stateHandler, String cardId) {
		this.stateHandler = stateHandler.apply(this);
	}

	protected StateHandler getStateHandler() {
		return stateHandler;
	}

	protected abstract boolean subSetEnabledOption(String option);

	protected abstract boolean subSetInputToFabric(Integer input, String value);

	protected abstract boolean subSetOutputFromFabric(Integer output, String value);

	protected abstract boolean subSetMaxStreamBitrateMode(String bitrate);

	protected abstract boolean subSetRedundancyMode(String mode);

	protected abstract boolean subSetStreamFormat(String mode);

	protected abstract boolean subSetAudioProfile(String audioProfile);

	protected abstract boolean subSetRtpPayloadTypeVideo(String type);

	protected abstract boolean subSetRtpPayloadTypeAudio(String type);

	protected abstract boolean subSetRtpPayloadTypeMetadata(String type);

	protected abstract boolean subSetGlobalRxStreamFormat(String format);

	protected abstract boolean subSetGlobalRxStreamFormatMode(String mode);

	protected abstract boolean subSetRxStreamFormatSelection(String selection);

	protected abstract boolean subSetRxStreamVideoFormat(Integer input, String format);

	protected abstract boolean subSetRebootCard(String value);

	public boolean setEnabledOption(String option) {
		return subSetEnabledOption(option);
	}

	public boolean setInputToFabric(Integer input, String value) {
		return subSetInputToFabric(input, value);
	}

	public boolean setOutputFromFabric(Integer output, String value) {
		return subSetOutputFromFabric(output, value);
	}

	public boolean setMaxStreamBitrateMode(String bitrate) {
		return subSetMaxStreamBitrateMode(bitrate);
	}

	public boolean setRedundancyMode(String mode) {
		return subSetRedundancyMode(mode);
	}

	public boolean setStreamFormat(String mode) {
		return subSetStreamFormat(mode);
	}

	public boolean setAudioProfile(String audioProfile) {
		return subSetAudioProfile(audioProfile);
	}

	public boolean setRtpPayloadTypeVideo(String type) {
		return subSetRtpPayloadTypeVideo(type);
	}

	public boolean setRtpPayloadTypeAudio(String type) {
		return subSetRtpPayloadTypeAudio(type);
	}

	public boolean setRtpPayloadTypeMetadata(String type) {
		return subSetRtpPayloadTypeMetadata(type);
	}

	public boolean setGlobalRxStreamFormat(String format) {
		return subSetGlobalRxStreamFormat(format);
	}

	public boolean setGlobalRxStreamFormatMode(String mode) {
		return subSetGlobalRxStreamFormatMode(mode);
	}

	public boolean setRxStreamFormatSelection(String selection) {
		return subSetRxStreamFormatSelection(selection);
	}

	public boolean setRxStreamVideoFormat(Integer input, String format) {
		return subSetRxStreamVideoFormat(input, format);
	}

	public boolean setRebootCard(String value) {
		return subSetRebootCard(value);
	}
}
