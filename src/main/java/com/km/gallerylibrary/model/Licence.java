/*
 * Serializable holder for an image's author, licence URL and photo count, sent between activities
 * as the "licence" intent extra.
 */
package com.km.gallerylibrary.model;

import java.io.Serializable;

public class Licence implements Serializable {
    private String author;

    private String licenseUrl;

    private int photoCount;

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
}
