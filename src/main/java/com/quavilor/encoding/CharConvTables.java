package com.quavilor.encoding;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Encapsulates the map of character conversion tables.
 * Stores the lookup arrays between coding pages and UCS2.
 *
 */
public class CharConvTables implements Serializable
{
    /**
     * The map is static, so every CharConvTables instance shares the same tables. Keys are always
     * stored lower-cased.
     */
    private static Hashtable    charConvTableMap     = new Hashtable(10);     // map of charset name to 'Lookups' objects

/**
 * Retrieves conversion tables for an encoding.
 * Returns 'Lookups' containing lookup arrays for the char encoding. The caller
 *  should take care to avoid modifing contents of arrays or load this table again.
 *
 * @param encoding             the encoding to look up
 * @return                     will return an empty lookup, no entry exists for charset in question
*/
    public Lookups getCharConvTables(String encoding)
    {
        // A missing encoding yields a new Lookups whose two arrays are null, never a null
        // reference.
        if (false == containsCharConvTable(encoding))
            {
            return(new Lookups());
            };

        // The name is lower-cased here as in addCharConvTable, so lookups ignore case.
        return ((Lookups)charConvTableMap.get(encoding.toLowerCase()));
    };

/**
 * Adds a lookup for a given character set.
 *  The caller must not modify contents of arrays after adding this item.
 *
 * @param encoding             the encoding to look up
 * @param ucs2Lookup           ucs2 lookup array indexed by 256 possible codepage characters
 * @param cpLookup             codepage lookup array indexed by 65536 possible ucs2 values
*/
    public void addCharConvTable(String encoding, char[] ucs2Lookup, byte[] cpLookup)
    {
        Lookups lookupArrays = new Lookups(ucs2Lookup, cpLookup);
        // Adding an encoding again replaces its earlier entry. The arrays are stored by reference,
        // not copied.
        charConvTableMap.put(encoding.toLowerCase(), lookupArrays);
    };

/**
 * Returns true if conversion lookups exist for the character encoding
 *
 *@param  encoding          encoding for the table to search for
 *@return boolean indicating whether a table exists
 */
    public boolean containsCharConvTable(String encoding)
    {
        return charConvTableMap.containsKey(encoding.toLowerCase());
    };

/**
 * Inner class holding a the two conversion arrays for a character set.
*/
    protected class Lookups
    {
        public byte []  cpLookupArray  = null;
        public char []  ucs2LookupArray= null;

        public Lookups()
        {

        };

        public Lookups(char [] ucs2LookupArray, byte [] cpLookupArray)
        {
            this.ucs2LookupArray= ucs2LookupArray;
            this.cpLookupArray  = cpLookupArray;
        };

    };

};
