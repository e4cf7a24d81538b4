/*
 * Downloads one image on its own thread: run opens the URL given to the constructor, decodes the
 * stream into a Bitmap and hands it to the receiver, or calls onFailure when the URL, download or
 * decoding fails. Callbacks run on this download thread.
 */
package com.bridenia.goedustar.Communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader extends Thread {
    public interface DownloadedImageReceiver {
        void onImageDownloaded(Bitmap downloadedImage);
        void onFailure();
    }

    private String imageURL = "";
    private DownloadedImageReceiver receiver;

    public ImageDownloader(String imageURL, DownloadedImageReceiver receiver){
        this.imageURL = imageURL;

        this.receiver = receiver;
    }

    public void run(){

        try {
            URL url = new URL(imageURL);
            // getContent yields an InputStream for image responses; any other content type fails
            // the cast and is reported as a failure.
            InputStream in = (InputStream)url.getContent();
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            if( bitmap != null ){
                this.receiver.onImageDownloaded(bitmap);
            }
            else{
                Log.e("IMGDL", "Failed to decode image from "+imageURL);
                this.receiver.onFailure();
            }

        }catch ( Exception e) {
            Log.e("IMGDL", "Failed to download image from "+imageURL);
            e.printStackTrace();

            this.receiver.onFailure();
        }

    }
}
