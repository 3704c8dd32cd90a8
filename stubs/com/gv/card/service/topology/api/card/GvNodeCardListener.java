/*
 * Stand-in for the card framework's GvNodeCardListener: what a card's topology feature tells the
 * UI, choices and values.
 */
package com.gv.card.service.topology.api.card;

import com.gv.card.service.densite.IFMXX.internal.feature.IFMXXRearInformation;

import java.util.Map;
import java.util.Set;

public interface GvNodeCardListener {

	void rearChanged(IFMXXRearInformation rear);

	void redundancyModeChoicesChanged(Set<String> choices);

	void redundancyModeChanged(String mode);

	void aggregationPortTxCapacity(int capacity);

	void aggregationPortRxCapacity(int capacity);

	void maxStreamBitrateModeChoicesChanged(Set<String> choices);

	void maxStreamBitrateModeChanged(String mode);

	void enabledOptionsChoicesChanged(Set<String> choices);

	void enabledOptionsChanged(String option);

	void streamFormatChoicesChanged(Set<String> choices);

	void streamFormatChanged(String format);

	void audioProfileChoicesChanged(Set<String> choices);

	void audioProfileChanged(String profile);

	void rtpPayloadTypeVideoChoicesChanged(Set<String> choices);

	void rtpPayloadTypeVideoChanged(String type);

	void rtpPayloadTypeAudioChoicesChanged(Set<String> choices);

	void rtpPayloadTypeAudioChanged(String type);

	void rtpPayloadTypeMetadataChoicesChanged(Set<String> choices);

	void rtpPayloadTypeMetadataChanged(String type);

	void globalRxStreamFormatChoicesChanged(Set<String> choices);

	void globalRxStreamFormatChanged(String format);

	void globalRxStreamFormatModeChoicesChanged(Set<String> choices);

	void globalRxStreamFormatModeChanged(String mode);

	void rxStreamVideoFormatSelectionChoicesChanged(Set<String> choices);

	void rxStreamVideoFormatSelectionChanged(String selection);

	void rxStreamVideoFormatChoicesChanged(Map<Integer, Set<String>> choices);

	void rxStreamVideoFormatChanged(int input, String format);

	void txStreamVideoFormatChanged(int output, String format);
}
