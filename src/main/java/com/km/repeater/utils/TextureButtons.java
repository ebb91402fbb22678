/*
 * Fills a holder with square image buttons, one for each texture resource in array order, and
 * reports a click as that resource id through the listener.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.km.repeater.R;
import com.km.repeater.listeners.ScreenListener;

public class TextureButtons {
	public static void addTextureButtons(final Context context, final LinearLayout holder, final ScreenListener listener, int[] textureResIds) {
		int size = (int) context.getResources().getDimension(R.dimen.texture_view_size);
		for (int i = 0; i < textureResIds.length; i++) {
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(size, size);
			final ImageView button = new ImageView(context);
			// Adds a 10% margin on every side; a size of 80 px gives 8 px.
			int margin = (int) (size * 0.1);
			layoutParam.setMargins(margin, margin, margin, margin);
			layoutParam.gravity = Gravity.CENTER;
			button.setLayoutParams(layoutParam);
			button.setImageResource(textureResIds[i]);
			// The resource id doubles as the view id, so the click handler can report it.
			button.setId(textureResIds[i]);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEffectSelected(button.getId());
					
				}
			});
			holder.addView(button);
		}
	}
}
