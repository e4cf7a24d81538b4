package com.bridenia.goedustar.Communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
    public interface ImageReceiver {
        void onImageLoaded(Bitmap downloadedImage);
        void onFailure();
    }
    /**
     * Looks up the image stored as "<type>_<hash of id>.jpg" in the app cache, or downloads it
     * using id as the URL; the hash keeps the URL's slashes out of the file name. For a cache hit
     * the receiver runs on the calling thread; for a download it runs on the downloader thread.
     */
    public static void getImage(final Context ctx, int type, final String id, final ImageReceiver receiver){
        File cacheDir = ctx.getCacheDir();
        if( !cacheDir.exists() ){
            Log.d("IMGC", "Cache directory not available");
            receiver.onFailure();
            return;
        }

        // Check for an existing image first.
        File cachableFile = new File(cacheDir, type+"_"+id.hashCode() + ".jpg");
        // A cached file that fails to decode is reported as a failure. It is neither deleted nor
        // downloaded again, so later calls fail the same way until it is removed.
        if( cachableFile.exists() ){
            Bitmap image = BitmapFactory.decodeFile(cachableFile.getPath());
            if( image != null ){
                receiver.onImageLoaded(image);
            } else {
                Log.d("IMGC", "Failed to decode an image from the cache "+type+"_"+id);
                receiver.onFailure();
            }

            return;
        }

        // The image does not exist, create a downloader, then a cacher
        // Create a downloader object to process downloads and notification. When a successful
        // download occurs, this receiver will be notified of the download and proceed to write the
        // newly downloaded/decoded Bitmap to the cache.
        new ImageDownloader(id, new ImageDownloader.DownloadedImageReceiver() {
            @Override
            public void onImageDownloaded(Bitmap downloadedImage) {
                // The caller gets the bitmap before the cache write, so a failed save only costs a
                // later download.
                receiver.onImageLoaded(downloadedImage);

                // Save the downloaded image to the cache for future use
                File cacheDir = ctx.getCacheDir();
                File cachableFile = new File( cacheDir, type+"_"+id.hashCode() + ".jpg");

                FileOutputStream outStream = null;

                try{
                    outStream = new FileOutputStream(cachableFile);
                    // The image is re-encoded as JPEG at quality 90. Write errors are only logged
                    // and may leave a partial file.
                    downloadedImage.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                } catch( Exception ex ) {
                    ex.printStackTrace();
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            @Override
            public void onFailure() {
                receiver.onFailure();
            }
        }).start();
    }

    public static void removeImage(Context context, int type, String id){
        File cacheDir = context.getCacheDir();
        if( cacheDir.exists() ) {
            File cachableFile = new File(cacheDir, type + "_" + id.hashCode() + ".jpg");
            if ( cachableFile.exists() ) {
                if( cachableFile.delete() )
                    Log.d("DEL", "Cache Image deleted");
            }
        }
    }

    public static void removeAllImages(Context context){
        File cacheDir = context.getCacheDir();
        File[] cacheList = cacheDir.listFiles();
        for(File file:cacheList) {
            String name = file.getName();
            // This is a substring match, so any cache file whose name contains both "_" and ".jpg"
            // is deleted.
            if (name.contains("_")&& name.contains(".jpg")) {
                if(file.delete())
                    Log.d("DEL", "Removed " + file.getName());
            }
            Log.d("Files", "FileName:" + file.getName());
        }
    }
}
