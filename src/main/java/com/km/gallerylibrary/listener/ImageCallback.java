/*
 * Receives the file path of a chosen image together with its licence details.
 */
package com.km.gallerylibrary.listener;

import com.km.gallerylibrary.model.Licence;

public interface ImageCallback
{
	void onImageResult(String path, Licence licence);
}
