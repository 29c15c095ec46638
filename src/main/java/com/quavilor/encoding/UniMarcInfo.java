package com.quavilor.encoding;

/**
 * Holds no data, and the private constructor prevents instances.
 */
final class UniMarcInfo
{
    //
    // Private Constructor Prevents Instantiation of this `Static' Class
    //

    private UniMarcInfo() {
	/* no need to do anything */
    }

    //
    // Static `Data' Items
    //

    private final static UniMarcInfo uniMarcData = new UniMarcInfo();
}
