/*
 * Checks the framing of EMPCommProcessor against streams that deliver data in small pieces, hold
 * two packages back to back, or hold a bad head or a short body. readPackage must take exactly one
 * package per call and leave the rest of the stream for the next call.
 */
package com.obmerex.emp.tcpip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import com.obmerex.emp.core.EMPException;

/**
 * Package framing: a 4-digit decimal length head, then the body.
 */
public class EMPCommProcessorTest {

	EMPCommProcessor processor = new EMPCommProcessor();

	@Test
	public void wrapPutsAZeroPaddedLengthHead() {
		// "hello" is 5 bytes long, so the head is "0005".
		assertEquals("0005hello", new String(processor.wrapMessagePackage("hello".getBytes())));
	}

	@Test
	public void readTakesOnePackageAtATimeEvenFromPartialReads() throws Exception {
		// a stream that returns at most 3 bytes per read
		InputStream in = new ByteArrayInputStream("0005hello0002ok".getBytes()) {
			public synchronized int read(byte[] b, int off, int len) {
				// Caps every bulk read at 3 bytes, so head and body arrive in pieces and
				// readPackage has to keep reading until it has them all.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		// The first call takes 4 + 5 = 9 bytes, which leaves "0002ok" for the second.
		assertEquals("hello", new String(processor.readPackage(in)));
		assertEquals("ok", new String(processor.readPackage(in)));
	}

	@Test
	public void closedStreamAndBadHeadsAreRefused() throws Exception {
		// An empty stream, a zero length and a head with a non-digit; either exception type counts
		// as a refusal.
		String[] bad = { "", "0000", "00x1" };
		for (int i = 0; i < bad.length; i++) {
			try {
				processor.readPackage(new ByteArrayInputStream(bad[i].getBytes()));
				fail(bad[i]);
			} catch (EMPException e) {
			} catch (NumberFormatException e) {
			}
		}
	}

	@Test(expected = EMPException.class)
	public void bodyShorterThanItsHeadIsRefused() throws Exception {
		// The head promises 5 bytes but only 2 follow.
		processor.readPackage(new ByteArrayInputStream("0005he".getBytes()));
	}
}
