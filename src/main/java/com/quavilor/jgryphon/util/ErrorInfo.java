/*
 * Holds one error record: a class code from ErrorClass, a message, a numeric code, and text to put
 * before and after it, all as public fields. The constructors other than the copy constructor
 * store null strings as empty strings, so equals can call equalsIgnoreCase on every string field.
 */
package com.quavilor.jgryphon.util;

import java.io.Serializable;

public class ErrorInfo implements Serializable
{
    ////////////
    // Member Constants

    public interface ErrorClass
    {
        /**
         * GRError.getFormattedErrors sends EC_DBERROR messages to the database text and
         * EC_LOGICERROR messages to the user text, and drops the other classes.
         */
        static final int    EC_NONE = 0;
        static final int    EC_DBERROR = 1;
        static final int    EC_ENVERROR = 2;
        static final int    EC_LOGICERROR = 3;
        static final int    EC_INTERNALERROR = 4;
        static final int    EC_WARNING = 5;
    }


    ////////////
    // Member variables

    public int      m_nErrClass; // class of error
    public String   m_sErrStr;   // string description of error
    public int      m_nErrCode;  // integer code of error
    public String   m_sPrependStr;   // text to prepend
    public String   m_sAppendStr;   // text to append

    ////////////
    // Constructors

    public ErrorInfo(int nErrorClass, String sErrorString, int nErrCd, String prependString, String appendString)
    {
        m_nErrClass = nErrorClass;
        m_sErrStr = new String((sErrorString == null ? "" : sErrorString));
        m_nErrCode = nErrCd;
        // Null prepend and append texts are stored as empty strings too.
        m_sPrependStr = (prependString == null ? "" : prependString);
        m_sAppendStr = (appendString == null ? "" : appendString);
    }

    public ErrorInfo(int nErrorClass, String sErrorString, int nErrCd)
    {
        m_nErrClass = nErrorClass;
        m_sErrStr = new String((sErrorString == null ? "" : sErrorString));
        m_nErrCode = nErrCd;
        m_sPrependStr = new String();
        m_sAppendStr = new String();
    }

    public ErrorInfo()
    {
        m_nErrClass = ErrorClass.EC_NONE;
        m_sErrStr = new String();
        m_nErrCode = 0;
        m_sPrependStr = new String();
        m_sAppendStr = new String();
    }

    public ErrorInfo(ErrorInfo errInfo)
    {
        assign(errInfo);
    }

    ////////////
    // Member Functions

    public void assign(ErrorInfo errInfo)
    {
        // The copy is shallow; because Strings are immutable, the two objects can still be changed
        // apart through their fields.
        m_nErrClass = errInfo.m_nErrClass;
        m_sErrStr = errInfo.m_sErrStr;
        m_nErrCode =  errInfo.m_nErrCode;
        m_sPrependStr =  errInfo.m_sPrependStr;
        m_sAppendStr =  errInfo.m_sAppendStr;
    }

    public boolean equals(ErrorInfo r)
    {
        // The numbers must match exactly, and the three strings are compared without regard to
        // case. This overloads equals(Object) and does not override it.
        if (m_nErrClass != r.m_nErrClass)
            return false;
        if (!m_sErrStr.equalsIgnoreCase(r.m_sErrStr))
            return false;
        if (m_nErrCode != r.m_nErrCode)
            return false;
        if (!m_sPrependStr.equalsIgnoreCase(r.m_sPrependStr))
            return false;
        if (!m_sAppendStr.equalsIgnoreCase(r.m_sAppendStr))
            return false;
        return true;
    }
}
