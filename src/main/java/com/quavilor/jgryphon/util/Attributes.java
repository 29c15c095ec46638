/*
 * Holds a list of name=value pairs in one string separated by ';', such as "a=1;b=2", and rescans
 * that string on every call instead of parsing it once. findAttribute splits the string around the
 * first pair whose name matches without regard to case. getStrValue, setValue and hasAttribute all
 * build on that split. The typed getters and setters convert through the text form, and booleans
 * are written as "1" or "0".
 */
package com.quavilor.jgryphon.util;

import com.quavilor.util.StringArray;
import com.quavilor.util.StringEx;

import java.io.Serializable;

public class Attributes implements Serializable
{
    ////////////
    // Member variables
    protected String m_sAttributes;

    ////////////
    // Constructors

    public Attributes()
    {
        // Starting with an empty string lets the length checks and compareTo calls run without a
        // null test.
        m_sAttributes = new String();
    }

    public Attributes(String input)
    {
        m_sAttributes = input;
    }

    public Attributes(Attributes rAttributes)
    {
        // Only the reference is copied; Strings are immutable and setValue replaces the field, so
        // later writes on either object do not affect the other.
        assign(rAttributes);
    }

    ////////////
    // Member functions

    public boolean getBoolValue(String attribute)
    {
        boolean value = false;
        String valueStr = new String();

        valueStr = getStrValue(attribute);
        // A missing or empty value gives false, and so does "0". Any other text, including "N" or
        // "FALSE", gives true, because only "0" is checked for false.
        if (valueStr.length() > 0) {
            if (valueStr.equalsIgnoreCase("Y") ||
                valueStr.equalsIgnoreCase("YES") ||
                valueStr.equalsIgnoreCase("T") ||
                valueStr.equalsIgnoreCase("TRUE")) {
                value = true;
            } else {
                if (valueStr.equalsIgnoreCase("0"))
                    value = false;
                else
                    value = true;
            }
        }
        return value;
    }

    public int getIntValue(String attribute)
    {
        int value = 0;
        String valueStr = new String();

        valueStr = getStrValue(attribute);
        if (valueStr.length() > 0) {
            // The zero strings up to four digits return 0 without parsing. Other text goes to
            // Integer, so non-numeric text throws NumberFormatException.
            if (!valueStr.equalsIgnoreCase("0") &&
                !valueStr.equalsIgnoreCase("00") &&
                !valueStr.equalsIgnoreCase("000") &&
                !valueStr.equalsIgnoreCase("0000")) {
                Integer valueInt = new Integer(valueStr);
                value = valueInt.intValue();
            }
        }
        return value;
    }

    /**
     * The index is zero-based over the ';'-separated pairs. The name and value are put into the
     * given buffers, which are left empty when there is no such pair.
     */
    public void getPair(int attributeIndex, StringBuffer attribute, StringBuffer value)
    {
        attribute.setLength(0);
        value.setLength(0);
        if (m_sAttributes.length()==0)
            return;

        String pair = new String();
        String attributes = new String(m_sAttributes);
        int pos = 0;
        int count = 0;

        // Each pass splits off one pair; for "a=1;b=2" with index 1, the first pass takes "a=1"
        // and raises count to 1, and the second pass takes "b=2" and breaks.
        do {
            pos = attributes.indexOf(';');
            if (pos == -1) {
                pair = attributes;
                attributes = "";
            } else {
                pair = StringEx.left(attributes, pos);
                attributes = StringEx.mid(attributes, pos+1);
            }
            if (count >= attributeIndex)
                break;
            count++;
        } while (attributes.length() > 0);

        if (count == attributeIndex) {

            // Split into attribute and value
            pos = pair.indexOf('=');
            // A pair without '=' leaves both buffers empty; otherwise the split is at the first
            // '=', so "k=x=y" gives the name k and the value "x=y".
            if (pos == -1)
                return;

            attribute.append(StringEx.left(pair, pos));
            value.append(StringEx.mid(pair, pos+1));
        }
        return;
    }

    public int getPairCount()
    {
        if (m_sAttributes.length()==0)
            return 0;

        // The count is one more than the number of ';' characters, so "a=1;b=2" gives 2 and "a=1;"
        // also gives 2 because of the empty last piece.
        int count = 1;
        int pos;
        String attributes = m_sAttributes;
        while (true) {
            pos = attributes.indexOf(';');
            if (pos == -1)
                break;
            count++;
            attributes = StringEx.mid(attributes, pos+1);
        }
        return count;
    }

    public String getStrValue(String attribute)
    {
        String value = "";
        StringArray aParts = null;
        aParts = findAttribute(attribute);
        if (aParts != null) {
            String firstPart = aParts.getAt(0);
            String lastPart = aParts.getAt(1);
            int pos;

            // firstPart ends with the matched pair, so the text after its last '=' is the value;
            // looking up b in "a=1;b=2;c=3" gives firstPart "a=1;b=2" and the value "2".
            pos = StringEx.reverseFind(firstPart, (char)'=');
            if (pos == -1)
                return value;

            value = StringEx.mid(firstPart, pos+1);
        }

        return value;
    }

    public boolean setValue(String attribute, int value)
    {
        String valueStr = String.valueOf(value);
        return setValue(attribute, valueStr);
    }

    public boolean setValue(String attribute, boolean value)
    {
        String valueStr;
        if (value)
            valueStr = "1";
        else
            valueStr = "0";

        return setValue(attribute, valueStr);
    }

    public boolean setValue(String attribute, String value)
    {
        int pos;
        StringArray aParts = null;
        aParts = findAttribute(attribute);
        if (aParts != null) {
            String firstPart = aParts.getAt(0);
            String lastPart = aParts.getAt(1);

            pos = StringEx.reverseFind(firstPart, (char)'=');
            if (pos == -1)
                return false;

            // The new value replaces the old one and the rest is joined back on. Setting b to 9 in
            // "a=1;b=2;c=3" gives "a=1;b=9;c=3".
            firstPart = StringEx.left(firstPart, pos+1);
            firstPart = firstPart.concat(value);
            if (lastPart.compareTo("") != 0) {
                firstPart = firstPart.concat(";");
                firstPart = firstPart.concat(lastPart);
            }
            m_sAttributes = firstPart;
        } else {
            // A name that is not found is appended, with a ';' only when the string is not empty,
            // so "" becomes "x=5".
            if (m_sAttributes.compareTo("") != 0)
                m_sAttributes += ";";
            m_sAttributes += attribute + '=' + value;
        }

        return true;
    }

    public void assign(Attributes rAttributes)
    {
        m_sAttributes = rAttributes.m_sAttributes;
    }

    public boolean equals(Attributes rAttributes)
    {
        // The whole string is compared without regard to case. This overloads equals(Object)
        // rather than overriding it.
        return m_sAttributes.equalsIgnoreCase(rAttributes.m_sAttributes);
    }

    public boolean hasAttribute(String attribute)
    {
        StringArray aParts = null;
        aParts = findAttribute(attribute);
        if (aParts != null)
            return true;
        return false;
    }

    public String toString()
    {
        return m_sAttributes;
    }

    /**
     * Walks the pairs from left to right and adds each one to firstPart until a pair matches. It
     * returns the text up to and including the match, then the rest, or null when there is no
     * match. Looking up "B" in "a=1;b=2;c=3" gives ["a=1;b=2", "c=3"].
     */
    private StringArray findAttribute(String attribute) 
    {
        String firstPart = "";
        String lastPart = "";
        boolean found = false;
        StringArray aParts = null;
        if (m_sAttributes.compareTo("") != 0) {

            lastPart = m_sAttributes;

            String attr = new String(attribute);
            attr += "=";
            int pos = 0;
            int lenAttr = attr.length();

            do {
                // The '=' added to the name stops name "a" from matching a pair that starts "ab=".
                if (attr.compareToIgnoreCase(StringEx.left(lastPart, lenAttr)) == 0)
                    found = true;

                if (firstPart.compareTo("") != 0)
                    firstPart += ";";

                pos = lastPart.indexOf(';');
                if (pos == -1) {
                    firstPart += lastPart;
                    lastPart = "";
                } else {
                    firstPart += StringEx.left(lastPart, pos);
                    lastPart = StringEx.mid(lastPart, pos+1);
                }
            }
            while (!found && lastPart.compareTo("") != 0);
        } else {
            lastPart = "";
        }

        if (found) {
            aParts = new StringArray();
            aParts.add(firstPart);
            aParts.add(lastPart);
        }
        
        return aParts;
    }
}
