package com.km.gallerylibrary.gallery.galleryutils;

/**
 * Plain holder for one gallery entry; path is a public field and has no setter, so callers assign
 * it directly.
 */
public class GalleryImage {

	public String path;
	private String title;
	private String pageUrl;
	private boolean selected;

	public String getPath() {
		return path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	
	public String getPageUrl() {
		return pageUrl;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
