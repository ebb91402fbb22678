/*
 * Plain holder for one search result: thumbnail and regular image URLs plus the photographer's
 * name and profile link. Any of these stays null when the JSON lacked it.
 */
package com.km.gallerylibrary.unsplash.model;

public class UnsplashPhoto {

    private String thumbUrl;
    private String regularUrl;
    private String userName;
    private String userLink;

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getRegularUrl() {
        return regularUrl;
    }

    public void setRegularUrl(String regularUrl) {
        this.regularUrl = regularUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) { this.userName = userName; }

    public String getUserLink() {
        return userLink;
    }

    public void setUserLink(String userLink) { this.userLink = userLink; }
}
