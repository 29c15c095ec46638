package com.quavilor.adapter.jdynix.util;

import com.quavilor.encoding.MarcInfo;
import com.quavilor.encoding.MarcSrcBuffer;
import com.quavilor.encoding.Ucs2DstBuffer;
import com.quavilor.encoding.Ucs2Info;

/**
 * Converts MARC bytes to UCS-2 text, the mirror of Ucs2ToMarc: MARC writes combining marks
 * before their base, Unicode after it. Bytes without a mapping are kept as a hex run.
 */
public final class MarcToUcs2
{
    private final static boolean[] spacing = Ucs2Info.spacing;

    private int           G0 = 0;
    private int           G1 = 0;
    private int           G2 = 0;
    private int           G3 = 0;

    private MarcInfo      marcInfo = null;

    public MarcToUcs2(MarcInfo marcInfo, int G0, int G1) {
	this(marcInfo, G0, G1, 0, 0);
    }

    public MarcToUcs2(MarcInfo marcInfo, int G0, int G1, int G2, int G3) {
	this.marcInfo = marcInfo;
	this.G0 = G0;
	this.G1 = G1;
	this.G2 = G2;
	this.G3 = G3;
    }

    public String translate(byte[] marc) {
	final MarcSrcBuffer src = new MarcSrcBuffer(marcInfo, G0, G1, G2, G3, marc);
	final Ucs2DstBuffer dst = new Ucs2DstBuffer(marcInfo, G0, G1, G2, G3, marc.length + 1);

	/* combining marks wait for the base that follows them */
	int[] marks = new int[marc.length + 1];
	int held = 0;

	int mq;
	while ((mq = src.get()) != 0) {
	    int gs = (mq >> 24) & 0x7F;
	    int b3 = mq & 0xFFFFFF;
	    // Set 0 is a <U+XXXX> value already.
	    int uq = (gs == 0) ? b3 : marcInfo.mpToUq((byte) gs, b3);
	    if (uq == 0xFFFD) {
		dst.esc(gs, b3);
	    } else if (!spacing[uq]) {
		marks[held++] = uq;
	    } else {
		dst.put(uq);
		for (int i = 0; i < held; ++i) dst.put(marks[i]);
		held = 0;
	    }
	}

	/* trailing combining marks have no base - emit them as hex codes */
	for (int i = 0; i < held; ++i) dst.hex(marks[i]);

	return dst.getDstString();
    }
}
