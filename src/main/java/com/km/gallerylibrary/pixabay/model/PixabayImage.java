package com.km.gallerylibrary.pixabay.model;

/**
 * The POJO model for pixabay image results
 *
 */

public class PixabayImage {

    /**
     * Holds the three URLs read from each search hit; any field missing from the JSON stays null.
     */
    private String previewUrl; //URL of the small image.
    private String webformatUrl; //URL of the medium image.
    private String pageUrl;

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getWebformatUrl() {
        return webformatUrl;
    }

    public void setWebformatUrl(String webformatUrl) {
        this.webformatUrl = webformatUrl;
    }


    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

}
