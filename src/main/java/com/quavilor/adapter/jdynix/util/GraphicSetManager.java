/*
 * Declares an empty class that has no fields, methods or state.
 */
package com.quavilor.adapter.jdynix.util;

public class GraphicSetManager
{
}
