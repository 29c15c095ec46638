package com.quavilor.jgryphon.util;

import java.io.Serializable;

/**
 * Wraps an ErrorStack; the newest error is on top.
 */
public class GRError implements Serializable
{
    ////////////
    // Member Variables

    protected ErrorStack m_errorStack;

    ////////////
    // Constructors

    public GRError()
    {
        m_errorStack = new ErrorStack();
    }

    public GRError(ErrorInfo errInfo)
    {
        m_errorStack = new ErrorStack();
        addError(errInfo);
    }

    public GRError(GRError r)
    {
        m_errorStack = new ErrorStack();
        // The copy holds the same ErrorInfo objects as r.
        m_errorStack.assign(r.m_errorStack);
    }

    ////////////
    // Member functions

    /**
     * @return number of errors on the stack.
     */
    public int getErrorCount()
    {
        return m_errorStack.size();
    }

    /**
     * Pops errors off the stack, appending database and logic error texts
     * to the given buffers.
     * @param usrErrs user error text.
     * @param dbErrs database error text.
     */
    public void getFormattedErrors(StringBuffer usrErrs, StringBuffer dbErrs)
    {
        if (!m_errorStack.isEmpty()) {
            ErrorInfo errorInfo = new ErrorInfo();
            errorInfo = new ErrorInfo();
            while (!m_errorStack.isEmpty()) {
                m_errorStack.pop(errorInfo);
                switch (errorInfo.m_nErrClass) {
                // Only the DB and logic classes produce text. Errors of the other classes are
                // popped with nothing added.
                case ErrorInfo.ErrorClass.EC_NONE:
                    break;
                case ErrorInfo.ErrorClass.EC_DBERROR:
                    // Errors are popped from the top, so the text is appended newest first.
                    dbErrs.append(errorInfo.m_sErrStr + "\n");
                    break;
                case ErrorInfo.ErrorClass.EC_ENVERROR:
                    break;
                case ErrorInfo.ErrorClass.EC_LOGICERROR:
                    usrErrs.append(errorInfo.m_sErrStr + "\n");
                    break;
                case ErrorInfo.ErrorClass.EC_INTERNALERROR:
                    break;
                case ErrorInfo.ErrorClass.EC_WARNING:
                    break;
                }
            }
        }
    }

    /**
     * @param rError is the ErrorInfo object to be filled with the last error information.
     * @param clearAll is used to clear the remaining errors on the stack.
     * @return true if an error was on the stack.
     */
    public boolean getLastError(ErrorInfo rError, boolean clearAll)
    {
        // The pop happens before the clear, so rError gets the newest error even when clearAll is
        // set. On an empty stack it returns false and rError is left unchanged.
        boolean bRetCode = m_errorStack.pop(rError);
        if (clearAll)
            m_errorStack.clear();

        return bRetCode;
    }

    /**
     * @param err is a ErrorInfo object containing the error information.
     * @return true.
     */
    public boolean addError(ErrorInfo err)
    {
        // Stores the reference, not a copy, of err.
        m_errorStack.push(err);
        return true;
    }

    public void assign(GRError err)
    {
        m_errorStack.assign(err.m_errorStack);
    }

    public void clearAll()
    {
        m_errorStack.clear();
    }

    /**
     * @param rError is the ErrorInfo object to be filled with the last error information.
     * @return true if an error is on the stack.
     */
    public boolean peekLastError(ErrorInfo rError)
    {
        return m_errorStack.peek(rError);
    }
}
