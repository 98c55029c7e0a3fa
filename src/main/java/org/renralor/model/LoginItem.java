/*
 * Holds the server's answer to a login as a bare bean: a status flag and a message, each with one
 * setter and one getter. Nothing is checked, so they stay false and null until set.
 */
package org.renralor.model;

/*******************************************************************************
*
* LoginItem.java
* --------------
* Answer of the server to a login
*
********************************************************************************/
public class LoginItem {
    
    /**
     * Read back through getStatus, which follows a getter name rather than isStatus.
     */
    private boolean status;
    private String message;
    
    public void setStatus(boolean status) {
        this.status = status;
    }
    
    public boolean getStatus() {
        return this.status;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getMessage() {
        return this.message;
    }
}
