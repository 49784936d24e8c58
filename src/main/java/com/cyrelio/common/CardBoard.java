/*
 * Holds four text fields describing a card reader board: software version, hardware version, board
 * serial number and SAM serial number. Each field is set and read on its own; none is checked or
 * derived here.
 */
package com.cyrelio.common;

public class CardBoard {
	private  String cardBoardSoftVersion;
	private  String cardBoardHardwareVersion;
	private  String cardBoardSN;	
	private  String SAMSN ;
	
	/**
	 * Sets every field back to null so that the values of an earlier session do not remain.
	 */
	public void clearInfo(){
		this.cardBoardSoftVersion = null;
		this.cardBoardHardwareVersion = null;
		this.cardBoardSN = null;
		this.SAMSN = null;
	}
	
	public String getCardBoardSoftVersion() {
		return cardBoardSoftVersion;
	}
	public void setCardBoardSoftVersion(String cardBoardSoftVersion) {
		this.cardBoardSoftVersion = cardBoardSoftVersion;
	}
	public String getCardBoardHardwareVersion() {
		return cardBoardHardwareVersion;
	}
	public void setCardBoardHardwareVersion(String cardBoardHardwareVersion) {
		this.cardBoardHardwareVersion = cardBoardHardwareVersion;
	}
	public String getCardBoardSN() {
		return cardBoardSN;
	}
	public void setCardBoardSN(String cardBoardSN) {
		this.cardBoardSN = cardBoardSN;
	}
	public String getSAMSN() {
		return SAMSN;
	}
	public void setSAMSN(String sAMSN) {
		SAMSN = sAMSN;
	}
}
