/*
 * Gives each card parameter key one shared instance, whose name() is what gets passed to the
 * card's get and set and to RuntimeMessage. Keys repeated per input come as 144-element arrays
 * built once, at class load, by inputs(), so input n sits at index n - 1.
 */
package com.gv.card.service.densite.IFMXX.common;

/**
 * The IFMXX card's parameter keys. Each instance is one key: name() is the card key and info() the
 * key under which the card holds that parameter's description. The per-input arrays hold the keys
 * of inputs 1 to 144 in slots 0 to 143.
 */
public final class IFMXXConstants {

	public static final IFMXXConstants REAR_TYPE = new IFMXXConstants("REAR_TYPE");
	public static final IFMXXConstants CARD_OPTION_STATUS_SMPTE_2022_6 = new IFMXXConstants(
			"CARD_OPTION_STATUS_SMPTE_2022_6");
	public static final IFMXXConstants CARD_MODE = new IFMXXConstants("CARD_MODE");
	public static final IFMXXConstants CARD_MODEL = new IFMXXConstants("CARD_MODEL");
	public static final IFMXXConstants ST2022_MODE_REDUNDANCY = new IFMXXConstants("ST2022_MODE_REDUNDANCY");
	public static final IFMXXConstants ST2022_MODE_6HD = new IFMXXConstants("ST2022_MODE_6HD");
	public static final IFMXXConstants AUDIO_PROFILE = new IFMXXConstants("AUDIO_PROFILE");
	public static final IFMXXConstants RTP_PAYLOAD_TYPE_VIDEO = new IFMXXConstants("RTP_PAYLOAD_TYPE_VIDEO");
	public static final IFMXXConstants RTP_PAYLOAD_TYPE_AUDIO = new IFMXXConstants("RTP_PAYLOAD_TYPE_AUDIO");
	public static final IFMXXConstants RTP_PAYLOAD_TYPE_METADATA = new IFMXXConstants("RTP_PAYLOAD_TYPE_METADATA");
	public static final IFMXXConstants GLOBAL_INPUT_STREAM_VIDEO_FORMAT = new IFMXXConstants(
			"GLOBAL_INPUT_STREAM_VIDEO_FORMAT");
	public static final IFMXXConstants GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE = new IFMXXConstants(
			"GLOBAL_INPUT_STREAM_VIDEO_FORMAT_MODE");
	public static final IFMXXConstants GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION = new IFMXXConstants(
			"GLOBAL_INPUT_STREAM_VIDEO_FORMAT_SELECTION");
	public static final IFMXXConstants CARD_SYSREBOOT = new IFMXXConstants("CARD_SYSREBOOT");

	/**
	 * Built once while the class initialises; for example, ALARM_TX_STREAM_VIDEO_STATUS[2] is
	 * input 3's key, ALARM_TX_STREAM_VIDEO_STATUS_3.
	 */
	public static final IFMXXConstants[] TX_STREAM_VIDEO_FORMAT = inputs("TX_STREAM_VIDEO_FORMAT");
	public static final IFMXXConstants[] ALARM_TX_STREAM_VIDEO_STATUS = inputs("ALARM_TX_STREAM_VIDEO_STATUS");
	public static final IFMXXConstants[] TX_STREAM_SYNC_BIT_LOCK_STATUS = inputs("TX_STREAM_SYNC_BIT_LOCK_STATUS");
	public static final IFMXXConstants[] RX_STREAM_VIDEO_FORMAT = inputs("RX_STREAM_VIDEO_FORMAT");

	private final String name;

	/**
	 * Private, so the static fields are the only instances; there is no equals override, so
	 * compare keys by name().
	 */
	private IFMXXConstants(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/**
	 * For RX_STREAM_VIDEO_FORMAT_1 this gives RX_STREAM_VIDEO_FORMAT_1_INFO, the key under which
	 * StandInCard stores that input's choice list.
	 */
	public String info() {
		return name + "_INFO";
	}

	/**
	 * The keys of inputs 1 to 144, such as RX_STREAM_VIDEO_FORMAT_1, in slots 0 to 143.
	 */
	private static IFMXXConstants[] inputs(String prefix) {
		// The loop counts inputs from 1 and stores each at input - 1, so
		// inputs("TX_STREAM_VIDEO_FORMAT")[143] is TX_STREAM_VIDEO_FORMAT_144; the 144 is fixed,
		// and all four arrays share it.
		IFMXXConstants[] keys = new IFMXXConstants[144];
		for (int input = 1; input <= keys.length; input++) {
			keys[input - 1] = new IFMXXConstants(prefix + "_" + input);
		}
		return keys;
	}
}
