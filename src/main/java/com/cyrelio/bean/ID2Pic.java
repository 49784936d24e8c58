/*
 * Unpacks card photo data through Wlt2bmp into a fixed 38556-byte buffer that the instance keeps
 * and hands out, reporting success as 0 and failure as -1. Private helpers build an 8-byte value
 * from two numeric fields of a SAM number string, and mix an 8-byte buffer with the current local
 * date and time, choosing an lxTable row by the seconds value, before rendering it as uppercase
 * hex.
 */
package com.cyrelio.bean;

import android.text.format.Time;
import android.util.Log;

import com.syvotor.qlhs.Wlt2bmp;

import java.io.IOException;
import java.io.Serializable;

public class ID2Pic implements Serializable{
	private static final long serialVersionUID = 1L;
	private final static String TAG = ID2Pic.class.getSimpleName();
	private String mSAMSn;
	private byte[] mHeadFromCard = new byte[38556];// 解析出来的图片信息
	private static byte[][] lxTable = {
			{0x01, 0x02, 0x04, 0x03, 0x06, 0x05, 0x00, 0x07},
			{0x04, 0x02, 0x01, 0x06, 0x05, 0x00, 0x03, 0x07},
			{0x02, 0x05, 0x04, 0x06, 0x00, 0x03, 0x01, 0x07},
			{0x05, 0x01, 0x00, 0x04, 0x02, 0x06, 0x03, 0x07},
			{0x03, 0x05, 0x01, 0x00, 0x06, 0x02, 0x04, 0x07},
			{0x05, 0x00, 0x02, 0x03, 0x04, 0x06, 0x01, 0x07},
			{0x06, 0x03, 0x05, 0x02, 0x01, 0x04, 0x00, 0x07} };

	/**
	 * 构造函数
	 */
	public ID2Pic() {
		Log.i(TAG, "无参数的ID2Pic");
	}

	/**
	 * 用LIC解码
	 * @param picBuff 照片数据
	 * @return 0:success 非0:失败
	 */
	public int decodeWithLic(byte[] picBuff) {

		// picUnpack writes into mHeadFromCard. Only a return of 1 counts as success; any other
		// value maps to -1.
		int ret = Wlt2bmp.picUnpack(picBuff, mHeadFromCard);
		if (ret != 1) {
			return -1;
		}
		return 0;
	}

	/**
	 * 获取解码出来的图片信息
	 * @return byte[]
	 */
	public byte[] getHeadFromCard() {
		 
		// Returns the internal array itself, so a later decode overwrites what a caller already
		// holds.
		return mHeadFromCard;
	}

	/**
	 * 16进制字符串转换
	 * @param b
	 * @return
	 */
	private String toHexStringNoSpace(byte b) {

		char[] buffer = new char[2];
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);
		return new String(buffer);
	}

	/**
	 * 16进制字符串转换
	 * @param b
	 * @param len
	 * @return
	 */
	private String HexToString(byte[] b, int len) {

		StringBuffer r = new StringBuffer();
		for (int i = 0; i < len; ++i)
			r.append(toHexStringNoSpace(b[i]));
		// Each byte becomes two lowercase hex digits, and the whole string is uppercased at the
		// end. len must not exceed b.length.
		return r.toString().toUpperCase();
	}

	/**
	 * 字节转换
	 * @param i
	 * @return
	 */
	private byte[] intToByte(long i) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (0xff & i);
		bytes[1] = (byte) ((0xff00 & i) >> 8);
		bytes[2] = (byte) ((0xff0000 & i) >> 16);
		bytes[3] = (byte) ((0xff000000 & i) >> 24);
		return bytes;
	}

	/**
	 * 获取SID
	 * @param SAMSn SAM模块编号
	 * @return SID字节数组
	 */
	private byte[] GetSID(String SAMSn) {
		byte[] brq = new byte[4];
		byte[] bbh = new byte[4];
		byte[] sid = new byte[8];
		long year_month_day = 0;
		long xh = 0;

		try {
			// Characters 6 to 13 and 15 to 24 are parsed as decimal numbers and stored
			// little-endian, four bytes each. A short or non-numeric string is caught, which
			// leaves sid partly or wholly zero.
			year_month_day = Integer.parseInt(SAMSn.substring(6, 14)); // 授权日期
			xh = Integer.parseInt(SAMSn.substring(15, 25));
			brq = intToByte(year_month_day);
			bbh = intToByte(xh);
			System.arraycopy(brq, 0, sid, 0, 4);
			System.arraycopy(bbh, 0, sid, 4, 4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sid;

	}

	/**
	 * 按当前时间对buf施加路线表运算
	 * @param buf 8字节数据
	 * @return 运算结果的16进制字符串
	 * @throws IOException
	 */
	private String MakeCode(byte[] buf) throws IOException {
		byte[] mark = new byte[8];
		int nday; // 读取系统日期时间
		int ntime;
		int n;
		int nsec;

		Time time = new Time();
		time.setToNow();
		int year = time.year;
		// Time.month counts from zero, hence the +1.
		int month = time.month + 1;
		int day = time.monthDay;
		int hour = time.hour; // 0-23
		int minute = time.minute;
		int second = time.second;

		nday = ((year * 100 + month) * 100 + day);
		ntime = ((hour * 100 + minute) * 100 + second);
		nsec = second;

		mark[0] = (byte) (nday & 0x000000FF);
		mark[1] = (byte) ((nday >> 8) & 0x000000FF);
		mark[2] = (byte) ((nday >> 16) & 0x000000FF);
		mark[3] = (byte) ((nday >> 24) & 0x000000FF);
		mark[4] = (byte) (ntime & 0x000000FF);
		mark[5] = (byte) ((ntime >> 8) & 0x000000FF);
		mark[6] = (byte) ((ntime >> 16) & 0x000000FF);
		mark[7] = (byte) 0;
		// buf is changed in place. With second 30, n = 30 % 7 = 2, so row 2 picks the mark bytes.
		// Indices 0 to 2 and 4 to 7 are XORed, while buf[3] only gets the seconds added.
		buf[3] += nsec;
		n = nsec % 7;
		for (int i = 0; i < 7; i++) {
			if (i < 3)
				buf[i] = (byte) (buf[i] ^ mark[lxTable[n][i]]); // 施加路线表A交换节点运算
			else
				buf[i + 1] = (byte) (buf[i + 1] ^ mark[lxTable[n][i]]); // 施加路线表A交换节点运算
		}
		return HexToString(buf, 8);
	}
}
