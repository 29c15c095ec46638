/*
 * Uses a raw ArrayList whose getAt casts each element on read, so an element that is not an
 * ErrorInfo throws ClassCastException there.
 */
package com.quavilor.jgryphon.util;

import java.io.Serializable;
import java.util.ArrayList;

public class ErrorStackArray extends ArrayList implements Serializable
{
    public ErrorInfo getAt(int index)
    {
        return (ErrorInfo) get(index);
    }
}
