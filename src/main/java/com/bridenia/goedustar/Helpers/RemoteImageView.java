/*
 * An image view that loads its picture through ImageCache by a type and an ID. It records the
 * latest request in two fields. Each asynchronous callback then checks on the UI thread that it
 * still matches before changing the image, so an older load finishing late cannot replace a newer
 * one. Subclasses change how a loaded bitmap is applied by overriding setNewImageFromBitmap.
 */
package com.bridenia.goedustar.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.bridenia.goedustar.Communication.ImageCache;
import com.bridenia.goedustar.R;

public class RemoteImageView extends AppCompatImageView {
    /**
     * Together with imageID, this holds the most recent request. Callbacks compare against these
     * fields to decide whether they are still current.
     */
    private int imageType = 0;
    private String imageID = "";
    private Context currContext;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currContext = context;
    }

    public void setImage(int newType, String newID) {
        imageType = newType;
        imageID = newID;

        // If calls overlap, only the callback for the latest type and ID sets the image.
        ImageCache.getImage(currContext, newType, newID, new ImageCache.ImageReceiver() {
            @Override
            public void onImageLoaded(final Bitmap bitmap) {
                // The Activity is looked up when the callback runs, and the view's context must
                // still resolve to one.
                Activity currActivity = Helpers.getActivityFromContext(currContext);
                currActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the UI thread, where setImage also writes the fields,
                        // so both sides see the same latest request.
                        if (newType == imageType && newID.equals(imageID)) setNewImageFromBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onFailure() {
                Activity currActivity = Helpers.getActivityFromContext(currContext);
                currActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the current request falls back to the placeholder; the error is
                        // logged either way.
                        if (newType == imageType && newID.equals(imageID)) setImageResource(R.mipmap.person_placeholder);
                    }
                });
                Log.e("RMIV", "Remote image view failed to set image.");
            }
        });
    }

    /**
     * The hook through which both the loaded bitmap and, in subclasses, the placeholder reach the
     * view.
     */
    protected void setNewImageFromBitmap(Bitmap newBitmap) {
        this.setImageBitmap(newBitmap);
    }
}
