package com.km.gallerylibrary.topbackground.bean;

/**
 * One image entry of a top background; either field stays null when its key is absent from the
 * JSON.
 */
public class TopBackgroundImage{

    public String thumbnail;
    public String image;

}
