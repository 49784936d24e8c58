/*
 * Drives an ID card reader over a serial port. Each command is wrapped in a frame with a fixed
 * header, a channel byte, a length, the command word and an XOR parity byte, then sent through
 * Serialport.oneCommand. The reply is checked for its header and parity, then for status bytes 00
 * 00 90. readIDCardOpen opens the port, polls the SAM until it answers and stores its number in
 * the CardBoard. Search, select, read and read-new-address then fill the shared static
 * mIDCardData. The static buffers pbuffer and sendToCom are shared by every instance, so each
 * command overwrites the previous reply.
 */
package com.cyrelio.common.impl;

import android.os.SystemClock;
import android.util.Log;

import com.cyrelio.common.CardBoard;
import com.cyrelio.common.IReadIDCard;
import com.cyrelio.debug.MyLog;
import com.cyrelio.serialport.Serialport;
import com.cyrelio.values.readIDCardStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ReadCardFromSerialport implements IReadIDCard {
	private final static String TAG = ReadCardFromSerialport.class
			.getSimpleName();

	private Serialport mCom;
	/**
	 * Only the SAM serial number is filled in by this class; clearInfo empties it on each open.
	 */
	private CardBoard mCardBoard;
	/**
	 * Port path and baud rate are read only when openCom builds a new port, so change them before
	 * opening.
	 */
	private String mComPath = "ttyS0";
	private int mBaurd = 115200;
	/**
	 * Holds the outgoing frame and, after mCom.oneCommand returns, the reply frame that is read
	 * from it.
	 */
	private static byte[] pbuffer = new byte[10240];

	public ReadCardFromSerialport() {
		Log.i(TAG, "ReadCardFromSerialport");
		mCardBoard = new CardBoard();
	}

	public String getmComPath() {
		return mComPath;
	}

	public void setmComPath(String mComPath) {
		this.mComPath = mComPath;
	}

	public int getmBaurd() {
		return mBaurd;
	}

	public void setmBaurd(int mBaurd) {
		this.mBaurd = mBaurd;
	}

	/**
	 * Returns 1 when a new port was opened, 2 when one is already open (nothing is reopened) and 3
	 * when the Serialport constructor throws.
	 */
	public int openCom() {
		try {
			if (mCom == null) {
				Log.i(TAG, "打开串口" + mComPath + "bbb=" + mBaurd);
				mCom = new Serialport(mComPath, mBaurd, 0);
				if (mCom != null) {

					return 1;
				} else {

					return 4;
				}
			} else {
				Log.i(TAG, "串口已经存在");

				return 2;
			}

		} catch (Exception e) {
			e.printStackTrace();

			return 3;

		}

	}

	/**
	 * Always returns 1, and exceptions are only logged. mCom is cleared so that the next openCom
	 * builds a fresh port.
	 */
	public int closeCom() {

		try {

			if (mCom != null) {
				Log.i(TAG, "关闭串口结果=" + mCom.closeCom());
				mCom = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "关闭串口发生异常");
		}

		return 1;
	}

	/**
	 * Scratch buffer passed as the data of most commands; on a valid reply it holds the whole
	 * reply frame, so status bytes sit at offsets 7 to 9.
	 */
	static byte[] sendToCom = new byte[4096];

	// ------------------------------------------------
	// 获取单片机软件版本
	// ---------------------------------
	@SuppressWarnings("unused")
	private byte[] getBoardSoftVersion() {
		Log.i(TAG, "getBoardSoftVersion()");

		byte[] dst = new byte[5];
		String dstStr = null;

		/** 16进制表示 */
		Arrays.fill(sendToCom, 0, 100, (byte) 0);
		// Command 0xFF17 on channel type 1; reply bytes 10 to 14 are taken as version text, which
		// is only logged, and the method returns null.
		oneCommand(0xFF17, sendToCom, 0, 16, 1, 100);
		if ((sendToCom[7] == 0) && (sendToCom[8] == 0) && (sendToCom[9] == (byte) 0x90)) {
			Log.i(TAG, "收到单片机应答");
			System.arraycopy(sendToCom, 10, dst, 0, 5);
			dstStr = new String(dst);
			Log.i(TAG, "dstStr = " + dstStr);
		}
		Log.i(TAG, "单片机版本号:" + dstStr);
		return null;
	}

	// ------------------------------------------------
	// 获取读卡板硬件版本
	// ---------------------------------
	public byte[] getBoardHardwareVersion() {
		return null;
	}

	// ------------------------------------------------
	// 获取SAM编号
	// ---------------------------------
	public String getSAMSN() {
		// Command 0x12FF is accepted only with a reply length field of 0x0014 and status 00 00 90.
		// The 16 bytes from offset 10 are then read as little-endian unsigned fields: two 16-bit
		// heads and three 32-bit numbers. Example: bytes 05 00 give head1 = 5, printed "05"; bytes
		// 01 00 00 00 give data1 = 1, printed "00000001".
		Log.i(TAG, "getSAMSN()");
		byte[] temp = new byte[256];
		short[] PNO = new short[16];
		short head1 = 0;
		short head2 = 0;
		long data1 = 0;
		long data2 = 0;
		long data3 = 0;

		String dstStr = null;

		readIDCardStatus back = readIDCardStatus.kaer_data_null;
		back = oneCommand(0x12FF, temp, 0, 27, 0, 200);

		if ((readIDCardStatus.kaer_validateCRC_OK == back) && (temp[5] == 0)
				&& (temp[6] == 0x14) && (temp[7] == 0) && (temp[8] == 0)
				&& (temp[9] == (byte) 0x90)) {
			for (int j = 0; j < 16; j++) {
				// Maps a signed byte to 0..255; for example, byte -1 becomes 255.
				if (temp[10 + j] < 0) {
					PNO[j] = (short) (256 + temp[10 + j]);
				} else {
					PNO[j] = (short) (temp[10 + j]);
				}
			}

			head1 = (short) (PNO[1] * 256 + PNO[0]);
			head2 = (short) (PNO[3] * 256 + PNO[2]);
			data1 = (long) PNO[4] + (long) PNO[5] * 256
					+ (long) PNO[6] * 256 * 256 + (long) PNO[7] * 256 * 256
					* 256;
			data2 = (long) PNO[8] + (long) PNO[9] * 256
					+ (long) PNO[10] * 256 * 256 + (long) PNO[11] * 256 * 256
					* 256;
			data3 = (long) PNO[12] + (long) PNO[13] * 256
					+ (long) PNO[14] * 256 * 256 + (long) PNO[15] * 256 * 256
					* 256;

			Log.i(TAG, String.format("%02d.%02d-%08d-%010d-%010d", head1,
					head2, data1, data2, data3));
			dstStr = String.format("%02d.%02d-%08d-%010d-%010d", head1, head2,
					data1, data2, data3);

			Log.i(TAG, String.format("%1$08d%2$010d", data1, data2) + "");
		}

		if (dstStr != null) {
			Log.i(TAG, "SAM模块号:" + dstStr);
		}
		return dstStr;
	}

	// ------------------------------------------------
	// 获取SAM状态
	// ---------------------------------
	public boolean getSAMStatus() {
		// Command 0x11FF; true only when the reply passes the header and parity check and carries
		// status 00 00 90.
		Arrays.fill(sendToCom, 0, 100, (byte) 0);

		readIDCardStatus back = readIDCardStatus.kaer_data_null;
		back = oneCommand(0x11FF, sendToCom, 0, 11, 0, 100);
		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			return true;
		} else {
			return false;
		}

	}

	// ------------------------------------------------
	// 寻卡
	// ---------------------------------
	private boolean searchCard() {
		readIDCardStatus back = readIDCardStatus.kaer_data_null;
		// Unlike the other commands, a found card is signalled by 0x9F as the third status byte
		// rather than 0x90.
		back = oneCommand(0x2001, sendToCom, 0, 15, 0, 200);
		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x9f)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean selectCard() {
		Arrays.fill(sendToCom, 0, 256, (byte) 0);
		readIDCardStatus back = readIDCardStatus.kaer_data_null;
		back = oneCommand(0x2002, sendToCom, 0, 19, 0, 200);
		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			// On a successful select the card buffer is zeroed, so that data from the previous
			// card does not mix with the next read.
			Arrays.fill(mIDCardData, (byte) 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the same frame as oneCommand but copies the reply into a separate recdata buffer and
	 * skips recvDataCheck. Any reply longer than zero bytes is reported as kaer_validateCRC_OK.
	 */
	private readIDCardStatus oneCommand2016(int CMD, byte[] senddata,
			int sendLen, byte[] recdata, int recvLen, int nType, int wtime) {

		if (mCom == null) {
			return readIDCardStatus.readIDCard_Serialport_closeed;
		}

		int rlenInfact = 0;
		// Only sendLen+100 bytes are cleared here, enough for the frame but not for a reply longer
		// than that.
		Arrays.fill(pbuffer, 0, sendLen + 100, (byte) 0);
		pbuffer[0] = (byte) 0XAA;
		pbuffer[1] = (byte) 0XAA;
		pbuffer[2] = (byte) 0XAA;
		pbuffer[3] = (byte) 0X96;

		switch (nType) {
		case 0: // 接触式
			pbuffer[4] = 0x69;
			break;
		case 1: // 非接触式
			pbuffer[4] = 0x0A;
			break;
		case 2: // SAM
			pbuffer[4] = 0x00;
			break;
		case 3: // 8位CPU卡，透传
			pbuffer[4] = (byte) 0X40;
			break;
		default:
			pbuffer[4] = (byte) 0XAA;
			break;
		}

		// 长度 = 数据长度 + 命令字(2) + 校验(1)
		pbuffer[5] = (byte) ((sendLen + 3) / 256);
		pbuffer[6] = (byte) ((sendLen + 3) % 256);
		pbuffer[7] = (byte) ((CMD >> 8) & 0XFF);
		pbuffer[8] = (byte) (CMD & 0XFF);

		if (senddata != null) {
			for (int i = 0; i < sendLen; i++) {
				pbuffer[9 + i] = senddata[i];
			}
		}

		// The XOR runs over bytes 5 to 8+sendLen, covering the length, command and data, and
		// depends on the parity slot having been zeroed by the fill above.
		for (int i = 0; i < sendLen + 4; i++) {
			pbuffer[9 + sendLen] = (byte) (pbuffer[9 + sendLen] ^ pbuffer[5 + i]);

		}

		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < 18; n++) {
			stmp = Integer.toHexString(pbuffer[n] & 0XFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append(" ");
		}
		MyLog.e("send", sb.toString().toUpperCase().trim() + "");

		// The frame is sendLen+10 bytes: a 9-byte prefix, the data and one parity byte.
		rlenInfact = mCom.oneCommand(pbuffer, sendLen + 10, recvLen, wtime);
		
		MyLog.e("in impl", "rlenInfact="+rlenInfact);

		if (rlenInfact > 0) {
			MyLog.e("in impl", "recl ="+rlenInfact);
			Arrays.fill(recdata, (byte) 0);
			System.arraycopy(pbuffer, 0, recdata, 0,
					Math.min(rlenInfact, Math.min(recdata.length, pbuffer.length)));
			return readIDCardStatus.kaer_validateCRC_OK;
		} else {
			return readIDCardStatus.kaer_data_null;
		}

	}

	// ------------------------------------------------
	// 读卡
	// ---------------------------------
	private boolean readCard() {
		readIDCardStatus back = readIDCardStatus.kaer_data_null;

		Arrays.fill(sendToCom, (byte) 0);

		// Command 0x3010 with up to 2321 reply bytes and a 1500 wait, the longest exchange in this
		// class.
		back = oneCommand(0x3010, sendToCom, 0, 2321, 0, 1500);

		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			// The reply length field counts the three status bytes and the parity byte besides the
			// data, hence the subtraction of 4. Example: a field of 0x0904 (2308) gives 2304 data
			// bytes copied from offset 10.
			int dataLen = (((sendToCom[5] & 0xff) << 8) | (sendToCom[6] & 0xff)) - 4;
			// Rejects lengths that would overrun either buffer before copying.
			if (dataLen < 0 || dataLen > mIDCardData.length
					|| 10 + dataLen > sendToCom.length) {
				return false;
			}
			System.arraycopy(sendToCom, 10, mIDCardData, 0, dataLen);
			return true;

		} else {
			return false;
		}
	}

	// ------------------------------------------------
	// 读取新地址
	// ---------------------------------
	private boolean readNewAddress() {
		int _len = 0;
		Arrays.fill(sendToCom, (byte) 0);
		// Command 0x3003 on channel type 0, with room for 81 reply bytes.
		readIDCardStatus back = oneCommand(0x3003, sendToCom, 0, 1 + 80, 0, 150);

		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (sendToCom[7] == 0) && (sendToCom[8] == 0)
				&& (sendToCom[9] == (byte) 0x90)) {
			// Example: a length field of 0x0051 (81) gives _len 80, copied from offset 7, status
			// bytes included, into mIDCardData starting at 2310.
			_len = (((sendToCom[5] & 0xff) << 8) | (sendToCom[6] & 0xff)) - 1;

			Log.i(TAG, "_len=" + _len);
			if (_len < 0 || 2310 + _len > IReadIDCard.mIDCardData.length
					|| 7 + _len > sendToCom.length) {
				return false;
			}
			System.arraycopy(sendToCom, 7, IReadIDCard.mIDCardData, 2310, _len);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * powerOn and powerOff only log; readIDCardClose calls powerOff, so no power line is switched
	 * on that path.
	 */
	private void powerOn() {

		Log.i(TAG, "powerOn all");
	}

	private void powerOff() {

		Log.i(TAG, "powerOff end");

	}

	/*****************************************************/
	public void f_powerOn() {
		File file = null;
		OutputStream out = null;

		try {
			file = new File("/sys/class/gpio/gpio69/value");
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write((byte) 0x31);

			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*****************************************************/
	public void f_poweroff() {
		File file = null;
		OutputStream out = null;

		try {
			file = new File("/sys/class/gpio/gpio69/value");
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write((byte) 0x30);

			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ------------------------------------------------

	public int readIDCardOpen() {
		// Returns 1 on success, 2 if the port was not newly opened (including when it is already
		// open), 4 if the SAM never answered and 5 if its number could not be read.
		mCardBoard.clearInfo();

		if (1 != openCom()) {
			return 2;
		} else {
			String _samsn;
			if (!initSAM()) {
				return 4;
			}
			_samsn = getSAMSN();
			if (_samsn == null) {
				return 5;
			} else {
				mCardBoard.setSAMSN(_samsn);
			}
			return 1;

		}
	}

	/**
	 * Tries up to 15 times with a 100 ms sleep between attempts, so it gives up after roughly 1.5
	 * seconds.
	 */
	private boolean initSAM() {
		for (int i = 0; i < 15; i++) {
			if (getSAMStatus()) {
				return true;
			} else {
				SystemClock.sleep(100);
			}
		}
		return false;
	}

	// ------------------------------------------------
	// 设置主机模式
	// ---------------------------------
	public boolean localMode() {

		byte[] temp = new byte[256];

		// Command 0xFF13 on channel type 1, which uses channel byte 0x0A.
		readIDCardStatus back = oneCommand(0xFF13, temp, 0, 19, 1, 200);
		if ((readIDCardStatus.kaer_validateCRC_OK == back)
				&& (temp[7] == 0) && (temp[8] == 0) && (temp[9] == (byte) 0x90)) {
			Log.i(TAG, "设置主机模式成功");
			return true;
		} else {
			return false;
		}
	}

	public boolean readIDCard() {
		return readCard();
	}

	/* 掉电	*/
	public int readIDCardClose() {
		powerOff();

		// Polls up to ten times until the SAM stops answering; the check below then decides the
		// result. The port is closed in both outcomes.
		for (int i = 0; i < 10; i++) {
			if (!getSAMStatus()) {
				break;
			}
		}

		if (!getSAMStatus()) {
			Log.i(TAG, "掉电成功");
			closeCom();

			return 1;
		} else {
			Log.i(TAG, "掉电失败");
			closeCom();

			return 2;
		}
	}

	/**
	 * Returns 1 on a valid reply and 0 otherwise; the reply frame is left in data.
	 */
	public int Command(int CMD, byte[] data, int sendLen, int recvLen,
			int nType, int wtime) {
		if (readIDCardStatus.kaer_validateCRC_OK == oneCommand(CMD, data,
				sendLen, recvLen, nType, wtime)) {
			return 1;
		} else {
			return 0;
		}
	}

	public readIDCardStatus oneCommand(int CMD, byte[] data, int sendLen,
			int recvLen, int nType, int wtime) {

		if (mCom == null) {
			Log.i(TAG, "mCom == null 串口已经关闭");
			return readIDCardStatus.readIDCard_Serialport_closeed;
		}

		int rlenInfact = 0;
		int memsetLen = 0;
		int i = 0;
		// Clears enough of pbuffer for whichever is longer, the frame or the expected reply, plus
		// 100 bytes.
		memsetLen = sendLen > recvLen ? sendLen : recvLen;
		Arrays.fill(pbuffer, 0, memsetLen + 100, (byte) 0);
		pbuffer[0] = (byte) 0XAA;
		pbuffer[1] = (byte) 0XAA;
		pbuffer[2] = (byte) 0XAA;
		pbuffer[3] = (byte) 0X96;

		switch (nType) {
		case 0: // 接触式
			pbuffer[4] = 0x69;
			break;
		case 1: // 非接触式
			pbuffer[4] = 0x0A;
			break;
		case 2: // SAM
			pbuffer[4] = 0x00;
			break;
		case 3: // 8位CPU卡，透传
			pbuffer[4] = (byte) 0X40;
			break;
		default:
			pbuffer[4] = (byte) 0XAA;
			break;
		}

		// 长度 = 数据长度 + 命令字(2) + 校验(1)
		pbuffer[5] = (byte) ((sendLen + 3) / 256);
		pbuffer[6] = (byte) ((sendLen + 3) % 256);
		pbuffer[7] = (byte) ((CMD >> 8) & 0XFF);
		pbuffer[8] = (byte) (CMD & 0XFF);
		// When data is null, no payload is copied.
		if (data != null)
			System.arraycopy(data, 0, pbuffer, 9, sendLen);

		for (i = 0; i < sendLen + 4; i++) {
			pbuffer[9 + sendLen] = (byte) (pbuffer[9 + sendLen] ^ pbuffer[5 + i]);
		}

		// Example: CMD 0x11FF with sendLen 0 sends AA AA AA 96 69 00 03 11 FF ED, where ED =
		// 00^03^11^FF.
		rlenInfact = mCom.oneCommand(pbuffer, sendLen + 10, recvLen, wtime);

		if (rlenInfact > 0) {

			readIDCardStatus back = recvDataCheck(pbuffer, rlenInfact);

			if (back == readIDCardStatus.kaer_validateCRC_OK) {
				// The caller's buffer is cleared and then overwritten with the whole reply,
				// starting from the header, not just the payload.
				Arrays.fill(data, (byte) 0);
				System.arraycopy(pbuffer, 0, data, 0,
						Math.min(rlenInfact, Math.min(data.length, pbuffer.length)));
			}
			return back;
		} else {
			return readIDCardStatus.kaer_data_null;
		}

	}

	/**
	 * Accepts only the fixed header and a channel byte of 69, 0A or 40. It then XORs bytes 5
	 * through rlenInfact-2 and compares the result with the last byte. Example: the 11-byte reply
	 * AA AA AA 96 69 00 04 00 00 90 94 passes, since 00^04^00^00^90 = 94.
	 */
	private readIDCardStatus recvDataCheck(byte[] recvBuff, int rlenInfact) {

		int nLength = 0;
		byte byParity = 0;
		int i = 0;
		if (recvBuff[0] != (byte) 0xAA || recvBuff[1] != (byte) 0xAA
				|| recvBuff[2] != (byte) 0xAA || recvBuff[3] != (byte) 0x96) {
			recvBuff = null;
			return readIDCardStatus.kaer_protocolheader_Err;
		} else {
			switch (recvBuff[4]) {
			case (byte) 0x69:
				break;
			case (byte) 0x0A:
				break;
			case (byte) 0x40:
				break;
			default:
				recvBuff = null;
				return readIDCardStatus.kaer_protocolheader_Err;
			}
		}

		nLength = (((recvBuff[5] & 0xff) << 8) | (recvBuff[6] & 0xff));
		byParity = 0;
		for (i = 0; i < rlenInfact - 6; i++) {
			byParity = (byte) (byParity ^ recvBuff[5 + i]);
		}
		if (recvBuff[rlenInfact - 1] != byParity) {
			return readIDCardStatus.kaer_validateCRC_Err;
		} else {
			return readIDCardStatus.kaer_validateCRC_OK;
		}
	}

	/*
	 * Seek 寻卡
	 */

	public boolean searchIDCard() {
		return searchCard();

	}

	/*
	 * Select 选卡
	 */
	public boolean selectIDCard() {
		return selectCard();
	}

	/*
	 * Read new address 读取新地址
	 */
	public boolean readID2NewAddress() {
		return readNewAddress();
	}

	@Override
	public CardBoard getCardBoardInfo() {
		return mCardBoard;
	}

	/**
	 * Reads the input as pairs of hex digits into the 8-byte send buffer, so it takes at most 16
	 * characters; shorter input leaves trailing zeros. The bytes are sent as command 0x1000 on
	 * channel type 3 (0x40). Reply bytes 10 to 17 come back as 16 uppercase hex characters, or
	 * null on no reply. Example: "0A1B" gives bytes 0x0A, 0x1B.
	 */
	public String ChipCalculate(String inputstr) {

			MyLog.e("in impl", "con="+inputstr);
		byte[] recdata = new byte[18];
		byte[] senddata = new byte[8];

		int m = 0;
		int n = 0;
		int l = inputstr.length()/2;
		System.out.println(l);
		for (int i = 0; i < l; i++) {
			m = i * 2 + 1;
			n = m + 1;
			senddata[i] = (byte) Integer
					.parseInt(inputstr.substring(i * 2, m) + inputstr.substring(m, n), 16);
		}
		String dstStr = null;
		readIDCardStatus back = oneCommand2016(0x1000, senddata, 8, recdata, 18,
				3, 1500);
		if (readIDCardStatus.kaer_validateCRC_OK == back) {
			
			MyLog.e("in impl", "back=Ok");
		
			String stmp = "";
			StringBuilder sb = new StringBuilder("");
			for (int n1 = 10; n1 < 18; n1++) {
				stmp = Integer.toHexString(recdata[n1] & 0XFF);
				sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			}
			dstStr = sb.toString().toUpperCase().trim();
			MyLog.e("rec", sb.toString().toUpperCase().trim()+"");
		}
		return dstStr;
	}

}
