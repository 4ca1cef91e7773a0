/*
 * Six string values, each with its own getter and setter and nothing between them: no setter
 * checks, trims or converts its argument, and no field depends on another.
 */
package com.elvotia.app.api;

/**
 * The trip details a partner app hands over when it starts this app; the upload sends them along
 * with the PDF.
 */
public class PSDataObject {
    /**
     * Every field starts as null and stays null until its setter runs, so a reader must expect
     * null for any value not handed over.
     */
    private String app_name;
    private String authorization;
    private String company;
    private String driver_name;
    private String path;
    private String trip_id;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTrip_id() {
        return trip_id;
    }

    /**
     * The setters return nothing, so values are set one call at a time.
     */
    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }
}
