/*
 * Runs each reader job against a Python reader script that answers on a port path under target/,
 * which appears as a symbolic link. One script, started before all tests, serves a card file of
 * 256 text bytes, 1024 photo bytes and 70 address bytes; a few tests start their own script with
 * no card. Every test opens through open(), which points the reader at the port and requires
 * result 1, and closePort closes it afterwards. Results land in the static
 * IReadIDCard.mIDCardData, which tests check by offset.
 */
package com.cyrelio.common.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrelio.common.IReadIDCard;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs the reader's jobs against the module's stand-in, stubs/reader.py, on a port under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardFromSerialportTest {
	private static final String SAM = "05.01-20251216-0000012345-1234567890";
	private static final byte[] TEXT = pad("Zhang San", 256);
	private static final byte[] ADDRESS = pad("No. 1 Example Road", 70);
	private static final byte[] PHOTO = new byte[1024];
	private static Process reader;

	private final ReadCardFromSerialport card = new ReadCardFromSerialport();

	private static byte[] pad(String s, int len) {
		// copyOf pads with zero bytes up to len, or cuts off what goes past it.
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_16LE), len);
	}

	/** Starts the stand-in on target/NAME, with the card in the file, or none. */
	static Process startReader(String name, byte[] cardFile) throws Exception {
		File link = new File("target", name);
		// Removes an old link so the wait below only ends on the new script's link.
		link.delete();
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/reader.py", link.getPath());
		if (cardFile != null) {
			File f = new File("target", name + ".bin");
			Files.write(f.toPath(), cardFile);
			// The card file goes in as the second argument; without it the script has no card.
			pb.command().add(f.getPath());
		}
		// The script's output and errors go to target/NAME.log.
		Process p = pb.redirectErrorStream(true)
				.redirectOutput(new File("target", name + ".log")).start();
		// Polls at most 100 × 50 ms, about 5 s, and returns even if the link never appears; open
		// then fails its assertion.
		for (int i = 0; i < 100 && !Files.isSymbolicLink(link.toPath()); i++) {
			Thread.sleep(50);
		}
		return p;
	}

	private ReadCardFromSerialport open(String name) {
		card.setmComPath("target/" + name);
		assertEquals(1, card.readIDCardOpen());
		return card;
	}

	@BeforeClass
	public static void startCardReader() throws Exception {
		for (int i = 0; i < PHOTO.length; i++) {
			// The cast wraps modulo 256, so i = 40 gives 280, stored as 24.
			PHOTO[i] = (byte) (i * 7);
		}
		// Layout: text at 0, photo at 256, address at 1280, 1350 bytes in all.
		byte[] file = new byte[256 + 1024 + 70];
		System.arraycopy(TEXT, 0, file, 0, 256);
		System.arraycopy(PHOTO, 0, file, 256, 1024);
		System.arraycopy(ADDRESS, 0, file, 1280, 70);
		reader = startReader("reader", file);
	}

	@AfterClass
	public static void stopCardReader() {
		reader.destroy();
	}

	@After
	public void closePort() {
		// The reader is a new instance for each test, and closing it here frees the port for the
		// next test's open.
		card.closeCom();
	}

	@Test
	public void openReadsTheSamNumber() {
		open("reader");
		assertEquals(SAM, card.getCardBoardInfo().getSAMSN());
	}

	@Test
	public void samStatusAndNumber() {
		open("reader");
		assertTrue(card.getSAMStatus());
		assertEquals(SAM, card.getSAMSN());
	}

	@Test
	public void localMode() {
		assertTrue(open("reader").localMode());
	}

	@Test
	public void searchFindsTheCard() {
		assertTrue(open("reader").searchIDCard());
	}

	@Test
	public void selectClearsTheCardData() {
		Arrays.fill(IReadIDCard.mIDCardData, (byte) 1);
		assertTrue(open("reader").selectIDCard());
		// Selecting zeroes all 3334 bytes of the shared buffer, so the ones filled in above are
		// gone.
		assertArrayEquals(new byte[3334], IReadIDCard.mIDCardData);
	}

	@Test
	public void readFillsLengthsTextAndPhoto() {
		assertTrue(open("reader").readIDCard());
		byte[] data = IReadIDCard.mIDCardData;
		// Read as big-endian pairs, 01 00 is 256 and 04 00 is 1024, the sizes of the text and
		// photo checked next.
		assertArrayEquals(new byte[] {1, 0, 4, 0, 0, 0}, Arrays.copyOf(data, 6));
		assertArrayEquals(TEXT, Arrays.copyOfRange(data, 6, 262));
		assertArrayEquals(PHOTO, Arrays.copyOfRange(data, 262, 1286));
	}

	@Test
	public void newAddressGoesFrom2310() {
		assertTrue(open("reader").readID2NewAddress());
		byte[] data = IReadIDCard.mIDCardData;
		// The reply's three status bytes, 00 00 90, come before the address.
		assertArrayEquals(new byte[] {0, 0, (byte) 0x90}, Arrays.copyOfRange(data, 2310, 2313));
		assertArrayEquals(ADDRESS, Arrays.copyOfRange(data, 2313, 2383));
	}

	@Test
	public void chipCalculate() {
		// The stand-in's chip: the reversed bytes, each XOR A5.
		assertEquals("4A680E2CC2E086A4", open("reader").ChipCalculate("0123456789ABCDEF"));
	}

	@Test
	public void rawCommandRepliesInTheBuffer() {
		byte[] buf = new byte[64];
		// Command gives 1 when a reply comes; byte 9 of the reply holds the script's status, 0x90
		// for 0x11FF and 0x41 for 0x7777.
		assertEquals(1, open("reader").Command(0x11FF, buf, 0, 11, 0, 100));
		assertEquals((byte) 0x90, buf[9]);
		assertEquals(1, card.Command(0x7777, buf, 0, 11, 0, 100));
		assertEquals((byte) 0x41, buf[9]);
	}

	@Test
	public void openFailsOnAMissingPortAndWhenOpen() {
		card.setmComPath("target/no-such-port");
		// Gives 2 both when the port cannot be opened and when the reader is already open.
		assertEquals(2, card.readIDCardOpen());
		open("reader");
		assertEquals(2, card.readIDCardOpen());
	}

	@Test
	public void noCardOnTheReader() throws Exception {
		Process empty = startReader("empty", null);
		try {
			open("empty");
			// With no card file both search and select give false.
			assertFalse(card.searchIDCard());
			assertFalse(card.selectIDCard());
		} finally {
			empty.destroy();
		}
	}

	@Test
	public void closeWhileTheModuleAnswersThenCallsFail() {
		// Closing while the script still answers gives 2; afterwards every call fails, and Command
		// gives 0.
		assertEquals(2, open("reader").readIDCardClose());
		assertFalse(card.getSAMStatus());
		assertFalse(card.searchIDCard());
		assertFalse(card.readIDCard());
		assertEquals(0, card.Command(0x11FF, new byte[64], 0, 11, 0, 100));
	}

	@Test
	public void closeAfterPowerIsGone() throws Exception {
		Process module = startReader("unpowered", null);
		open("unpowered");
		// Waiting for the script to end makes sure nothing answers, so close gives 1.
		module.destroy();
		module.waitFor();
		assertEquals(1, card.readIDCardClose());
	}
}
