/*
 * Holds descriptive data for one vehicle as a mutable, serializable bean: callers fill fields
 * through setters, read some back through getters, and call reset() to return every field to its
 * declared default so one instance can be reused for another vehicle.
 */
package com.ralbevex.diag.vehicles;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so default Java serialization covers the whole state.
 */
public class VehicleInfo implements Serializable
{
    private int status      = 0;
    private String model    = null;
    private String serial   = null;
    private String vin = null;
    private String engineCode = null;
    private String label = null;
    private String make = null;
    private int year = 0;
    private String region = null;
    private int mileage = 0;
    private String plate = null;
    private String color = null;
    private boolean active = false;

    /**
     * Must mirror the field initializers above; a field added without a matching line here would
     * carry the previous vehicle's value across a reset.
     */
    public void reset() {
        status = 0;
        model = null;
        serial = null;
        vin = null;
        engineCode = null;
        label = null;
        make = null;
        year = 0;
        region = null;
        mileage = 0;
        plate = null;
        color = null;
        active = false;
    }

    /**
     * Setters store values unchecked, so a negative year or mileage is kept as given.
     */
    public void setYear(int year) {
        this.year = year;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getMake() {
        return make;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getEngineCode() {
        return engineCode;
    }

    public void setEngineCode(String engineCode) {
        this.engineCode = engineCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getMileage() {
        return mileage;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getPlate() {
        return plate;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
