/*
 * Wraps a single resolution string, set through the constructor or the setter.
 */
package com.elvotia.app.model;

public class ResolutionModel {

    String resolution;

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public ResolutionModel(String resolution) {
        this.resolution = resolution;
    }
}
