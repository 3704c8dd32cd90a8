package com.gv.card.service.densite.IFMXX.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed value lists of the IFMXX card.
 */
public final class IFMXXValues {

	/**
	 * An rx or tx stream video format, with its UI label.
	 */
	public enum RxTxFormats {
		/**
		 * getFormat() is the UI label that the listener and setters use. The test expects the card
		 * itself to hold another spelling, "1080p59.94 A".
		 */
		FORMAT_1080I_5994("1080i 59.94"), FORMAT_1080P_5994_A("1080p 59.94 A");

		private final String format;

		RxTxFormats(String format) {
			this.format = format;
		}

		public String getFormat() {
			return format;
		}
	}

	/** The rx formats that TR-03 offers with 1.5 Gb/s streams. */
	public static final List<IFMXXValues.RxTxFormats> RX_FORMATS_1_5G = Collections
			.singletonList(RxTxFormats.FORMAT_1080I_5994);

	/** The rx formats that TR-03 offers with 3 Gb/s streams: 1080p 59.94 level A needs 3G. */
	public static final List<IFMXXValues.RxTxFormats> RX_FORMATS_3G = Collections
			.unmodifiableList(Arrays.asList(RxTxFormats.FORMAT_1080I_5994, RxTxFormats.FORMAT_1080P_5994_A));

	/**
	 * This is a holder of constants only and is never instantiated.
	 */
	private IFMXXValues() {
	}
}
