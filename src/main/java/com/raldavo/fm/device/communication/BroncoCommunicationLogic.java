package com.raldavo.fm.device.communication;

import com.raldavo.fm.device.communication.interfaces.CommunicationLink;

/**
 * ICAP communication logic for Bronco devices: the framing of AbstractICAPCommunicationLogic with
 * the Bronco destinations (BroncoCommandConstants) and 460-byte file chunks.
 */
public class BroncoCommunicationLogic extends AbstractICAPCommunicationLogic {

	private static final int CHUNK_SIZE = 460;

	public BroncoCommunicationLogic(CommunicationLink link) {
		super(link);
	}

	@Override
	public byte getDetectorDestination() {
		return BroncoCommandConstants.DESTINATION_DETECTOR;
	}

	@Override
	public byte getFleetManagerDestination() {
		return BroncoCommandConstants.DESTINATION_FLEETMANAGER;
	}

	@Override
	public int getCHUNK_SZIE() {
		return CHUNK_SIZE;
	}

	@Override
	public byte getDongleDestination() {
		return BroncoCommandConstants.DESTINATION_DONGLE;
	}
}
