/*
 * Bridges a card's low-level state parameters and a topology-manager listener for the IFM card
 * family, translating in both directions between card values and display labels. Calls to
 * initGvNodeCardListener store the listener, report the rear type at once and register units of
 * work with the state handler. Each unit names the card keys it depends on, and updated() routes
 * the resulting events by unit id. The process methods recompute which choices are allowed and
 * push choice lists and current values to the listener. The subSet methods turn display labels
 * back into card values and write them through the state handler. Per-instance fields cache the
 * last allowance and value sent, so the listener is told only on change.
 */
package com.gv.card.service.densite.IFMXX.service;

import com.gv.card.service.behaviour.api.UiMetadataProvider;
import com.gv.card.service.commons.message.RuntimeMessage;
import com.gv.card.service.densite.IFMXX.common.IFMXXConstants;
import com.gv.card.service.densite.IFMXX.common.IFMXXValues;
import com.gv.card.service.densite.IFMXX.internal.feature.IFMXXRearInformation;
import com.gv.card.service.features.topologymanager.AbstractTopologyManagerFeature;
import com.gv.card.service.topology.api.card.GvNodeCardListener;
import com.gv.card.service.tracker.api.state.StateChangeEvent;
import com.gv.card.service.tracker.api.state.UnitOfWork;
import com.gv.card.service.tracker.api.state.client.StateHandler;
import com.gv.card.service.tracker.api.state.client.StateObserver;
import com.miranda.icontrol.service.MTChoice;
import com.miranda.icontrol.service.MTChoiceInfo;
import com.miranda.icontrol.service.MTParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;

public abstract class IFMXXTopologyManagerFeature extends AbstractTopologyManagerFeature {

	private static final Logger log = Logger.getLogger(IFMXXTopologyManagerFeature.class);

	/**
	 * Set by initGvNodeCardListener and dereferenced by every process method, so that method must
	 * run before any state event is handled.
	 */
	private GvNodeCardListener listener;

	/**
	 * Paired lookup tables, filled once in the static block: each ToCard map turns a display label
	 * into the card value, and each FromCard map reverses it. A label missing from a ToCard map
	 * yields null from the lookup.
	 */
	private static final Map<String, Boolean> redundacyModeToCard = new HashMap<String, Boolean>(2);
	private static final Map<Boolean, String> redundacyModeFromCard = new HashMap<Boolean, String>(2);

	private static final Map<String, Boolean> streamBitrateToCard = new HashMap<String, Boolean>(2);
	private static final Map<Boolean, String> streamBitrateFromCard = new HashMap<Boolean, String>(2);

	private static final Map<String, String> cardModeFromCard = new HashMap<String, String>(3);
	private static final Map<String, String> cardModeToCard = new HashMap<String, String>(3);

	private static final Map<String, String> globalRxStreamFormatFromCard = new HashMap<String, String>(2);
	private static final Map<String, String> globalRxStreamFormatToCard = new HashMap<String, String>(2);

	private static final Map<String, String> globalRxStreamFormatModeFromCard = new HashMap<String, String>(2);
	private static final Map<String, String> globalRxStreamFormatModeToCard = new HashMap<String, String>(2);

	private static final Map<String, String> rxStreamFormatSelectionFromCard = new HashMap<String, String>(2);
	private static final Map<String, String> rxStreamFormatSelectionToCard = new HashMap<String, String>(2);

	private static final String NONE = "None";
	private static final String _2022_7_LOW_LATENCY = "2022-" + 7 + " Low Latency";
	private static final String _1_5_GBPS_HD = "1.5Gbps (HD)";
	private static final String _3_0_GBPS_3G = "3.0Gbps (3G)";
	private static final String VIDEO_AUDIO_DATA = "Video+Audio+Data";
	private static final String VIDEO_AUDIO = "Video+Audio";
	private static final String VIDEO_ONLY = "Video";
	private static final String FORMAT_1080i_5994 = "1080i 59.94";
	private static final String FORMAT_1080p_5994_A = "1080p 59.94 A";
	private static final String INDEPENDENT_FORMAT = "Independent";
	private static final String FORCE_VIDEO_FORMAT = "Force";
	private static final String MANUAL = "Manual";
	private static final String EXTERNAL = "External";

	private static final String AUDIO_PROFILE_16CH = "16ch @ 125us";
	private static final String AUDIO_PROFILE_8CH = "8ch @ 1ms";
	private static final String AUDIO_PROFILE_4CH = "4ch @ 1ms";
	private static final String AUDIO_PROFILE_2CH = "2ch @ 1ms";
	private static final String AUDIO_PROFILE_1CH = "1ch @ 1ms";

	/**
	 * Unit-of-work ids: each is registered in initGvNodeCardListener and comes back as the event
	 * id that updated() switches on.
	 */
	private static final String CARD_OPTION_STATUS_SMPTE_2022_6 = "optionStatusSmpte" + "20226";
	private static final String REDUNDANCY = "redundancy";
	private static final String STREAM_BITRATE = "streamBitrate";
	private static final String STREAM_FORMAT = "streamFormat";
	private static final String AUDIO_PROFILE = "audioProfile";
	private static final String RTP_PAYLOAD_TYPE_VIDEO = "rtpPayloadTypeVideo";
	private static final String RTP_PAYLOAD_TYPE_AUDIO = "rtpPayloadTypeAudio";
	private static final String RTP_PAYLOAD_TYPE_METADATA = "rtpPayloadTypeMetadata";
	private static final String GLOBAL_RX_STREAM_FORMAT = "globalRxStreamFormat";
	private static final String GLOBAL_RX_STREAM_FORMAT_MODE = "globalRxStreamFormatMode";
	private static final String RX_STREAM_FORMAT_SELECTION = "rxStreamFormatSelection";
	private static final String TX_VIDEO_STREAM_FORMAT = "txVideoStreamFormat";
	private static final String RX_VIDEO_STREAM_FORMAT = "rxVideoStreamFormat";
	private static final String CHOICES_RX_VIDEO_STREAM_FORMAT = "choicesRxVideoStreamFormat";
	private static final String CHOICES_RX_STREAM_FORMAT_SELECTION = "choicesRxStreamFormatSelection";

	/**
	 * Shared, read-only once built: the RTP payload type choices "96" through "127" (32 entries)
	 * and the audio profile sets chosen by card mode.
	 */
	private static final Set<String> rtpTypeChoices;

	private static final Set<String> audioProfileChoicesTR03;
	private static final Set<String> audioProfileChoicesTR04;
	private static final Set<String> audioProfileChoicesEmpty;

	static {
		// Redundancy and bitrate are booleans on the card. For example, true for the 6HD flag is
		// shown as "1.5Gbps (HD)" and false as "3.0Gbps (3G)".
		redundacyModeToCard.put(NONE, false);
		redundacyModeToCard.put(_2022_7_LOW_LATENCY, true);
		redundacyModeFromCard.put(false, NONE);
		redundacyModeFromCard.put(true, _2022_7_LOW_LATENCY);

		streamBitrateToCard.put(_3_0_GBPS_3G, false);
		streamBitrateToCard.put(_1_5_GBPS_HD, true);
		streamBitrateFromCard.put(false, _3_0_GBPS_3G);
		streamBitrateFromCard.put(true, _1_5_GBPS_HD);

		// Each card mode code is paired with a display label, for example "TR-04" with
		// "Video+Audio".
		cardModeToCard.put(VIDEO_AUDIO_DATA, "TR-03");
		cardModeFromCard.put("TR-03", VIDEO_AUDIO_DATA);
		cardModeToCard.put(VIDEO_AUDIO, "TR-04");
		cardModeFromCard.put("TR-04", VIDEO_AUDIO);
		cardModeToCard.put(VIDEO_ONLY, "SMPTE2022");
		cardModeFromCard.put("SMPTE2022", VIDEO_ONLY);

		globalRxStreamFormatFromCard.put("1080i59.94", FORMAT_1080i_5994);
		globalRxStreamFormatFromCard.put("1080p59.94 A", FORMAT_1080p_5994_A);
		globalRxStreamFormatToCard.put(FORMAT_1080i_5994, "1080i59.94");
		globalRxStreamFormatToCard.put(FORMAT_1080p_5994_A, "1080p59.94 A");

		globalRxStreamFormatModeFromCard.put("Independent formats", "Independent");
		globalRxStreamFormatModeFromCard.put("Force video format", "Force");
		globalRxStreamFormatModeToCard.put("Independent", "Independent formats");
		globalRxStreamFormatModeToCard.put("Force", "Force video format");

		// The manual selection uses the same string on both sides, and subSetRxStreamVideoFormat
		// relies on this when it compares the raw card value with MANUAL.
		rxStreamFormatSelectionFromCard.put("Manual", "Manual");
		rxStreamFormatSelectionFromCard.put("NP0016", EXTERNAL);
		rxStreamFormatSelectionToCard.put(MANUAL, MANUAL);
		rxStreamFormatSelectionToCard.put(EXTERNAL, "NP0016");

		rtpTypeChoices = new LinkedHashSet<String>();

		audioProfileChoicesTR03 = new LinkedHashSet<String>();
		audioProfileChoicesTR04 = new LinkedHashSet<String>();
		audioProfileChoicesEmpty = Collections.emptySet();

		// Fills the 32 payload type choices in ascending order; the LinkedHashSet keeps that order
		// for the UI.
		for (int i = 96; i <= 127; i++) {
			rtpTypeChoices.add(Integer.toString(i));
		}

		audioProfileChoicesTR03.add(AUDIO_PROFILE_16CH);
		audioProfileChoicesTR03.add(AUDIO_PROFILE_8CH);
		audioProfileChoicesTR03.add(AUDIO_PROFILE_4CH);
		audioProfileChoicesTR03.add(AUDIO_PROFILE_2CH);
		audioProfileChoicesTR03.add(AUDIO_PROFILE_1CH);
		// TR-04 offers only the 16-channel profile, while TR-03 offers all five profiles.
		audioProfileChoicesTR04.add(AUDIO_PROFILE_16CH);
	}

	private UiMetadataProvider uiMetadataProvider;

	/**
	 * Cached allowance flags start null, so the first event always pushes a choice list. Cached
	 * values start as "", so the first non-empty card value is always reported.
	 */
	private Boolean isStreamFormatAllowed;
	private String streamFormat = "";

	private Boolean is6HDModeAllowed;
	private String streamBitrateMode = "";

	private Set<String> redundancyModeChoices;
	private String redundancyMode = "";

	private Set<String> audioProfileChoices = null;
	private String audioProfile = "";

	private Boolean isRtpTypeVideoAllowed;
	private Boolean isRtpTypeAudioAllowed;
	private Boolean isRtpTypeMetadataAllowed;

	private String rtpTypeVideo = "";
	private String rtpTypeAudio = "";
	private String rtpTypeMetadata = "";

	/**
	 * Compared with each newly built choice set before all 144 inputs are notified.
	 */
	Set<String> rxStreamVideoFormatChoices;

	/**
	 * Label used both as the single enabled-option choice and as the enabled value.
	 */
	protected abstract String getIFMOption();

	/**
	 * Rear type string that unlocks redundancy, bitrate, stream-format and global receive-format
	 * settings.
	 */
	protected abstract String getIFMRedundancyRear();

	/**
	 * Rear check used for audio profile and RTP payload type allowance, in place of the exact
	 * match with getIFMRedundancyRear.
	 */
	protected abstract boolean isSupportedRear(String rear);

	/**
	 * Only stores collaborators; listening starts later, in initGvNodeCardListener.
	 */
	public IFMXXTopologyManagerFeature(Function<StateObserver, StateHandler> stateHandler,
			UiMetadataProvider uiMetadataProvider, String cardId) {
		super(stateHandler, cardId);
		this.uiMetadataProvider = uiMetadataProvider;

	}

	/**
	 * Reports the current rear type straight from the state handler before any event arrives, then
	 * registers one unit of work per feature plus two per input.
	 */
	protected void initGvNodeCardListener(GvNodeCardListener listener) {
		this.listener = listener;

		String rear = (String) getStateHandler().get(IFMXXConstants.REAR_TYPE.name());
		listener.rearChanged(new IFMXXRearInformation(rear));

		// init listening
		Set<UnitOfWork> toRegister = new LinkedHashSet<UnitOfWork>();

		// The key list of each unit decides which card changes re-trigger that feature and which
		// parameters its event message carries, so a new dependency must be added here as well.
		toRegister.add(new UnitOfWork(REDUNDANCY, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODE.name(),
				IFMXXConstants.CARD_MODEL.name(), IFMXXConstants.ST2022_MODE_REDUNDANCY.name())));

		toRegister.add(new UnitOfWork(STREAM_BITRATE, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODE.name(),
				IFMXXConstants.CARD_MODEL.name(), IFMXXConstants.ST2022_MODE_6HD.name())));

		toRegister.add(new UnitOfWork(CARD_OPTION_STATUS_SMPTE_2022_6,
				Arrays.asList(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name())));

		toRegister.add(new UnitOfWork(STREAM_FORMAT, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_MODEL.name(), IFMXXConstants.CARD_MODE.name())));

		toRegister.add(new UnitOfWork(AUDIO_PROFILE, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODEL.name(),
				IFMXXConstants.CARD_MODE.name(), IFMXXConstants.AUDIO_PROFILE.name())));

		toRegister.add(new UnitOfWork(RTP_PAYLOAD_TYPE_VIDEO, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODEL.name(),
				IFMXXConstants.CARD_MODE.name(), IFMXXConstants.RTP_PAYLOAD_TYPE_VIDEO.name())));

		toRegister.add(new UnitOfWork(RTP_PAYLOAD_TYPE_AUDIO, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODEL.name(),
				IFMXXConstants.CARD_MODE.name(), IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO.name())));

		toRegister.add(new UnitOfWork(RTP_PAYLOAD_TYPE_METADATA, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODEL.name(),
				IFMXXConstants.CARD_MODE.name(), IFMXXConstants.RTP_PAYLOAD_TYPE_METADATA.name())));

		toRegister.add(new UnitOfWork(GLOBAL_RX_STREAM_FORMAT, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT.name())));

		toRegister.add(new UnitOfWork(GLOBAL_RX_STREAM_FORMAT_MODE, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE.name())));

		toRegister.add(new UnitOfWork(RX_STREAM_FORMAT_SELECTION, Arrays.asList(IFMXXConstants.REAR_TYPE.name(),
				IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION.name())));

		toRegister.add(new UnitOfWork(CHOICES_RX_STREAM_FORMAT_SELECTION, Arrays
				.asList(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name(), IFMXXConstants.CARD_MODEL.name())));

		// The choice list for receive video formats also depends on the 6HD flag, because the
		// TR-03 list differs between 1.5G and 3G.
		toRegister.add(new UnitOfWork(CHOICES_RX_VIDEO_STREAM_FORMAT, getRxStreamVideoChoicesKeys()));

		// Inputs are numbered 1 to 144 while the constant arrays are zero-based, hence input - 1.
		// The numbered id, for example "txVideoStreamFormat5", is parsed back in the process
		// methods.
		for (int input = 1; input <= 144; input++) {
			toRegister.add(new UnitOfWork(TX_VIDEO_STREAM_FORMAT + input,
					Arrays.asList(IFMXXConstants.TX_STREAM_VIDEO_FORMAT[input - 1].name(),
							IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[input - 1].name(),
							IFMXXConstants.TX_STREAM_SYNC_BIT_LOCK_STATUS[input - 1].name())));

			toRegister.add(new UnitOfWork(RX_VIDEO_STREAM_FORMAT + input,
					Collections.singleton(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[input - 1].name())));
		}

		// Registers everything in a single call once the set is complete.
		getStateHandler().addInterests(toRegister);
	}

	/**
	 * These three setters are not handled for this card: they return false and send nothing.
	 */
	@Override
	protected boolean subSetEnabledOption(String option) {
		return false;
	}

	@Override
	protected boolean subSetInputToFabric(Integer input, String string) {
		return false;
	}

	@Override
	protected boolean subSetOutputFromFabric(Integer output, String string) {
		return false;
	}

	/**
	 * The remaining setters build a one-parameter message and hand it to the state handler. They
	 * return true once the message is sent, whatever the card later does with it.
	 */
	@Override
	protected boolean subSetMaxStreamBitrateMode(String bitrate) {
		RuntimeMessage message = new RuntimeMessage();
		// Maps the label to the boolean 6HD flag, so "1.5Gbps (HD)" is sent as true.
		message.addParameter(IFMXXConstants.ST2022_MODE_6HD.name(), streamBitrateToCard.get(bitrate));
		getStateHandler().set(message);
		return true;
	}

	@Override
	protected boolean subSetRedundancyMode(String mode) {
		RuntimeMessage message = new RuntimeMessage();
		message.addParameter(IFMXXConstants.ST2022_MODE_REDUNDANCY.name(), redundacyModeToCard.get(mode));
		getStateHandler().set(message);
		return true;
	}

	/**
	 * Sends the card mode code, for example "Video" becomes "SMPTE2022".
	 */
	@Override
	protected boolean subSetStreamFormat(String mode) {
		RuntimeMessage message = new RuntimeMessage();
		message.addParameter(IFMXXConstants.CARD_MODE.name(), cardModeToCard.get(mode));
		getStateHandler().set(message);
		return true;
	}

	/**
	 * Audio profile labels are sent unchanged because they already match the card strings.
	 */
	@Override
	protected boolean subSetAudioProfile(String audioProfile) {
		RuntimeMessage message = new RuntimeMessage();
		message.addParameter(IFMXXConstants.AUDIO_PROFILE.name(), audioProfile);
		getStateHandler().set(message);
		return true;
	}

	/**
	 * The three RTP setters parse the label to an int. A non-numeric label is logged and returns
	 * false without sending anything. The 96 to 127 range is not checked here.
	 */
	@Override
	protected boolean subSetRtpPayloadTypeVideo(String type) {

		if (log.isDebugEnabled()) {
			log.debug("[subSetRtpPayloadTypeVideo] " + type);
		}

		RuntimeMessage message;

		try {
			message = new RuntimeMessage();
			int rtpTypeToCard = Integer.parseInt(type);
			message.addParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_VIDEO.name(), rtpTypeToCard);
			getStateHandler().set(message);
			return true;

		} catch (NumberFormatException e) {
			// Reached only when parsing fails, because the message is built before the parse.
			log.error("[subSetRtpPayloadTypeVideo]", e);
			return false;
		}
	}

	@Override
	protected boolean subSetRtpPayloadTypeAudio(String type) {

		if (log.isDebugEnabled()) {
			log.debug("[subSetRtpPayloadTypeAudio] " + type);
		}

		RuntimeMessage message;
		try {
			message = new RuntimeMessage();
			int rtpTypeToCard = Integer.parseInt(type);
			message.addParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO.name(), rtpTypeToCard);
			getStateHandler().set(message);
			return true;

		} catch (NumberFormatException e) {
			log.error("[subSetRtpPayloadTypeAudio]", e);
			return false;
		}
	}

	@Override
	protected boolean subSetRtpPayloadTypeMetadata(String type) {

		if (log.isDebugEnabled()) {
			log.debug("[subSetRtpPayloadTypeMetadata] " + type);
		}

		RuntimeMessage message;
		try {
			message = new RuntimeMessage();
			int rtpTypeToCard = Integer.parseInt(type);
			message.addParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_METADATA.name(), rtpTypeToCard);
			getStateHandler().set(message);
			return true;

		} catch (NumberFormatException e) {
			log.error("[subSetRtpPayloadTypeMetadata]", e);
			return false;
		}
	}

	/**
	 * Turns "1080i 59.94" into the card value "1080i59.94" before sending.
	 */
	@Override
	protected boolean subSetGlobalRxStreamFormat(String format) {

		RuntimeMessage message = new RuntimeMessage();

		message.addParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT.name(),
				globalRxStreamFormatToCard.get(format));

		getStateHandler().set(message);

		return true;
	}

	@Override
	protected boolean subSetGlobalRxStreamFormatMode(String mode) {

		RuntimeMessage message = new RuntimeMessage();

		message.addParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE.name(),
				globalRxStreamFormatModeToCard.get(mode));

		getStateHandler().set(message);

		return true;
	}

	/**
	 * "External" is sent to the card as "NP0016", and "Manual" is sent unchanged.
	 */
	@Override
	protected boolean subSetRxStreamFormatSelection(String selection) {

		RuntimeMessage message = new RuntimeMessage();

		message.addParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION.name(),
				rxStreamFormatSelectionToCard.get(selection));

		getStateHandler().set(message);

		return true;
	}

	/**
	 * Writes a per-input format only when the card's global selection is manual; under any other
	 * selection it returns false and sends nothing.
	 */
	@Override
	protected boolean subSetRxStreamVideoFormat(Integer input, String format) {

		boolean result = false;

		// Reads the selection live from the state handler, not from the last event, so a selection
		// change takes effect at once.
		String rxStreamFormatSelection = (String) getStateHandler()
				.get(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION.name());

		if (MANUAL.equals(rxStreamFormatSelection)) {

			RuntimeMessage message = new RuntimeMessage();

			// The label is converted with the metadata of input 1's key for every input, since all
			// inputs share one format list.
			message.addParameter(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[input - 1].name(),
					uiMetadataProvider.getValue(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[0].name(), format));

			getStateHandler().set(message);

			result = true;
		}

		return result;
	}

	/**
	 * Blocks the calling thread for five seconds before the reboot command is sent. The value
	 * argument is ignored and the card always receives 0.
	 */
	@Override
	protected boolean subSetRebootCard(String value) {

		// wait 5 sec before sending the reboot command
		try {
			Thread.sleep(5 * 1000L);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, and the reboot is still sent after an
			// interrupt.
			Thread.currentThread().interrupt();
			log.error("Failed to execute subSetRebootCard", e);
		}

		RuntimeMessage message = new RuntimeMessage();
		message.addParameter(IFMXXConstants.CARD_SYSREBOOT.name(), 0);
		getStateHandler().set(message);
		return true;
	}

	/**
	 * Single entry point for state changes. Feature ids are dispatched by the switch, and
	 * per-input ids fall to default and are handled by the prefix checks after it.
	 */
	@Override
	public void updated(StateChangeEvent event) {

		if (log.isDebugEnabled()) {
			log.debug("[updated] " + event.getId() + "   " + event.getState().toDetailedString());
		}

		String eventId = event.getId();

		switch (eventId) {
		// A REDUNDANCY event carries rear type, option status, mode and model, so it also
		// refreshes the rear and both aggregation port capacities.
		case REDUNDANCY:
			processRearType(event.getState());
			processRedundancyMode(event.getState());
			processAggregationPortTxCapacity(event.getState());
			processAggregationPortRxCapacity(event.getState());
			break;
		case STREAM_BITRATE:
			processStreamBitrate(event.getState());
			break;
		case CARD_OPTION_STATUS_SMPTE_2022_6:
			processSMPTE20226Option(event.getState());
			break;
		case STREAM_FORMAT:
			processStreamFormat(event.getState());
			break;
		case AUDIO_PROFILE:
			processAudioProfile(event.getState());
			break;
		case GLOBAL_RX_STREAM_FORMAT:
			processGlobalRxStreamFormat(event.getState());
			break;
		case GLOBAL_RX_STREAM_FORMAT_MODE:
			processGlobalRxStreamFormatMode(event.getState());
			break;
		case RX_STREAM_FORMAT_SELECTION:
			processRxStreamFormatSelection(event.getState());
			break;
		case CHOICES_RX_STREAM_FORMAT_SELECTION:
			processRxStreamFormatSelectionChoices(event.getState());
			break;
		case CHOICES_RX_VIDEO_STREAM_FORMAT:
			processRxStreamVideoFormatChoices(event.getState());
			break;
		case RTP_PAYLOAD_TYPE_VIDEO:
			processRtpPayloadTypeVideo(event.getState());
			break;
		case RTP_PAYLOAD_TYPE_AUDIO:
			processRtpPayloadTypeAudio(event.getState());
			break;
		case RTP_PAYLOAD_TYPE_METADATA:
			processRtpPayloadTypeMetadata(event.getState());
			break;
		default:
			break;
		}

		// TODO : optimiser ces tests
		if (eventId.startsWith(TX_VIDEO_STREAM_FORMAT)) {
			// The prefix test catches ids such as "txVideoStreamFormat12".
			// "choicesRxVideoStreamFormat" does not start with either prefix, so it is not handled
			// twice.
			processTxStreamVideoFormat(event);
		} else if (eventId.startsWith(RX_VIDEO_STREAM_FORMAT)) {
			processRxStreamVideoFormat(event);
		}

	}

	/**
	 * Builds one choice set and assigns it to all 144 inputs. The set is empty unless the SMPTE
	 * 2022-6 option is activated and the card model is not "IFM".
	 */
	private void processRxStreamVideoFormatChoices(RuntimeMessage message) {

		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		boolean isAllowed = "SMPTE 2022-6 activated".equals(optionStatus) && !isGvMatrix(message);
		boolean is15GModeSelected = message.getBooleanParameter(IFMXXConstants.ST2022_MODE_6HD.name());
		// CARD_MODE is trimmed before comparison, so a padded "TR-03 " still counts as TR-03.
		boolean isTR03 = "TR-03".equals(message.getStringParameter(IFMXXConstants.CARD_MODE.name()).trim());

		// Acces au edtat correspondant
		MTParameter param = (MTParameter) getStateHandler().get(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[0].info());
		// The card's choice metadata is read from input 1's info key; with no metadata yet,
		// nothing is sent.
		if (param == null) {
			return;
		}
		MTChoiceInfo choiceInfo = (MTChoiceInfo) param.getValue();

		Map<Integer, Set<String>> allNewChoices = new LinkedHashMap<Integer, Set<String>>();
		Set<String> newChoices = new LinkedHashSet<String>();

		if (isAllowed) {

			// Outside TR-03 the card's own labels are translated to display values. In TR-03 a
			// fixed list is used, picked by the 6HD flag: 1.5G when true, 3G when false.
			if (!isTR03) {
				for (MTChoice current : choiceInfo.choices) {
					newChoices.add(uiMetadataProvider.getValue(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[0].name(),
							current.label));
				}
			} else {
				List<IFMXXValues.RxTxFormats> infoChoices = is15GModeSelected ? IFMXXValues.RX_FORMATS_1_5G
						: IFMXXValues.RX_FORMATS_3G;

				for (IFMXXValues.RxTxFormats format : infoChoices) {
					newChoices.add(format.getFormat());
				}
			}

		} else {
			newChoices = Collections.emptySet();
		}

		// Notifies the listener only when the set differs from the cached one or no set is cached.
		if (rxStreamVideoFormatChoices == null || !rxStreamVideoFormatChoices.equals(newChoices)) {

			for (int i = 1; i <= 144; i++) {
				allNewChoices.put(i, newChoices);
			}

			listener.rxStreamVideoFormatChoicesChanged(allNewChoices);
		}

	}

	/**
	 * Parses the input number from the event id, so "rxVideoStreamFormat7" reads
	 * RX_STREAM_VIDEO_FORMAT[6]. A null value is not reported.
	 */
	private void processRxStreamVideoFormat(StateChangeEvent event) {
		int rxInput = Integer.parseInt(event.getId().substring(RX_VIDEO_STREAM_FORMAT.length()));
		String newValue = event.getState()
				.getStringParameter(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[rxInput - 1].name());

		if (newValue != null) {
			listener.rxStreamVideoFormatChanged(rxInput,
					uiMetadataProvider.getValue(IFMXXConstants.RX_STREAM_VIDEO_FORMAT[0].name(), newValue));
		}

	}

	// TODO : A durcir pour ne prendre que la 1ere
	private Set<String> getRxStreamVideoChoicesKeys() {
		// Keys for the receive video format choices unit. Rear type is absent, since those choices
		// depend only on option status, model, mode and the 6HD flag.
		Set<String> rxChoices = new LinkedHashSet<String>();
		rxChoices.add(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		rxChoices.add(IFMXXConstants.CARD_MODEL.name());
		rxChoices.add(IFMXXConstants.CARD_MODE.name());
		rxChoices.add(IFMXXConstants.ST2022_MODE_6HD.name());
		return rxChoices;
	}

	/**
	 * Chooses the displayed transmit format. A disabled alarm shows "None" and an active alarm
	 * shows "Unknown". Otherwise the lock status decides, and only when it is not 15 is the card's
	 * reported format used.
	 */
	private String getStreamVideoFormat(StateChangeEvent event, String videoFormatKeyName,
			String alarmTxStreamStatusName, String lockStatusKeyName) {

		int lockStatus = event.getState().getIntParameter(lockStatusKeyName);
		String alarmStatus = event.getState().getStringParameter(alarmTxStreamStatusName);

		String newValue;

		switch (alarmStatus) {
		case "ALARM_DISABLED":
			newValue = NONE;
			break;
		case "ALARM_ON":
			newValue = "Unknown";
			break;
		default:
			// a lock status of 15 reports the format as unknown
			if (lockStatus == 15) {
				newValue = "Unknown";
			} else {
				newValue = event.getState().getStringParameter(videoFormatKeyName);
			}
			break;
		}

		return newValue;
	}

	/**
	 * The card model is read live from the state handler, not from the event, because the
	 * per-input unit does not list CARD_MODEL.
	 */
	private void processTxStreamVideoFormat(StateChangeEvent event) {

		String cardModel = (String) getStateHandler().get(IFMXXConstants.CARD_MODEL.name());
		int idx = Integer.parseInt(event.getId().substring(TX_VIDEO_STREAM_FORMAT.length()));

		String txFormat = getStreamVideoFormat(event, IFMXXConstants.TX_STREAM_VIDEO_FORMAT[idx - 1].name(),
				IFMXXConstants.ALARM_TX_STREAM_VIDEO_STATUS[idx - 1].name(),
				IFMXXConstants.TX_STREAM_SYNC_BIT_LOCK_STATUS[idx - 1].name());

		// For model "IFM" an empty format is reported, replacing whatever the alarm and lock
		// checks gave.
		if ("IFM".equals(cardModel)) {
			txFormat = "";
		}

		// Null happens only when the card reports no format; then the listener is not called.
		if (txFormat != null) {
			listener.txStreamVideoFormatChanged(idx,
					uiMetadataProvider.getValue(IFMXXConstants.TX_STREAM_VIDEO_FORMAT[0].name(), txFormat));
		}
	}

	/**
	 * Sends a new rear information object on every REDUNDANCY event, with no change check.
	 */
	private void processRearType(RuntimeMessage message) {
		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		listener.rearChanged(new IFMXXRearInformation(rearType));
	}

	private void processRxStreamFormatSelection(RuntimeMessage message) {

		String rxStreamFormatSelection = message
				.getStringParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION.name());

		// Card values are mapped to labels, so "NP0016" is shown as "External"; an unmapped value
		// reaches the listener as null.
		listener.rxStreamVideoFormatSelectionChanged(rxStreamFormatSelectionFromCard.get(rxStreamFormatSelection));
	}

	/**
	 * Offers "Manual" and "External" only when the option is activated and the model is not "IFM";
	 * in every other case the list is empty.
	 */
	private void processRxStreamFormatSelectionChoices(RuntimeMessage message) {

		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		boolean isRxStreamFormatSelectionAllowed = "SMPTE 2022-6 activated".equals(optionStatus)
				&& !isGvMatrix(message);

		if (isRxStreamFormatSelectionAllowed) {
			Set<String> rxStreamFormatSelectionChoices = new LinkedHashSet<String>();
			rxStreamFormatSelectionChoices.add(MANUAL);
			rxStreamFormatSelectionChoices.add(EXTERNAL);
			listener.rxStreamVideoFormatSelectionChoicesChanged(rxStreamFormatSelectionChoices);
		} else {
			listener.rxStreamVideoFormatSelectionChoicesChanged(Collections.<String>emptySet());
		}
	}

	/**
	 * Both global receive methods offer their choices and current value only when the rear exactly
	 * matches getIFMRedundancyRear(). Otherwise they send an empty choice list and no value.
	 */
	private void processGlobalRxStreamFormatMode(RuntimeMessage message) {

		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String rxStreamFormatMode = message
				.getStringParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE.name());

		boolean isRxStreamFormatModeAllowed = getIFMRedundancyRear().equals(rearType);

		if (isRxStreamFormatModeAllowed) {
			Set<String> rxStreamFormatModeChoices = new LinkedHashSet<String>();
			rxStreamFormatModeChoices.add(INDEPENDENT_FORMAT);
			rxStreamFormatModeChoices.add(FORCE_VIDEO_FORMAT);
			listener.globalRxStreamFormatModeChoicesChanged(rxStreamFormatModeChoices);
			// Reports "Independent formats" from the card as "Independent".
			listener.globalRxStreamFormatModeChanged(globalRxStreamFormatModeFromCard.get(rxStreamFormatMode));
		} else {
			listener.globalRxStreamFormatModeChoicesChanged(Collections.<String>emptySet());
		}
	}

	private void processGlobalRxStreamFormat(RuntimeMessage message) {

		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String rxStreamFormat = message.getStringParameter(IFMXXConstants.GLOBAL_INPUT_STREAM_VIDEO_FORMAT.name());

		boolean isRxStreamFormatAllowed = getIFMRedundancyRear().equals(rearType);

		if (isRxStreamFormatAllowed) {
			Set<String> rxStreamFormatChoices = new LinkedHashSet<String>();
			rxStreamFormatChoices.add(FORMAT_1080i_5994);
			rxStreamFormatChoices.add(FORMAT_1080p_5994_A);
			listener.globalRxStreamFormatChoicesChanged(rxStreamFormatChoices);
			// An unmapped card format is passed to the listener as null.
			listener.globalRxStreamFormatChanged(globalRxStreamFormatFromCard.get(rxStreamFormat));
		} else {
			listener.globalRxStreamFormatChoicesChanged(Collections.<String>emptySet());
		}
	}

	/**
	 * With the option activated, the single choice is getIFMOption(). Because isSMPTE20226Enabled
	 * returns true, that option is also reported as the enabled value.
	 */
	private void processSMPTE20226Option(RuntimeMessage message) {
		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());

		if ("SMPTE 2022-6 activated".equals(optionStatus)) {
			Set<String> changed = new LinkedHashSet<String>();
			changed.add(getIFMOption());
			listener.enabledOptionsChoicesChanged(changed);
			listener.enabledOptionsChanged(isSMPTE20226Enabled(message) ? getIFMOption() : NONE);
		} else {
			listener.enabledOptionsChoicesChanged(Collections.<String>emptySet());
		}
	}

	private boolean isSMPTE20226Enabled(RuntimeMessage message) {
		return true;
	}

	/**
	 * Decides the redundancy choices, may write a forced mode back to the card, and reports the
	 * mode read from this message.
	 */
	private void processRedundancyMode(RuntimeMessage message) {
		boolean redundancyModeActivated = message.getBooleanParameter(IFMXXConstants.ST2022_MODE_REDUNDANCY.name());
		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String newRedundancyMode = redundacyModeFromCard.get(redundancyModeActivated);
		String cardMode = message.getStringParameter(IFMXXConstants.CARD_MODE.name());

		boolean isGvMatrix = isGvMatrix(message);

		// Le mode redondance est autorisé si l'option SMPTE est autorisée et
		// si le rear est autorisé
		boolean isRedundancyModeAllowed = "SMPTE 2022-6 activated".equals(optionStatus)
				&& getIFMRedundancyRear().equals(rearType) && !isGvMatrix;

		// Forced applies only when redundancy is allowed and the card mode is exactly "TR-03";
		// unlike other checks, no trim is applied here.
		boolean isRedundancyModeForced = isRedundancyModeAllowed && "TR-03".equals(cardMode);

		// Si la mise à jour n'est pas autorisée on met à jour le service pour
		// forcer le None
		Set<String> redundancyModeChanged = new LinkedHashSet<String>();

		// For model "IFM" the choice list is empty. Forced and merely allowed both offer None and
		// 2022-7, and any other case offers None alone.
		if (isGvMatrix) {
			redundancyModeChanged = Collections.<String>emptySet();
		} else if (isRedundancyModeForced) {
			redundancyModeChanged.add(NONE);
			redundancyModeChanged.add(_2022_7_LOW_LATENCY);
		} else if (isRedundancyModeAllowed) {
			redundancyModeChanged.add(NONE);
			redundancyModeChanged.add(_2022_7_LOW_LATENCY);
		} else {
			redundancyModeChanged.add(NONE);
		}

		// on met à jour uniquement si les choix ont changé
		if (redundancyModeChoices == null || !redundancyModeChoices.equals(redundancyModeChanged)) {
			redundancyModeChoices = redundancyModeChanged;
			listener.redundancyModeChoicesChanged(redundancyModeChanged);
		}

		// Forced sends 2022-7 and not allowed sends None, including for model "IFM". The mode
		// reported below still comes from this message, not from the value just written.
		if (isRedundancyModeForced) {
			subSetRedundancyMode(_2022_7_LOW_LATENCY);

		} else if (!isRedundancyModeAllowed) {
			subSetRedundancyMode(NONE);
		}

		// The boolean always maps to a label, so newRedundancyMode is non-null and equals() is
		// safe.
		if (!redundancyMode.equals(newRedundancyMode)) {
			redundancyMode = newRedundancyMode;
			listener.redundancyModeChanged(redundancyMode);
		}

	}

	/**
	 * Transmit and receive capacity share one calculation and are pushed on every REDUNDANCY
	 * event, with no change check.
	 */
	private void processAggregationPortTxCapacity(RuntimeMessage message) {
		listener.aggregationPortTxCapacity(getCapacity(message));
	}

	private void processAggregationPortRxCapacity(RuntimeMessage message) {
		listener.aggregationPortRxCapacity(getCapacity(message));
	}

	/**
	 * Worked cases: option activated, mode "SMPTE2022" and redundancy off gives 144; mode "TR-03"
	 * or redundancy on gives 72; option not activated or model "IFM" gives 0.
	 */
	private int getCapacity(RuntimeMessage message) {

		String optionStatusSMPTE20226 = message
				.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		boolean isActiveSMPTE20226 = "SMPTE 2022-6 activated".equals(optionStatusSMPTE20226);
		boolean redundancyModeActivated = message.getBooleanParameter(IFMXXConstants.ST2022_MODE_REDUNDANCY.name());
		String streamType = message.getStringParameter(IFMXXConstants.CARD_MODE.name()).trim();

		int capacity = 0;

		if (!isGvMatrix(message)) {
			if (isActiveSMPTE20226) {

				if (!streamType.equals("TR-03") && !redundancyModeActivated) {
					capacity = 144;
				} else {
					// TR-03 or redundancy halves the capacity
					capacity = 72;
				}
			}
		}
		return capacity;
	}

	/**
	 * Offers 1.5G only when the option is activated and the rear matches. Otherwise it offers 3G
	 * alone and forces the card to 3G.
	 */
	private void processStreamBitrate(RuntimeMessage message) {
		boolean is6HDMode = message.getBooleanParameter(IFMXXConstants.ST2022_MODE_6HD.name());
		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());

		String newBitrateMode = streamBitrateFromCard.get(is6HDMode);

		// 1.5G autorisé uniquement si l'option SMPTE est autorisée et si le
		// rear est autorisé
		boolean isAllowed = "SMPTE 2022-6 activated".equals(optionStatus)
				&& getIFMRedundancyRear().equals(rearType);

		// on va mettre à jour les infos liée à la capacité du front panel cote
		// GUI
		Set<String> streamBitrateChoices = new LinkedHashSet<String>();

		// Model "IFM" returns before the cache is touched, so when the model later changes, the
		// next event still compares against the earlier allowance.
		if (isGvMatrix(message)) {

			listener.maxStreamBitrateModeChoicesChanged(Collections.<String>emptySet());
			return;
		}

		// Choices, and the forced 3G write, are sent only when the allowance flips or on the first
		// event.
		if (is6HDModeAllowed == null || is6HDModeAllowed != isAllowed) {
			is6HDModeAllowed = isAllowed;

			if (is6HDModeAllowed) {
				streamBitrateChoices.add(_1_5_GBPS_HD);
				streamBitrateChoices.add(_3_0_GBPS_3G);
				listener.maxStreamBitrateModeChoicesChanged(streamBitrateChoices);
			}

			else {
				streamBitrateChoices.add(_3_0_GBPS_3G);
				listener.maxStreamBitrateModeChoicesChanged(streamBitrateChoices);
				// Si la mise à jour n'est pas autorisée on met à jour le
				// service pour forcer
				subSetMaxStreamBitrateMode(_3_0_GBPS_3G);
			}
		}

		// The current bitrate label is reported only while 1.5G is allowed and it differs from the
		// cached value.
		if (is6HDModeAllowed != null && is6HDModeAllowed && !streamBitrateMode.equals(newBitrateMode)) {
			streamBitrateMode = newBitrateMode;
			listener.maxStreamBitrateModeChanged(streamBitrateMode);
		}
	}

	/**
	 * Offers the three stream formats only for the matching rear and a model other than "IFM".
	 * Choices are pushed on allowance change, and the value only while allowed.
	 */
	private void processStreamFormat(RuntimeMessage message) {

		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String newStreamFormatValue = message.getStringParameter(IFMXXConstants.CARD_MODE.name());

		// The stream format is allowed if the rear is allowed
		Boolean isAllowed = getIFMRedundancyRear().equals(rearType) && !isGvMatrix(message);

		if (isStreamFormatAllowed == null || isStreamFormatAllowed.booleanValue() != isAllowed.booleanValue()) {
			isStreamFormatAllowed = isAllowed;

			if (isStreamFormatAllowed) {

				Set<String> streamFormatChoices = new LinkedHashSet<String>();
				streamFormatChoices.add(VIDEO_AUDIO_DATA);
				streamFormatChoices.add(VIDEO_AUDIO);
				streamFormatChoices.add(VIDEO_ONLY);

				listener.streamFormatChoicesChanged(streamFormatChoices);

			} else {

				listener.streamFormatChoicesChanged(Collections.<String>emptySet());
			}
		}

		if (isStreamFormatAllowed != null && isStreamFormatAllowed && !streamFormat.equals(newStreamFormatValue)) {
			streamFormat = newStreamFormatValue;
			// The raw card mode is cached, and its display label is what gets sent; for example
			// "TR-03" is shown as "Video+Audio+Data".
			listener.streamFormatChanged(cardModeFromCard.get(streamFormat));
		}
	}

	/**
	 * The profile value is reported on change even when no choices are allowed.
	 */
	private void processAudioProfile(RuntimeMessage message) {

		String newAudioProfileValue = message.getStringParameter(IFMXXConstants.AUDIO_PROFILE.name());

		// Validity runs first, so the listener gets the new choice list before the new value.
		processAudioProfileValidity(message);

		if (!audioProfile.equals(newAudioProfileValue)) {
			audioProfile = newAudioProfileValue;
			listener.audioProfileChanged(audioProfile);
		}
	}

	/**
	 * Allowed needs a supported rear, the activated option and a model other than "IFM". TR-04
	 * then gets the one-profile set, TR-03 the five-profile set, and any other mode the empty set.
	 */
	private void processAudioProfileValidity(RuntimeMessage message) {

		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		String cardMode = message.getStringParameter(IFMXXConstants.CARD_MODE.name());

		boolean isAllowed = isSupportedRear(rearType) && "SMPTE 2022-6 activated".equals(optionStatus)
				&& !isGvMatrix(message);

		Set<String> choices = audioProfileChoicesEmpty;

		if (isAllowed) {

			if ("TR-04".equals(cardMode)) {
				choices = audioProfileChoicesTR04;
			} else if ("TR-03".equals(cardMode)) {
				choices = audioProfileChoicesTR03;
			}
		}

		// Comparing by reference works because choices is always one of the three shared static
		// sets.
		if (audioProfileChoices == null || audioProfileChoices != choices) {
			audioProfileChoices = choices;
			listener.audioProfileChoicesChanged(audioProfileChoices);
		}
	}

	/**
	 * The three RTP process methods turn the card int into a string, refresh allowance first, then
	 * report the value only on change.
	 */
	private void processRtpPayloadTypeVideo(RuntimeMessage message) {

		String newValue = Integer
				.toString(message.getIntParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_VIDEO.name()));

		processRtpTypeVideoValidity(message);

		if (!rtpTypeVideo.equals(newValue)) {
			rtpTypeVideo = newValue;
			listener.rtpPayloadTypeVideoChanged(rtpTypeVideo);
		}
	}

	/**
	 * Video and metadata payload types are allowed only in TR-03, and audio in TR-03 or TR-04.
	 * Each channel caches its own Boolean, so choices are resent only when its allowance changes.
	 */
	private void processRtpTypeVideoValidity(RuntimeMessage message) {
		boolean isAllowed = isRtpPayloadAllowed(message, "TR-03");

		if (isRtpTypeVideoAllowed == null || !isRtpTypeVideoAllowed.equals(isAllowed)) {

			isRtpTypeVideoAllowed = isAllowed;
			listener.rtpPayloadTypeVideoChoicesChanged(getRtpTypeChoices(isRtpTypeVideoAllowed));

		}
	}

	private void processRtpTypeAudioValidity(RuntimeMessage message) {
		boolean isAllowed = isRtpPayloadAllowed(message, "TR-03", "TR-04");

		if (isRtpTypeAudioAllowed == null || !isRtpTypeAudioAllowed.equals(isAllowed)) {

			isRtpTypeAudioAllowed = isAllowed;
			listener.rtpPayloadTypeAudioChoicesChanged(getRtpTypeChoices(isRtpTypeAudioAllowed));

		}
	}

	private void processRtpTypeMetadataValidity(RuntimeMessage message) {
		boolean isAllowed = isRtpPayloadAllowed(message, "TR-03");

		if (isRtpTypeMetadataAllowed == null || !isRtpTypeMetadataAllowed.equals(isAllowed)) {
			isRtpTypeMetadataAllowed = isAllowed;
			listener.rtpPayloadTypeMetadataChoicesChanged(getRtpTypeChoices(isRtpTypeMetadataAllowed));

		}
	}

	private void processRtpPayloadTypeMetadata(RuntimeMessage message) {

		String newValue = Integer
				.toString(message.getIntParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_METADATA.name()));

		processRtpTypeMetadataValidity(message);

		if (!rtpTypeMetadata.equals(newValue)) {
			rtpTypeMetadata = newValue;
			listener.rtpPayloadTypeMetadataChanged(rtpTypeMetadata);
		}

	}

	private void processRtpPayloadTypeAudio(RuntimeMessage message) {

		String newValue = Integer
				.toString(message.getIntParameter(IFMXXConstants.RTP_PAYLOAD_TYPE_AUDIO.name()));

		processRtpTypeAudioValidity(message);

		if (!rtpTypeAudio.equals(newValue)) {
			rtpTypeAudio = newValue;
			listener.rtpPayloadTypeAudioChanged(rtpTypeAudio);
		}

	}

	/**
	 * Returns the shared 96 to 127 set when allowed and an empty set otherwise.
	 */
	private Set<String> getRtpTypeChoices(Boolean isAllowed) {
		return isAllowed ? rtpTypeChoices : Collections.<String>emptySet();
	}

	/**
	 * The card mode must equal one of the given formats exactly. The rear, option and model checks
	 * must also pass; with no formats given, the result is false.
	 */
	private boolean isRtpPayloadAllowed(RuntimeMessage message, String... supportedStreamFormat) {

		String rearType = message.getStringParameter(IFMXXConstants.REAR_TYPE.name());
		String optionStatus = message.getStringParameter(IFMXXConstants.CARD_OPTION_STATUS_SMPTE_2022_6.name());
		String currentStreamFormat = message.getStringParameter(IFMXXConstants.CARD_MODE.name());

		boolean isAllowedStreamFormat = false;

		// The |= loop sets the flag if any listed format matches, and it never resets it.
		for (String s : supportedStreamFormat) {
			isAllowedStreamFormat |= s.equals(currentStreamFormat);
		}

		return isSupportedRear(rearType) && "SMPTE 2022-6 activated".equals(optionStatus) && isAllowedStreamFormat
				&& !isGvMatrix(message);
	}

	/**
	 * True only when CARD_MODEL is exactly "IFM"; a null model gives false.
	 */
	private boolean isGvMatrix(RuntimeMessage message) {

		String cardModel = message.getStringParameter(IFMXXConstants.CARD_MODEL.name());

		return "IFM".equals(cardModel);

	}
}
