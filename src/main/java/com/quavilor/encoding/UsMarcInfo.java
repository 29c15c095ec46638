package com.quavilor.encoding;

/**
 * Holds no data, and the private constructor prevents instances.
 */
final class UsMarcInfo
{
    //
    // Private Constructor Prevents Instantiation of this `Static' Class
    //

    private UsMarcInfo() {
	/* no need to do anything */
    }

    //
    // Static `Data' Items
    //

    private final static UsMarcInfo usMarcData = new UsMarcInfo();
}
