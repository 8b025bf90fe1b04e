/*
 * Serializable value holder for one entry of the vehicle version history: parseVersionList fills
 * its four strings through the setters and VehicleVersionAdapter reads them through the getters to
 * fill one list row.
 */
package com.ralbevex.version;

import java.io.Serializable;

public class VehicleVersionItem implements Serializable {

    private String date;
    private String vehicle;
    private String verName;
    /**
     * Holds text that has already passed through ByteCodec.decodeString.
     */
    private String update;
    private int unusedCount = 0;

    public String getDate() {
        return date;
    }

    public void setDate (String date) {
        this.date = date;
    }

    public String getVehicle () {
        return vehicle;
    }

    public void setVehicle (String vehicle) {
        this.vehicle = vehicle;
    }

    public String getVerName () {
        return verName;
    }

    public void setVerName (String verName) {
        this.verName = verName;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }
}
