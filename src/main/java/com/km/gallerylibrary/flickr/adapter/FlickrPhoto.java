/*
 * Holds one search result: thumbnail and large image URLs and a title given at construction, plus
 * the photo id and owner set afterwards, which the search fragment joins into the photo's page
 * URL.
 */
package com.km.gallerylibrary.flickr.adapter;

/**
 * This model class represents a photo fetched from flickr API
 */
public class FlickrPhoto {

	private String thumbnailUrl;
	private String largeUrl;
	private String title;
	private String photoId;
	private String owner;

	public FlickrPhoto(String title, String thumbnailUrl, String largeUrl) {
		this.thumbnailUrl = thumbnailUrl;
		this.title = title;
		this.largeUrl = largeUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getLargeUrl() {
		return largeUrl;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
