/*
 * One saved cut in the cut list: the absolute path of its PNG file.
 */
package com.km.repeater.model;

public class ImageItem {

	private final String path;

	public ImageItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
