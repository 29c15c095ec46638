package com.quavilor.encoding;

// Buffers MARC output bytes, emitting escape sequences whenever the graphic set changes.
// The buffer grows as needed; getDstBuffer() returns a properly sized copy.
final class MarcDstBuffer
{
	private static final int C0 = 0x20;
	private static final int C1 = 0x7f;
	private static final int EACC = 0x31;

	private MarcInfo marcInfo = null;

	private int defaultSet0 = 0, defaultSet1 = 0, defaultSet2 = 0, defaultSet3 = 0;
	private int currentSet0 = 0, currentSet1 = 0, currentSet2 = 0, currentSet3 = 0;
	private int highSet = 0, lowSet = 0;
	private int pos = 0;
	private byte[] buffer = null;
	private static char[] numToHexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
										   'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * size must be positive. out() grows the array by doubling, so a zero-length buffer never
	 * grows.
	 */
	MarcDstBuffer(MarcInfo info, int set0, int set1, int set2, int set3, int size)
	{
		marcInfo = info;

		// initialize graphic set settings and track them
		this.defaultSet0 = currentSet0 = set0;
		this.defaultSet1 = currentSet1 = set1;
		this.defaultSet2 = currentSet2 = set2;
		this.defaultSet3 = currentSet3 = set3;
		this.lowSet  = set0;	// set invoked into the low (GL) half
		this.highSet = set1;	// set invoked into the high (GR) half
		// initialize the buffer
		buffer = new byte[size];
		pos = 0;
	}

	byte[] getDstBuffer()
	{
		// The escapes back to the default sets are written before the copy, so each returned
		// record ends in the default state.
		reset();

		byte[] outBuf;
		if (pos == buffer.length) {
			outBuf = buffer;
			buffer = new byte[buffer.length];	// the next record must not write into the returned array
		} else {
			outBuf = new byte[pos];
			System.arraycopy(buffer, 0, outBuf, 0, pos);
		}
		// Clears the position and the set tracking so the next record starts from the defaults,
		// which matches what reset() just emitted.
		pos = 0;
		lowSet = defaultSet0;	// set invoked into the low (GL) half
		highSet = defaultSet1;	// set invoked into the high (GR) half

		currentSet0 = defaultSet0;
		currentSet1 = defaultSet1;
		currentSet2 = defaultSet2;
		currentSet3 = defaultSet3;
		return outBuf;
	}

	int getPos()
	{
		return pos;
	}

	/**
	 * newPos must stay between 0 and the number of bytes written, because out() copies pos bytes
	 * when it grows the array.
	 */
	void setPos(int newPos)
	{
		pos = newPos;
	}

	void hex(int xc)
	{
		// A negative value is split into two 16-bit halves, each shown on its own. For example,
		// 0xD800DC00 gives <U+D800><U+DC00>.
		if (xc < 0)
		{
			hex((xc >> 0x10) & 0xffff);
			hex(xc & 0xffff);
		}
		else
		{
			if (xc > 0xffff)
			{
				throw new Error("Ucs2ToMarc.hex: input character is too big");
			}
			// Writing 'U' through put() emits any escape needed to reach the set holding it.
			// Dropping the byte then keeps only the escape. This relies on 'U' coming out as a
			// single byte.
			put(0x55);
			--pos;

			// create verbose display
			int hi = xc / 0x100;
			// Example: 0x00E9 gives hi 0x00 and lo 0xE9, and the text <U+00E9>.
			int lo = xc % 0x100;
			put(0x3c);
			put(0x55);
			put(0x2b);
			put(numToHexDigit[hi / 0x10]);
			put(numToHexDigit[hi % 0x10]);
			put(numToHexDigit[lo / 0x10]);
			put(numToHexDigit[lo % 0x10]);
			put(0x3e);
		}
	}

	// transform a UCS-2 character to MARC character
	void put(int ux)
	{
		int mp = marcInfo.uqToMq(ux);	// translate UCS to MARC
		// Zero from uqToMq means the character has no MARC mapping.
		if (mp == 0)
		{
			hex(ux);	// unknown mapping, dump it in hexadecimal
		}
		else
		{
			// The top byte is the graphic set and the low three bytes are the code point, each
			// masked to 7 bits. For example, 0x42000041 gives set 0x42 and point 0x41.
			int gs = mp >> 0x18;			// get graphic set code
			int b3 = mp & 0x7f7f7f;			// get code points
			put(gs, b3);
		}
	}

	// output code point b3 of graphic set gs, emitting the escape sequences
	// needed to designate and invoke that graphic set
	void put(int gs, int b3)
	{
		// translate to one of our current graphic sets when possible
		if (gs != lowSet && gs != highSet && gs != C0 && gs != C1)
		{
			// A synonym in a set already invoked avoids emitting any escape. The low set is tried
			// first.
			int mq = marcInfo.getSynonym((byte) lowSet, (byte) gs, b3);
			if (mq == 0)
				mq = marcInfo.getSynonym((byte) highSet, (byte) gs, b3);
			if (mq != 0) {
				gs = mq >> 0x18;
				b3 = mq & 0x7f7f7f;
			}
		}

		// 0x80 is ORed into the bytes of sets invoked into the high half.
		int bitSet = 0;
		if (gs == lowSet)
			;
		else if (gs == C0)
			;
		else if (gs == highSet)
			bitSet = 0x80;
		else if (gs == C1)
			bitSet = 0x80;
		else if (marcInfo.isUsMarc)
		{
			// These sets use the two-byte short escape, and for ASCII that escape is ESC s.
			if (gs == 'B' || gs == 'b' || gs == 'g' || gs == 'p') {
				// short escape into the low half
				out(27);
				out((gs == 'B') ? 's' : gs);
				lowSet = gs;
			} else if (gs == EACC) {
				// start EACC as a G1 set
				out(0x1b);
				out(0x24);
				out(0x2d);
				out(EACC);
				highSet = EACC;
				bitSet = 0x80;
			} else {
				// extended sets are designated as G1, the others as G0
				if (marcInfo.extendedGraphicSet[gs]) {
					// Sets marked extended go to the high half, so their bytes carry the high bit.
					out(0x1b);
					out(0x29);
					out(gs);
					highSet = gs;
					bitSet = 0x80;
				} else {
					out(0x1b);
					out(0x28);
					out(gs);
					lowSet = gs & 0x7f;
				}
			}
		}
		else if (marcInfo.isUniMARC)
		{
			// designate the graphic set if it isn't one of the current ones
			boolean extended = marcInfo.extendedGraphicSet[gs];
			// A set already held in G0 to G3 is only invoked, not designated again.
			if (! (gs == currentSet0 || gs == currentSet1 || gs == currentSet2 || gs == currentSet3))
			{
				if (gs == defaultSet0) {
						out(0x1b);
						out(0x28);
						out(gs);
						currentSet0 = defaultSet0;
				} else if (gs == defaultSet1) {
						out(0x1b);
						out(0x29);
						out(gs);
						currentSet1 = defaultSet1;
				} else if (gs == defaultSet2) {
						out(0x1b);
						out(0x2A);
						out(gs);
						currentSet2 = defaultSet2;
				} else if (gs == defaultSet3) {
						out(0x1b);
						out(0x2b);
						out(gs);
						currentSet3 = defaultSet3;
				} else if (extended) {
						// Non-default sets take G3 if extended and G2 otherwise, replacing
						// whatever was there.
						out(0x1b);
						out(0x2b);
						out(gs);
						currentSet3 = gs;
				} else {
						out(0x1b);
						out(0x2a);
						out(gs);
						currentSet2 = gs;
				}
			}

			// now gs is one of currentSet0, currentSet1, currentSet2, currentSet3;
			// invoke it into the low or high half and set bitSet accordingly
			if (gs == currentSet0) {
				// These are ISO 2022 locking shifts. SI, SO, ESC n and ESC o invoke into the low
				// half. ESC ~, ESC } and ESC | invoke into the high half.
				out(0x0f);		// SI: switch in (GL <- G0)
				lowSet = currentSet0;
			} else if (gs == currentSet1) {
				if (extended) {
						out(0x1b);
						out(0x7e);
						highSet = currentSet1;
				} else {
						out(0x0e);
						lowSet = currentSet1;
				}
			} else if (gs == currentSet2) {
				if (extended) {
						out(0x1b);
						out(0x7d);
						highSet = currentSet2;
				} else {
						out(0x1b);
						out(0x6e);
						lowSet = currentSet2;
				}
			} else if (gs == currentSet3) {
				if (extended) {
						out(0x1b);
						out(0x7c);
						highSet = currentSet3;
				} else {
						out(0x1b);
						out(0x6f);
						lowSet = currentSet3;
				}
			} else {
				// Unreachable as long as the designation step above leaves gs in one of the four
				// slots.
				throw new Error("UNIMARC logic error");
			}
			// high bit for sets invoked into the high half
			bitSet = (gs == highSet) ? 0x80 : 0;
		}
		else	// neither UniMARC nor US-MARC
		{
			throw new Error("unknown marc format");
		}

		// logic related to specific code positions
		if (b3 == 0x1e)
		{
			// restore graphic set designations to their default values
			reset();
		}

		// reset() runs before a 0x1e byte is written, so its escapes come before that byte. Set
		// 0x31 (EACC) takes three bytes per code point.
		if (gs != EACC)
		{
			// single-byte graphic set
			out(b3 | bitSet);
		}
		else // gs == EACC
		{
			// b3 is a 24-bit value; break it into three 7-bit bytes
			// keep control values as a single byte
			if (b3 <= 0x20 || b3 == 0x7f) {
				// Example: 0x213021 gives 0x21 0x30 0x21, or 0xA1 0xB0 0xA1 when EACC is in the
				// high half.
				out(b3 | bitSet);
			} else {
				int hi = (b3 & 0x7f0000) >> 16;
				int md = (b3 & 0x007f00) >>  8;
				int lo = (b3 & 0x00007f) >>  0;
				out(hi | bitSet);
				out(md | bitSet);
				out(lo | bitSet);
			}
		}
	}

	private void out(int octet)
	{
		// Doubling keeps appends amortized constant, so a 16-byte buffer becomes 32.
		if (pos >= buffer.length)
		{
			// must expand the buffer
			byte[] temp = buffer;
			buffer = new byte[buffer.length * 2];
			System.arraycopy(temp, 0, buffer, 0, pos);
		}
		buffer[pos++] = (byte) octet;	// output the byte
	}

	private void reset()
	{
		if (marcInfo.isUsMarc)
		{
			// The short ESC s form is tried first. Once it resets lowSet, the long form below is
			// skipped.
			if (lowSet != defaultSet0 && defaultSet0 == 66) {
				// go back to ASCII with the short escape ESC s
				lowSet = defaultSet0;
				out(0x1b);
				out('s');
			}
			if (lowSet != defaultSet0) {
				lowSet = defaultSet0;
				out(0x1b);
				out(0x28);
				out(defaultSet0);	// reset graphic set if necessary
			}
			if (highSet != defaultSet1) {
				highSet = defaultSet1;
				out(0x1b);			// reset graphic set if necessary
				out(0x29);
				out(defaultSet1);
			}
		}
		else if (marcInfo.isUniMARC)
		{
			// go back to default G0, G1 characters if necessary
			if (currentSet0 != defaultSet0 && defaultSet0 != 0) {
				// A default of 0 means there is no default set, so nothing is re-designated or
				// re-invoked.
				currentSet0 = defaultSet0;
				out(27);
				out(0x28);
				out(defaultSet0);
			}
			if (currentSet1 != defaultSet1 && defaultSet1 != 0) {
				currentSet1 = defaultSet1;
				out(27);
				out(0x29);
				out(defaultSet1);
			}

			// restore pending invocations
			// (SI) invoke G0 into the low half
			if (lowSet != currentSet0 && defaultSet0 != 0) {
				// Designation alone doesn't change the halves, so SI and ESC ~ are needed to
				// invoke the restored sets.
				lowSet = currentSet0;
				out(0xF);
			}
			// (ESC ~) invoke G1 into the high half
			if (highSet != currentSet1 && defaultSet1 != 0) {
				highSet = currentSet1;
				out(0x1b);
				out(0x7e);
			}
		}
		else
		{
			throw new Error("unknown marc format");
		}
	}
}
