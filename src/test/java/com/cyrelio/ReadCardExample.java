/*
 * Walks one reader through a whole session: open the port, read the SAM number, switch to local
 * mode, search and select a card, read its text and photo, read the newer address, run a chip
 * calculation and close. Results are printed, not asserted, and the walk stops after the open
 * unless it returned 1. Card fields are sliced from the shared IReadIDCard.mIDCardData buffer,
 * which each read fills in place, so it is read right after the call that filled it.
 */
package com.cyrelio;

import com.cyrelio.bean.ID2Pic;
import com.cyrelio.common.IReadIDCard;
import com.cyrelio.common.impl.ReadCardFromSerialport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The library's example, as an app would use it. Robolectric is its Android host; the plain test
 * run skips it. Run it against a reader on the port that -Dreader.port names (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void readCard() {
		ReadCardFromSerialport reader = new ReadCardFromSerialport();
		// Falls back to ttyS0 when the reader.port property is not set.
		reader.setmComPath(System.getProperty("reader.port", "ttyS0"));
		int open = reader.readIDCardOpen();
		System.out.println("readIDCardOpen: " + open);
		if (open != 1) {
			return;
		}
		System.out.println("SAM number: " + reader.getCardBoardInfo().getSAMSN());
		System.out.println("localMode: " + reader.localMode());
		System.out.println("searchIDCard: " + reader.searchIDCard());
		System.out.println("selectIDCard: " + reader.selectIDCard());
		if (reader.readIDCard()) {
			byte[] data = IReadIDCard.mIDCardData;
			// Skips the six length bytes before the text; trim also drops the zero characters that
			// pad the 256-byte field.
			System.out.println("text: " + new String(data, 6, 256, StandardCharsets.UTF_16LE).trim());
			// The 1024 bytes after the text, at 262 up to 1286, are the photo handed to
			// decodeWithLic.
			ID2Pic pic = new ID2Pic();
			System.out.println("decodeWithLic: "
					+ pic.decodeWithLic(Arrays.copyOfRange(data, 262, 262 + 1024))
					+ ", image of " + pic.getHeadFromCard().length + " bytes");
		} else {
			System.out.println("readIDCard failed");
		}
		if (reader.readID2NewAddress()) {
			// The copy from index 2310 starts with the reply's three status bytes.
			System.out.println("new address: " + new String(IReadIDCard.mIDCardData, 2313, 70,
					StandardCharsets.UTF_16LE).trim());
		} else {
			System.out.println("readID2NewAddress failed");
		}
		System.out.println("ChipCalculate: " + reader.ChipCalculate("0123456789ABCDEF"));
		System.out.println("readIDCardClose: " + reader.readIDCardClose());
	}
}
