package com.quavilor.encoding;

/**
 * Converts UCS-2 text to MARC bytes, writing combining marks before their base. ▶hex◀ runs are
 * re-encoded as raw MARC bytes.
 */
final class Ucs2ToMarc
{
    //
    // Static Data
    //

    private final static boolean[] spacing = Ucs2Info.spacing;

    //
    // Instance Data
    //

    private int           E0 = 0;
    /**
     * E0-E3 are the G0-G3 designations active inside a hex run. LO and HI are the sets used for
     * bytes below and above 0x80.
     */
    private int           E1 = 0;
    private int           E2 = 0;
    private int           E3 = 0;
    private int           G0 = 0;
    private int           G1 = 0;
    private int           G2 = 0;
    private int           G3 = 0;
    private int           HI = 0;
    private int           LO = 0;
    private boolean       UNIMARC = false;
    private boolean       USMARC = false;

    private MarcInfo      marcInfo = null;

    //
    // Constructors
    //

    Ucs2ToMarc(MarcInfo marcInfo, int G0, int G1) {
	this.marcInfo = marcInfo;
	this.UNIMARC = false;
	this.USMARC = true;
	this.G0 = G0;
	this.G1 = G1;
    }
    Ucs2ToMarc(MarcInfo marcInfo, int G0, int G1, int G2, int G3) {
	this.marcInfo = marcInfo;
	this.UNIMARC = true;
	this.USMARC = false;
	this.G0 = G0;
	this.G1 = G1;
	this.G2 = G2;
	this.G3 = G3;
    }

    /**
     * Returns the next data byte of a hex run after applying any shift or escape sequences.
     * Returns 0 at the end marker and -1 for a non-hex pair. An unrecognised escape returns 0x1B
     * with the position reset.
     */
    private int getMeccaEscDataByte(Ucs2SrcBuffer ucs2) {
	int sPos = ucs2.getPos();

	while (true) {
	    int c = getMeccaEscRawByte(ucs2);
	    // SI (0x0F) and SO (0x0E) switch the low set between E0 and E1, UNIMARC only.
	    if (c == 0x0f && UNIMARC) {
		LO = E0; continue;
	    } else if (c == 0x0e && UNIMARC) {
		LO = E1; continue;
	    } else if (c != 0x1b) {
		return c;
	    }

	    sPos = ucs2.getPos();

	    // process chained escape sequence (`c' is first byte after escape)
	    c = getMeccaEscRawByte(ucs2);
	    if (c <= 0) {
		break;
	    } else if (USMARC) {
		if (c == 's' || c == 'b' || c == 'g' || c == 'p') {
		    // ESC s sets the low set to 'B'. ESC b, g and p store their own letter.
		    LO = c == 's' ? 'B' : c; continue;
		} else if (c == '(' || c == ',') {
		    c = getMeccaEscRawByte(ucs2);
		    if (c > 0) {
			LO = c;
			continue;
		    }
		} else if (c == ')' || c == '-') {
		    c = getMeccaEscRawByte(ucs2);
		    if (c > 0) {
			HI = c;
			continue;
		    }
		} else if (c == '$') {
		    // ESC $ followed by a byte that is not an intermediate makes that byte the low set.
		    c = getMeccaEscRawByte(ucs2);
		    if (c <= 0) {
			;
		    } else if (c == ',') {
			c = getMeccaEscRawByte(ucs2);
			if (c > 0) {
			    LO = c;
			    continue;
			}
		    } else if (c == ')' || c == '-') {
			c = getMeccaEscRawByte(ucs2);
			if (c > 0) {
			    HI = c;
			    continue;
			}
		    } else {
			LO = c;
			continue;
		    }
		}
	    } else if (UNIMARC) {
		if (c == '~') {
		    HI = E1; continue;
		} else if (c == 'n') {
		    LO = E2; continue;
		} else if (c == '}') {
		    HI = E2; continue;
		} else if (c == 'o') {
		    LO = E3; continue;
		} else if (c == '|') {
		    HI = E3; continue;
		} else if (c == '(' || c == ',') {
		    E0 = getMeccaEscRawByte(ucs2);
		    continue;
		} else if (c == ')' || c == '-') {
		    E1 = getMeccaEscRawByte(ucs2);
		    continue;
		} else if (c == '*' || c == '.') {
		    E2 = getMeccaEscRawByte(ucs2);
		    continue;
		} else if (c == '+' || c == '/') {
		    E3 = getMeccaEscRawByte(ucs2);
		    continue;
		} else if (c == '$') {
		    c = getMeccaEscRawByte(ucs2);
		    if (c == ',') {
			E0 = getMeccaEscRawByte(ucs2); continue;
		    } else if (c == ')' || c == '-') {
			E1 = getMeccaEscRawByte(ucs2); continue;
		    } else if (c == '*' || c == '.') {
			E2 = getMeccaEscRawByte(ucs2); continue;
		    } else if (c == '+' || c == '/') {
			E3 = getMeccaEscRawByte(ucs2); continue;
		    } else {
			E0 = c;
			continue;
		    }
		}
	    } else {
		throw new Error("unknown marc type");
	    }
	    // Any escape not handled above ends here and is undone.
	    break;
	}

	// if an illegal escape sequence was encountered,
	// then reset to original state and return the ESC byte

	ucs2.setPos(sPos);
	return 0x1b;
    }

    /**
     * Convert the two characters on the Ucs2SrcBuffer starting at
     * its current position pointer into a single byte value.
     * Each character must be a decimal digit (0-9) or upper case
     * hexadecimal digit (A=10, B=11, ..., F=15); they are combined
     * as hi-lo nibbles of the result, otherwise -1 is returned.
     * Leading blanks are skipped, and the end-of-mecca marker
     * returns 0.
     */

    private int getMeccaEscRawByte(Ucs2SrcBuffer ucs2) {
	int hi = 0;
	int lo = 0;
	int c = 0;

	while ((c = ucs2.get()) == ' ');
	// Only the first character may be the end marker. A marker in second place gives -1.
	if (c == MarcInfo.MECCA_ESC_END) return 0;

	if ('0' <= c && c <= '9') {
	    hi = (c-'0');
	} else if ('A' <= c && c <= 'F') {
	    hi = (c-'A') + 10;
	} else {
	    return -1;
	}

	c = ucs2.get();
	if ('0' <= c && c <= '9') {
	    lo = (c-'0');
	} else if ('A' <= c && c <= 'F') {
	    lo = (c-'A') + 10;
	} else {
	    return -1;
	}

	// For example, '1' and 'B' give 0x1B.
	return (hi<<4) | lo;
    }

    //
    // MarcTranslator Methods
    //

    public byte[] translate(String str) {
	final char[] ucs2 = str.toCharArray();
	final Ucs2SrcBuffer src = new Ucs2SrcBuffer(marcInfo, ucs2);
	final MarcDstBuffer dst = new MarcDstBuffer(marcInfo, G0, G1, G2, G3, ucs2.length);

	/* leading combining marks have no base - emit them as hex codes */
	int xc = src.get();
	while (xc > 0 && !spacing[xc]) {
	    dst.hex(xc);
	    xc = src.get();
	}

	/* process Ucs2 data */
	while (xc != 0) {
	    if (xc == MarcInfo.MECCA_ESC_BEGIN) { /* BEGIN EMBEDDED MECCA ESCAPE SEQUENCE */
		convertEmbeddedMeccaEscapeSequence(src, G0,G1,G2,G3, dst);
		xc = src.get();
	    } else {
		int base = xc;
		// Marks following a base are written first, then the base.
		while ((xc = src.get()) > 0 && !spacing[xc]) {
		    dst.put(xc);
		}
		dst.put(base);
	    }
	}

	return dst.getDstBuffer();

    }

    /**
     * Re-encodes one hex run into dst, starting from sets D0-D3. If a pair is not hex, output for
     * the run is undone and MECCA_ESC_BEGIN is written as text. Input is rewound so the run is then read as
     * ordinary characters.
     */
    private void convertEmbeddedMeccaEscapeSequence(Ucs2SrcBuffer ucs2, int D0, int D1, int D2, int D3, MarcDstBuffer dst) {
	E0 = D0;
	E1 = D1;
	E2 = D2;
	E3 = D3;

	LO = D0;
	HI = D1;

	int sPos = ucs2.getPos();
	int dPos = dst.getPos();
	int c;

	while ((c = getMeccaEscDataByte(ucs2)) > 0) {

	    int graphicSet = (c <= 0x7f) ? LO : HI;
	    int byte3 = c & 0x7F;

	    // Set 0x31 takes three bytes per character, each masked to 7 bits, so bytes 21 30 21 give
	    // 0x213021.
	    if (graphicSet == 0x31) {
		c = getMeccaEscRawByte(ucs2);
		// A truncated three-byte character writes U+FFFD and ends the run.
		if (c <= 0) {
		    dst.put(0xFFFD);
		    break;
		}

		int md = (c & 0x7f);

		c = getMeccaEscRawByte(ucs2);
		if (c <= 0) {
		    dst.put(0xFFFD);
		    break;
		}

		int lo = (c & 0x7f);
		byte3 = (byte3 << 16) | (md << 8) | lo;
	    }

	    dst.put(graphicSet, byte3);
	}

	if (c == -1) {
	    ucs2.setPos(sPos);	/* reset stream pointer */
	    dst.setPos(dPos);
	    dst.put(MarcInfo.MECCA_ESC_BEGIN);	/* DUMP THE MECCA AS USC2 */
	}
    }

}
