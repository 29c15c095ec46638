package com.quavilor.encoding;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 *    Maintains a list of instances of CpConverter used for
 * determining the character sets needed for display etc.
 *    The objective of the class is to allow for the
 * static data structures maintained by the 'CpConvert'
 * data structures to be initialised prior to any requirement.
 *
 */

public class CpConvToInit
{

/**
 * List of code page to unicode converters to initialize for a server.
 * They need to be iniitialized for the connected server.
 *
 * @see CpConverter
*/
    private static LinkedList       cpConvertersToInit   = new LinkedList();

// ----------------------------------------------------------------------------------
//  methods
// ----------------------------------------------------------------------------------

/**
 * Explicit constructor to override public constructor since we
 *  want to prevent the class being constructed.
*/
    private CpConvToInit()
    {
    };

/**
 * Calls an initialization routine for each instance in the
 *  static table of 'CpConvert' instances.
 *
 * @param dbConn               The connection with which to perform the initialization.
*/
    public static synchronized void doCpConvInitialize(Connection dbConn)
        throws SQLException, UnsupportedEncodingException
    {
        // A converter is removed only after its initCharConversions returns. If that call throws,
        // the converter stays at the head and is retried on the next call, and the converters
        // behind it wait.
        while (false == cpConvertersToInit.isEmpty())
        {
            CpConverter     cpConvert;

            cpConvert = (CpConverter) cpConvertersToInit.getFirst();
            cpConvert.initCharConversions(dbConn);
            cpConvertersToInit.removeFirst();
        }
    };

/**
 * Adds a new instance to the cpConverter instances to initialise.
 *
 * @param    cpConverter    reference to the converters
 */
    protected static synchronized void addCpConvToInit(CpConverter cpConverter)
    {
        // Converters are initialized in the order added. An instance added twice is initialized
        // twice.
        cpConvertersToInit.addLast(cpConverter);
    };


// end class CpConvToInit
};
