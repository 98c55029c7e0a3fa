/*
 * Holds one row of named-place mapping results for the JavaFX UI, keeping every value in an
 * observable property so that anything bound to a property sees changes made through the setters.
 * Each value has a plain getter and setter that read and write its property, plus a getter that
 * hands out the property itself for binding; latitude and longitude also accept text.
 */
package org.renralor.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *
 * Modelová třída pro data výsledků mapování jedinečných jmen lokalit
 */


public class NamedPlaceItem {

    private StringProperty mapname;
    private StringProperty origname;    
    private StringProperty key;
    private DoubleProperty latitude;
    private DoubleProperty longitude;
    private DoubleProperty distance;
    private IntegerProperty id;
    
    
    /**
     * Each Double and Integer argument is unboxed when its property is built, so null for id,
     * latitude, longitude or distance throws NullPointerException; null strings are kept as null.
     */
    public NamedPlaceItem(Integer id, String mapname, String origname, String key, Double latitude, Double longitude, Double distance) {
        this.mapname = new SimpleStringProperty(mapname);
        this.origname = new SimpleStringProperty(origname);
        this.key = new SimpleStringProperty(key);
        this.latitude = new SimpleDoubleProperty(latitude);
        this.longitude = new SimpleDoubleProperty(longitude);
        this.distance = new SimpleDoubleProperty(distance);
        this.id = new SimpleIntegerProperty(id);
    }

    public Integer getId() {
        return id.get();
    }

    public void setId(Integer value) {
        id.set(value);
    }

    /**
     * Returns the property object itself rather than its value, so a binding made on it follows
     * every later setId call.
     */
    public IntegerProperty getIdProperty() {
        return id;
    }
    
    public String getOrigname() {
        return origname.get();
    }

    public void setOrigname(String value) {
        origname.set(value);
    }

    public StringProperty getOrignameProperty() {
        return origname;
    }

    public String getMapname() {
        return mapname.get();
    }

    public void setMapname(String value) {
        mapname.set(value);
    }

    public StringProperty getMapnameProperty() {
        return mapname;
    }
    
        public String getKey() {
        return key.get();
    }

    public void setKey(String value) {
        key.set(value);
    }

    public StringProperty getKeyProperty() {
        return key;
    }
    
    public Double getLatitude() {
        return latitude.get();
    }

    public void setLatitude(Double value) {
        latitude.set(value);
    }
    
    /**
     * Parses text with Double.parseDouble, so "50.08" becomes 50.08, while non-numeric text throws
     * NumberFormatException and null throws NullPointerException, leaving the old value in place.
     */
    public void setLatitude(String value) {
        latitude.set(Double.parseDouble(value));
    }

    public DoubleProperty getLatitudeProperty() {
        return latitude;
    }
    
    public Double getLongitude() {
        return longitude.get();
    }

    public void setLongitude(Double value) {
        longitude.set(value);
    }
    
    /**
     * Same parsing rules as the text form of setLatitude.
     */
    public void setLongitude(String value) {
        longitude.set(Double.parseDouble(value));
    }

    public DoubleProperty getLongitudeProperty() {
        return longitude;
    }
    
    public Double getDistance() {
        return distance.get();
    }

    public void setDistance(Double value) {
        distance.set(value);
    }

    public DoubleProperty getDistanceProperty() {
        return distance;
    }
    
}
