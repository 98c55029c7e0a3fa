/*
 * Pairs the top-level key/value strings of a JSON response with its HTTP status code;
 * RestModel.getRestItem builds one after each POST, so callers can check the code and read fields.
 */
package org.renralor.model;

import java.util.HashMap;

/*******************************************************************************
*
* RestItem.java
* -------------
* Item of Rest Service
*
********************************************************************************/

public class RestItem {
    
    /**
     * Holds the response keys with their string values, exactly as they were filled by
     * getRestItem.
     */
    private final HashMap<String,String> map;
    private final int httpcode;
    
    public RestItem(HashMap<String,String> map, int httpcode) {
            this.map=map;
            this.httpcode=httpcode;
    }
    
    public HashMap<String,String> getMap() {
        return this.map;
    }
    
    public int getHttpcode() {
        return httpcode;
    }
}
