package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;

/**
 * Result of PSEstimateImageTask: gray levels for the lighten filter and whether the image looks
 * like a document or a photo.
 */
public class PSImageEstimationInfoBean {
    public float whitePoint;
    public float blackPoint;
    public PSGlobal.PSImageType imageType;
}
