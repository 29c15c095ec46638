package com.quavilor.encoding;

/**
 * This class hides the details of UNIMARC vs USMARC conversion
 * behind a single installed MarcTranslator.
 *
 * @see MarcTranslator
 * @see UniMarcTranslator
 * @see UsMarcTranslator
 *
 */
public class CnvtMarc
{
    /**
     * This stays null until init runs. Until then ucs2ToMarc, and marcToUcs2 with non-null input,
     * throw NullPointerException.
     */
    private static MarcTranslator translator  = null;

    /**
     * Makes a Java String from MARC encoded bytes using the
     * installed translator.
     *
     * @param    marc The byte array of data to make a Java String
     * from.
     *
     * @return    String made from <I>marc</I>, or an empty String if
     * <I>marc</I> is null.
     */
    public final static String marcToUcs2(byte[] marc)
    {
        // A null array returns "" without touching the translator, so this case works even before
        // init.
        if (marc==null)
            {
            return "";
            }
        return translator.marcToUcs2(marc);
    };

    /**
     * Makes MARC encoded bytes from a Java String using the
     * installed translator.
     *
     * @param    ucs2 the Java String to make a byte array from.
     *
     * @return    the MARC encoded bytes.
     */
    public final static byte[] ucs2ToMarc(String ucs2)
    {
        return translator.ucs2ToMarc(ucs2);
    };
    //
    // ---------------------- Initialization -------------------------------------------
    //

    /**
     *
     * Installs the translator used by the MARC conversion methods.
     * Does nothing if a translator is already installed.
     *
     * @param G0              passed to the translator
     * @param G1              passed to the translator
     * @param translatorType  0 for USMARC, any other value for UNIMARC
     */
    public static void init( String   G0
                         ,   String   G1
                         , int    translatorType
                         )
        {
        // The first call wins. Later calls are ignored, whatever G0, G1 or type they pass.
        if (translator!=null)
            {
            return;
            };
        // Only 0 selects USMARC; every other value, including negatives, selects UNIMARC.
        if (translatorType == 0)
            {
            translator = new UsMarcTranslator( G0
                                           , G1
                                               );
            }
            else
            {
            translator = new UniMarcTranslator( G0
                                            , G1
                                                );
            }
        return;
    }


    public static boolean isUnimarc()
    {
        // This is false before init, since instanceof on null is false.
        return (translator instanceof UniMarcTranslator);
    }

    /**
     * Accessor fror internal instance
     *
     * @return instance
     */
    public static MarcTranslator getTranslator()
    {
        return translator;
    };

};
