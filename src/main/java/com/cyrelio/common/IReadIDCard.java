package com.cyrelio.common;

/**
 * mIDCardData is implicitly public static final, so every implementation and caller shares one
 * buffer, overwritten in place by each read.
 */
public interface IReadIDCard {
	/*
	 * readIDCard return struct
	 */
	static byte[] mIDCardData = new byte[3334];

	/*
	 * Open
	 */
	 int readIDCardOpen();
	 
	/*
	 * Close 掉电
	 */
	 int readIDCardClose();
	 
	/*
	 * Card board info
	 */
	public CardBoard getCardBoardInfo();	
	
	/*
	 * Seek 寻卡
	 */	
	boolean searchIDCard();
	
	/*
	 * Select 选卡
	 */
	 boolean selectIDCard();

	/*
	 * Read 读卡
	 */
	 boolean readIDCard();

	/*
	 * Read new address 读卡
	 */
	 boolean readID2NewAddress();
	 
	 /*
	  * 加密芯片
	  */
	 String ChipCalculate(String inputstr);

	public int Command(int CMD, byte[] data, int sendLen, int recvLen, int nType, int wtime);	
	
}
