/*
 * Builds a fresh card and feature before each test, so every test starts from the card's power-up
 * state, with calls already holding everything reported during construction. Each listener call is
 * kept as its method name plus Arrays.toString of its arguments, and last() reads back the newest
 * one by name. Card-side changes go through cardSet, which uses the card's own set. Feature writes
 * go through the public set* methods and are checked twice: in the value the card now stores and
 * in the listener calls that follow.
 */
package com.gv.card.service.densite.IFMXX.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gv.card.service.behaviour.api.StandInUiMetadataProvider;
import com.gv.card.service.commons.message.RuntimeMessage;
import com.gv.card.service.densite.IFMXX.common.IFMXXConstants;
import com.gv.card.service.topology.api.card.GvNodeCardListener;
import com.gv.card.service.tracker.api.state.client.StandInCard;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the feature as the host does, over a stand-in card, and reads what the listener received
 * (each call as its method name and printed arguments) and what the card now holds.
 */
public class IFMXXCardTopologyManagerFeatureTest {

	/**
	 * The 32 types from 96 to 127, printed as one Set argument, hence the double brackets.
	 */
	private static final String ALL_RTP_TYPES = "[[96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, "
			+ "110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127]]";

	/**
	 * Calls accumulate over the whole test in arrival order, newest last.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final StandInCard card = new StandInCard();
	private IFMXXCardTopologyManagerFeature feature;

	@Before
	public void start() {
		GvNodeCardListener listener = (GvNodeCardListener) Proxy.newProxyInstance(
				GvNodeCardListener.class.getClassLoader(), new Class<?>[] { GvNodeCardListener.class },
				(proxy, method, arguments) -> {
					calls.add(method.getName() + Arrays.toString(arguments));
					return null;
				});
		// Construction alone fills calls: the rear is reported first, then each unit's current
		// state.
		feature = new IFMXXCardTopologyManagerFeature(card::attach, new StandInUiMetadataProvider(), "IFMXX-1",
				listener);
	}

	@Test
	public void startReportsTheRearThenTheCardState() {
		assertEquals("rearChanged[DUAL-PORT]", calls.get(0));
		// Power-up card mode TR-04 is reported as Video+Audio.
		assertEquals("[Video+Audio]", last("streamFormatChanged"));
		assertEquals("[144]", last("aggregationPortTxCapacity"));
		// The last call is for input 144; the card value 1080i59.94 arrives translated to its
		// label.
		assertEquals("[144, 1080i 59.94]", last("txStreamVideoFormatChanged"));
		assertEquals("[144, 1080i 59.94]", last("rxStreamVideoFormatChanged"));
	}

	@Test
	public void redundancyModeWriteAndCapacities() {
		assertEquals("[[None, 2022-7 Low Latency]]", last("redundancyModeChoicesChanged"));
		assertTrue(feature.setRedundancyMode("2022-7 Low Latency"));
		// The UI label is written as the boolean true.
		assertEquals(true, card.get(IFMXXConstants.ST2022_MODE_REDUNDANCY.name()));
		assertEquals("[2022-7 Low Latency]", last("redundancyModeChanged"));
		// Turning redundancy on takes both capacities from 144 to 72, half.
		assertEquals("[72]", last("aggregationPortTxCapacity"));
		assertEquals("[72]", last("aggregationPortRxCapacity"));
	}

	@Test
	public void redundancyModeIsForcedByTr03AndByTheRear() {
		// Only the card mode is written here; the feature itself then writes the redundancy key
		// while handling the event, and StandInCard delivers that write's event after the current
		// one returns.
		cardSet(IFMXXConstants.CARD_MODE, "TR-03");
		assertEquals(true, card.get(IFMXXConstants.ST2022_MODE_REDUNDANCY.name()));
		assertEquals("[2022-7 Low Latency]", last("redundancyModeChanged"));

		// A single-port rear leaves None as the only choice and forces the key back to false.
		cardSet(IFMXXConstants.REAR_TYPE, "SINGLE-PORT");
		assertEquals("[[None]]", last("redundancyModeChoicesChanged"));
		assertEquals(false, card.get(IFMXXConstants.ST2022_MODE_REDUNDANCY.name()));
		assertEquals("[None]", last("redundancyModeChanged"));
	}

	@Test
	public void maxStreamBitrateMode() {
		assertEquals("[[1.5Gbps (HD), 3.0Gbps (3G)]]", last("maxStreamBitrateModeChoicesChanged"));
		assertTrue(feature.setMaxStreamBitrateMode("1.5Gbps (HD)"));
		// The 1.5G choice is stored as ST2022_MODE_6HD true; a single-port rear removes it and
		// clears the key.
		assertEquals(true, card.get(IFMXXConstants.ST2022_MODE_6HD.name()));
		assertEquals("[1.5Gbps (HD)]", last("maxStreamBitrateModeChanged"));

		cardSet(IFMXXConstants.REAR_TYPE, "SINGLE-PORT");
		assertEquals("[[3.0Gbps (3G)]]", last("maxStreamBitrateModeChoicesChanged"));
		assertEquals(false, card.get(IFMXXConstants.ST2022_MODE_6HD.name()));
	}

	@Test
	public void enabledOptionFollowsTheOptionStatus() {
		assertEquals("[[SMPTE 2022-6]]", last("enabledOptionsChoicesChanged"));
		assertEquals("[SMPTE 2022-6]", last("enabledOptionsChanged"));

		// Any status other than the power-up "SMPTE 2022-6 activated" empties the option choices
		// and drops tx capacity to 0.
		cardSet(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6, "SMPTE 2022-6 not activated");
		assertEquals("[[]]", last("enabledOptionsChoicesChanged"));
		assertEquals("[0]", last("aggregationPortTxCapacity"));
	}

	@Test
	public void streamFormat() {
		assertEquals("[[Video+Audio+Data, Video+Audio, Video]]", last("streamFormatChoicesChanged"));
		assertTrue(feature.setStreamFormat("Video"));
		// Video is stored as card mode SMPTE2022.
		assertEquals("SMPTE2022", card.get(IFMXXConstants.CARD_MODE.name()));
		assertEquals("[Video]", last("streamFormatChanged"));
	}

	@Test
	public void audioProfileChoicesFollowTheCardMode() {
		assertEquals("[[16ch @ 125us]]", last("audioProfileChoicesChanged"));
		feature.setStreamFormat("Video+Audio+Data");
		// Video+Audio+Data widens audio profiles from one choice to five; Video then empties them.
		assertEquals("[[16ch @ 125us, 8ch @ 1ms, 4ch @ 1ms, 2ch @ 1ms, 1ch @ 1ms]]", last("audioProfileChoicesChanged"));
		assertTrue(feature.setAudioProfile("8ch @ 1ms"));
		assertEquals("8ch @ 1ms", card.get(IFMXXConstants.AUDIO_PROFILE.name()));
		assertEquals("[8ch @ 1ms]", last("audioProfileChanged"));

		feature.setStreamFormat("Video");
		assertEquals("[[]]", last("audioProfileChoicesChanged"));
	}

	@Test
	public void rtpPayloadTypes() {
		// Under power-up Video+Audio, only audio has RTP type choices; video and metadata gain
		// them with Video+Audio+Data.
		assertEquals("[[]]", last("rtpPayloadTypeVideoChoicesChanged"));
		assertEquals(ALL_RTP_TYPES, last("rtpPayloadTypeAudioChoicesChanged"));
		assertEquals("[[]]", last("rtpPayloadTypeMetadataChoicesChanged"));
		feature.setStreamFormat("Video+Audio+Data");
		assertEquals(ALL_RTP_TYPES, last("rtpPayloadTypeVideoChoicesChanged"));
		assertEquals(ALL_RTP_TYPES, last("rtpPayloadTypeMetadataChoicesChanged"));

		assertTrue(feature.setRtpPayloadTypeVideo("100"));
		assertTrue(feature.setRtpPayloadTypeAudio("101"));
		assertTrue(feature.setRtpPayloadTypeMetadata("102"));
		// String types are stored as ints.
		assertEquals(100, card.get(IFMXXConstants.RTP_PAYLOAD_TYPE_VIDEO.name()));
		assertEquals(101, card.get(IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO.name()));
		assertEquals(102, card.get(IFMXXConstants.RTP_PAYLOAD_TYPE_METADATA.name()));
		assertEquals("[100]", last("rtpPayloadTypeVideoChanged"));
		assertEquals("[101]", last("rtpPayloadTypeAudioChanged"));
		assertEquals("[102]", last("rtpPayloadTypeMetadataChanged"));

		// A non-numeric type is refused with false, and the card keeps its previous value.
		assertFalse(feature.setRtpPayloadTypeAudio("ninety"));
		assertEquals(101, card.get(IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO.name()));
	}

	@Test
	public void globalRxStreamFormatAndMode() {
		assertEquals("[[1080i 59.94, 1080p 59.94 A]]", last("globalRxStreamFormatChoicesChanged"));
		assertTrue(feature.setGlobalRxStreamFormat("1080p 59.94 A"));
		// The label is written as the card value, without the space.
		assertEquals("1080p59.94 A", card.get(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT.name()));
		assertEquals("[1080p 59.94 A]", last("globalRxStreamFormatChanged"));

		assertEquals("[[Independent, Force]]", last("globalRxStreamFormatModeChoicesChanged"));
		assertTrue(feature.setGlobalRxStreamFormatMode("Force"));
		// Force is stored as the full card value "Force video format".
		assertEquals("Force video format", card.get(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE.name()));
		assertEquals("[Force]", last("globalRxStreamFormatModeChanged"));

		cardSet(IFMXXConstants.REAR_TYPE, "SINGLE-PORT");
		assertEquals("[[]]", last("globalRxStreamFormatChoicesChanged"));
		assertEquals("[[]]", last("globalRxStreamFormatModeChoicesChanged"));
	}

	@Test
	public void rxStreamFormatSelection() {
		assertEquals("[[Manual, External]]", last("rxStreamVideoFormatSelectionChoicesChanged"));
		assertTrue(feature.setRxStreamFormatSelection("External"));
		// External is stored as the card value NP0016, not as its label.
		assertEquals("NP0016", card.get(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION.name()));
		assertEquals("[External]", last("rxStreamVideoFormatSelectionChanged"));

		cardSet(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6, "SMPTE 2022-6 not activated");
		assertEquals("[[]]", last("rxStreamVideoFormatSelectionChoicesChanged"));
	}

	@Test
	public void rxStreamVideoFormatChoices() {
		assertChoicesOfEveryInput("[1080i 59.94, 1080p 59.94 A]");
		feature.setStreamFormat("Video+Audio+Data");
		feature.setMaxStreamBitrateMode("1.5Gbps (HD)");
		// Video+Audio+Data at 1.5G narrows each input to 1080i 59.94 alone, the same as
		// RX_FORMATS_1_5G.
		assertChoicesOfEveryInput("[1080i 59.94]");
		cardSet(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6, "SMPTE 2022-6 not activated");
		assertChoicesOfEveryInput("[]");
	}

	@Test
	public void rxStreamVideoFormatOfAnInput() {
		// Index 4 is input 5, and the listener reports the 1-based number.
		cardSet(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[4], "1080p59.94 A");
		assertEquals("[5, 1080p 59.94 A]", last("rxStreamVideoFormatChanged"));

		assertTrue(feature.setRxStreamVideoFormat(7, "1080p 59.94 A"));
		assertEquals("1080p59.94 A", card.get(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[6].name()));
		assertEquals("[7, 1080p 59.94 A]", last("rxStreamVideoFormatChanged"));

		feature.setRxStreamFormatSelection("External");
		// With External selection, per-input writes are refused, and slot 7 (input 8) keeps its
		// power-up 1080i59.94.
		assertFalse(feature.setRxStreamVideoFormat(8, "1080p 59.94 A"));
		assertEquals("1080i59.94", card.get(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[7].name()));
	}

	@Test
	public void txStreamVideoFormatFollowsAlarmAndLock() {
		// Per-output tx format: ALARM_DISABLED gives None; alarm off with lock status 15 gives
		// Unknown; lock 0 gives the translated format; ALARM_ON gives Unknown even with lock 0.
		cardSet(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[1], "ALARM_DISABLED");
		assertEquals("[2, None]", last("txStreamVideoFormatChanged"));
		cardSet(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[1], "ALARM_OFF");
		cardSet(IFMXXConstants.TX_STREAM_SYNC_BIT_LOCK_STATUS[1], 15);
		assertEquals("[2, Unknown]", last("txStreamVideoFormatChanged"));
		cardSet(IFMXXConstants.TX_STREAM_SYNC_BIT_LOCK_STATUS[1], 0);
		cardSet(IFMXXConstants.TX_STREAM_VIDEO_FORMAT[1], "1080p59.94 A");
		assertEquals("[2, 1080p 59.94 A]", last("txStreamVideoFormatChanged"));
		cardSet(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[1], "ALARM_ON");
		assertEquals("[2, Unknown]", last("txStreamVideoFormatChanged"));
	}

	@Test
	public void ifmModelTurnsTheFeaturesOff() {
		// The IFM model empties choices, zeroes both capacities, and makes the tx alarm report an
		// empty format, "[3, ]".
		cardSet(IFMXXConstants.CARD_MODEL, "IFM");
		assertEquals("[[]]", last("redundancyModeChoicesChanged"));
		assertEquals("[0]", last("aggregationPortTxCapacity"));
		assertEquals("[0]", last("aggregationPortRxCapacity"));
		assertEquals("[[]]", last("rxStreamVideoFormatSelectionChoicesChanged"));
		cardSet(IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[2], "ALARM_ON");
		assertEquals("[3, ]", last("txStreamVideoFormatChanged"));
	}

	@Test
	public void rebootCardWritesAfterItsWait() {
		long start = System.currentTimeMillis();
		// setRebootCard returns only after at least 5000 ms of wall time, then leaves 0 under
		// CARD_SYSREBOOT, so this test takes at least five seconds.
		assertTrue(feature.setRebootCard("reboot"));
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals(0, card.get(IFMXXConstants.CARD_SYSREBOOT.name()));
	}

	/**
	 * StandInCard reports the units holding the key only if the value differs from the stored one;
	 * writing the current value reports nothing.
	 */
	private void cardSet(IFMXXConstants key, Object value) {
		RuntimeMessage message = new RuntimeMessage();
		message.addParameter(key.name(), value);
		card.set(message);
	}

	/** The arguments of the last call of the method, as printed, or null. */
	private String last(String method) {
		// Scans from the newest call backward. Matching on the name plus "[" means the whole
		// method name must match, so last("streamFormat") finds nothing. The substring drops only
		// the name: "rearChanged[DUAL-PORT]" gives "[DUAL-PORT]".
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).startsWith(method + "[")) {
				return calls.get(i).substring(method.length());
			}
		}
		// Null when the method was never called, which fails any assertEquals against a string.
		return null;
	}

	private void assertChoicesOfEveryInput(String choices) {
		String map = last("rxStreamVideoFormatChoicesChanged");
		// Only the first and last entries are checked, so the map must print input 1, then input
		// 2, first and input 144 last. The map itself is the message shown on failure.
		assertTrue(map, map.startsWith("[{1=" + choices + ", 2=") && map.endsWith(", 144=" + choices + "}]"));
	}
}
