/*
 * Treats the inherited list as a last-in, first-out stack of ErrorInfo objects whose top is the
 * last index. push adds at the end, and peek and pop read the end. peek and pop copy the fields
 * into the caller's object instead of returning the stored one.
 */
package com.quavilor.jgryphon.util;

import java.io.Serializable;

public class ErrorStack extends ErrorStackArray implements Serializable
{
    ////////////
    // Member functions
    public void assign(ErrorStack errStack)
    {
        // check for assignment from same object
        if (this == errStack)
            return;

        // The self check has to come first, because clear would otherwise empty the source before
        // it is copied.
        clear();

        int size = errStack.size();
        for (int i = 0; i < size; i++) {
            // Only references are added, so both stacks share the same ErrorInfo objects.
            add(errStack.getAt(i));
        }
    }

    public boolean peek(ErrorInfo rError)
    {
        if (!isEmpty()) {
            rError.assign(getAt(size() - 1));
            return true;
        }
        return false;
    }

    public boolean pop(ErrorInfo rError)
    {
        if (!isEmpty()) {
            rError.assign(getAt(size() - 1));
            remove(size() - 1);
            return true;
        }
        return false;
    }

    public void push(ErrorInfo newErrInfo)
    {
        add(newErrInfo);
    }
}
