/*
 * Holds one locality record as public final strings, together with the user and password values
 * and the array of occurrence items that belong to it; the constructor only stores its arguments
 * and checks nothing.
 */
package org.renralor.model;

public class LocalityOccurencesItem {

    public final String locality;
    public final String coordsource;
    public final String longitude;
    public final String latitude;
    public final String coordaccuracy;
    public final String phytochorion;    
    public final String namedplace;    
    public final String area;    
    public final String altitude;    
    public final String netmaparea;
    public final String note;
    public final String importid;
    public final String user;
    public final String password;
    public final OccurenceItem[] occurencesitem;


    /**
     * Arguments come in a different order from the field declarations: latitude precedes longitude
     * and altitude is fourth, so positional callers must follow this signature, not the field
     * list.
     */
    public LocalityOccurencesItem(String locality, String latitude, String longitude, String altitude, String coordsource,
                                  String coordaccuracy, String phytochorion, String namedplace, String area,
                                  String netmaparea, String note, String importid, String user, String password, 
                                  OccurenceItem[] occurencesitem) {

        this.locality = locality;
        this.coordsource =  coordsource;
        this.coordaccuracy = coordaccuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.phytochorion = phytochorion;        
        this.namedplace = namedplace;
        this.area = area;
        this.altitude = altitude;
        this.netmaparea = netmaparea;
        this.note = note;
        this.importid = importid;
        this.user = user;
        this.password = password;
        // The array reference is stored as given, so later changes to the caller's array show
        // through this field.
        this.occurencesitem = occurencesitem;

    }



}
