/*
 * Pairs an occurrence value with a collector value and the user and password strings, all stored
 * unchanged in public final fields.
 */
package org.renralor.model;

public class OccurenceCollectorItem {

    public final String occurence;
    public final String collector;
    public final String user;
    public final String password;

    public OccurenceCollectorItem(String occurence, String collector, String user, String password) {
        this.occurence = occurence;
        this.collector = collector;
        this.user = user;
        this.password = password;
    }

}
