/*
 * A RemoteImageView that wraps every bitmap it shows in a RoundedImage drawable. This covers the
 * drawable set in the layout, images loaded remotely, and resource images such as the placeholder.
 */
package com.bridenia.goedustar.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class RoundedImageView extends RemoteImageView {
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The drawable set in the layout must be a BitmapDrawable, or this cast fails when the
        // view is inflated.
        Bitmap bm = ((BitmapDrawable)getDrawable()).getBitmap();

        setImageDrawable(new RoundedImage(bm));
    }

    @Override
    protected void setNewImageFromBitmap(Bitmap newBitmap) {
        setImageDrawable(new RoundedImage(newBitmap));
    }

    @Override
    public void setImageResource(int resId) {
        // Decoding the resource to a bitmap sends it through the same wrapping path, so the
        // failure placeholder is handled like a loaded image.
        setNewImageFromBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }
}
