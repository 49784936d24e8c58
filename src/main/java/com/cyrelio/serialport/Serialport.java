/*
 * Wraps one jSerialComm port for request and reply exchanges. The constructor opens it at the
 * given baud rate, oneCommand sends a frame and collects the reply into the same buffer, and
 * closeCom releases the port.
 */
package com.cyrelio.serialport;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * The reader's serial port: 8 data bits, no parity, one stop bit.
 */
public class Serialport {
	private final SerialPort mPort;

	/**
	 * Opens the port that path names (ttyS0 or a full path); throws when it cannot. flags is
	 * kept for the caller: jSerialComm takes no open flags.
	 */
	public Serialport(String path, int baudrate, int flags) throws IOException {
		mPort = SerialPort.getCommPort(path);
		mPort.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!mPort.openPort()) {
			throw new IOException("cannot open " + path);
		}
	}

	public boolean closeCom() {
		return mPort.closePort();
	}

	/**
	 * Writes the first sendLen bytes of buf, then reads the reply into buf from index 0, up to
	 * recvLen bytes within wtime ms. Returns how many bytes came, or -1 when the port fails.
	 */
	public int oneCommand(byte[] buf, int sendLen, int recvLen, int wtime) {
		// Drops what is left of an earlier reply.
		mPort.flushIOBuffers();
		if (mPort.writeBytes(buf, sendLen) != sendLen) {
			return -1;
		}
		// One deadline covers the whole reply, so several partial reads together never wait past
		// wtime; with wtime of zero or less the loop breaks at once and 0 is returned.
		long end = System.currentTimeMillis() + wtime;
		int got = 0;
		while (got < recvLen) {
			int left = (int) (end - System.currentTimeMillis());
			if (left <= 0) {
				break;
			}
			// Each pass waits only for the time still left: with wtime 100, a first read that gets
			// 5 of 11 bytes after 30 ms leaves the next one about 70 ms.
			mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, left, 0);
			// Reading at offset got puts each piece right after the previous one, from index 0 up.
			int n = mPort.readBytes(buf, recvLen - got, got);
			if (n < 0) {
				// A failing read after some bytes have come still reports those bytes rather than
				// -1.
				return got > 0 ? got : -1;
			}
			got += n;
		}
		return got;
	}
}
