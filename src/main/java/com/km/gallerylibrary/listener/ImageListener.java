/*
 * Has the same single method as ImageCallback: it receives an image path and its licence.
 */
package com.km.gallerylibrary.listener;

import com.km.gallerylibrary.model.Licence;

public interface ImageListener
{
	void onImageResult(String path, Licence licence);
}
