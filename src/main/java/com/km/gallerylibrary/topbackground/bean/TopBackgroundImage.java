/*
 * Thumbnail and full-image strings of one background, read from JSON.
 */
package com.km.gallerylibrary.topbackground.bean;

import java.io.Serializable;

public class TopBackgroundImage implements Serializable {

    public String thumbnail;
    public String image;

}
