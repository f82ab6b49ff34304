/*
 * Plain holder pairing a filename with a product ID, kept by @Keep.
 */
package com.fenvalia.engine.billing;

import android.support.annotation.Keep;

@Keep
public class FilenameJSONReader {
    public String filename;
    public String productID;
}
