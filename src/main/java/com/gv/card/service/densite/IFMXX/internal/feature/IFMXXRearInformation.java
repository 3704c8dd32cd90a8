package com.gv.card.service.densite.IFMXX.internal.feature;

/**
 * The rear module of an IFMXX card, as reported to the topology listener.
 */
public class IFMXXRearInformation {

	private final String rearType;

	public IFMXXRearInformation(String rearType) {
		this.rearType = rearType;
	}

	public String getRearType() {
		return rearType;
	}

	/**
	 * This returns the bare type, which is why the listener call prints as rearChanged[DUAL-PORT].
	 */
	@Override
	public String toString() {
		return rearType;
	}
}
