package com.km.gallerylibrary.gallery.galleryutils;

/**
 * Plain holder for one gallery entry; bucketId is a public field and has no setter, so callers assign
 * it directly.
 */
public class GalleryImage {

	public String bucketId;
	private String title;
	private String imagePath;
	private boolean selected;

	public String getBucketId() {
		return bucketId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public String getImagePath() {
		return imagePath;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
