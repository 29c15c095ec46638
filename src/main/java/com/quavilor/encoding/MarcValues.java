package com.quavilor.encoding;

public class MarcValues
{
  // prevent instantiation of this class
  private MarcValues() {}

  public final static byte SUBFDELIM = 0x1f;
  public final static byte TAGDELIM = 0x1e;
  public final static byte RECDELIM = 0x1d;

  // byte positions in MARC header
  public final static int recordStatusPos = 5;
  public final static int recordTypePos = 6;
  public final static int biblioLevelPos = 7;

  public final static byte MARC_NSB = (byte) 0x88; /* Non-sorting begin */
  public final static byte MARC_NSE = (byte) 0x89; /* Non-sorting end */
  public final static byte MARC_PLD = (byte) 0x8b;
  public final static byte MARC_PLU = (byte) 0x8c;
  public final static byte MARC_SIB = (byte) 0x95; /* String index begin */
  public final static byte MARC_SIE = (byte) 0x96; /* String index end */
}
