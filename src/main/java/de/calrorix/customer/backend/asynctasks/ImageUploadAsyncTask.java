package de.calrorix.customer.backend.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.media.ExifInterface;

import de.calrorix.customer.backend.requests.FileUploadRequest;
import de.calrorix.customer.interfaces.FileUploadControllerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the goal of resizing an Image to the maximum size accepted by the server (two Mb)
 * and uploading it. If the image is under the maximum size, the image is not touched.
 * <p/>
 * We receive a Uri and upload the file found at the resulting path.
 */
public class ImageUploadAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * The application context: useful to save a file, to get the content resolver
     */
    private Context ctx;
    /**
     * The URL of the server
     */
    private String url;
    /**
     * The merchant UUID
     */
    private String merchantUUID;
    /**
     * The picture we are sending
     */
    private Uri picture;
    /**
     * After the upload is done, we call this callback.
     */
    private FileUploadControllerCallback callback;
    /**
     * The answer of the server to the upload request
     */
    private FileUploadRequest.ResponseFileUpload response;

    /**
     * The name of the file saved after resizing
     */
    private String uploadedImageFileName;

    /**
     * This the maximum size accepted by the server
     */
    private static int MAX_PICTURE_SIZE_IN_MB = 2;

    /**
     * Outcomes passed to callback.errorOnUpload. onPostExecute maps the server's "error_keys"
     * value onto the first three; any other failure becomes UNKNOWN_ERROR.
     */
    public enum errorStatus {
        NO_RESPONSE,
        NOT_PROPERLY_FORMATTED,
        FILE_TOO_BIG,
        UNKNOWN_ERROR,
    }


    /**
     * @param ctx      the application context
     * @param url      the server on which the files must be uploaded
     * @param merchant The merchant UUID
     * @param pic      the picture to upload
     * @param c        the callback controller -> here the method to call back after an upload
     */
    public ImageUploadAsyncTask(Context ctx, String url, String merchant, Uri pic, FileUploadControllerCallback c) {
        this.ctx = ctx;
        this.url = url;
        this.merchantUUID = merchant;
        this.picture = pic;
        this.callback = c;
    }

    /**
     * Only here do we modify the image. We keep modification of images inside the AsyncTask because they can be heavy
     * operations for big pictures.
     *
     * @param params Nothing, no params...
     * @return nothing here, the response is handled in onPostExecute
     */
    @Override
    protected Void doInBackground(Void... params) {

        // An IOException, also one from writing the resized file, leaves response null, which
        // onPostExecute reports as NO_RESPONSE.
        try {
            // Resizing finishes before the request is built, so the uploaded part is either the
            // original file or the newly written copy.
            File resized = new File(resizeBitmapToServerMax(picture));
            FileUploadRequest request = new FileUploadRequest(ctx, url, merchantUUID);
            request.addFilePart("attachment", resized);
            response = request.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * At the end of the process, we check the response of the server. Depending of the situation,
     * we call the ViewController with the appropriate information.
     * <p/>
     * If the response is ok and contains an image id, we call callback.uploadSuccessFull.
     * <br/>
     * Otherwise, if there is a response, the error keys give information about the error: "file_too_large" and
     * "wrong_file_type" are mapped to their errorStatus, anything else to UNKNOWN_ERROR.
     * <br/>
     * If the response is null, we call callback.errorOnUpload with NO_RESPONSE
     */
    @Override
    protected void onPostExecute(Void result) {
        if (response != null) {
            // An ok response whose body has no parsable "id" does not return early; it falls
            // through to the failure mapping below.
            if (response.isOk()) {
                try {
                    String imageID = processSuccessfullResponse(response.getResponse());
                    if (callback != null) {
                        // uploadedImageFileName is the resized copy's name or the photo's own.
                        callback.uploadSuccessFull(uploadedImageFileName, imageID);
                    }
                    //so we ignore the lines below the if
                    return;
                } catch (JSONException e) {
                    //treated as a failure below
                }
            }
            // Also reached for ok responses that failed to parse. An unparsable body gives a null
            // key and so UNKNOWN_ERROR.
            String errorKey = processFailureResponse(response.getResponse());
            if (callback != null) {
                if (errorKey != null && errorKey.equals("file_too_large")) {
                    callback.errorOnUpload(errorStatus.FILE_TOO_BIG);
                } else if (errorKey != null && errorKey.equals("wrong_file_type")) {
                    callback.errorOnUpload(errorStatus.NOT_PROPERLY_FORMATTED);
                } else {
                    callback.errorOnUpload(errorStatus.UNKNOWN_ERROR);
                }
            }

        } else {
            //if we have no response, we send a Error.
            if (callback != null) {
                callback.errorOnUpload(errorStatus.NO_RESPONSE);
            }
        }
    }

    /**
     * A simple encoding of a JSON to an Array of JSONObject to get the "id" of the image
     *
     * @param response The response from the server
     * @return the "id" of the response
     * @throws JSONException if the response cannot be parsed
     */
    private String processSuccessfullResponse(String response) throws JSONException {
        // Expects a JSON array whose first object holds "id". An empty array or a missing key
        // throws JSONException.
        JSONArray array = new JSONArray(response);
        JSONObject data = array.getJSONObject(0);
        return data.getString("id");
    }

    /**
     * A parsing of the response from the server
     *
     * @param response the response as a String
     * @return It returns the one key we are seeking, so null if not present
     */
    private String processFailureResponse(String response) {
        String errorKey = null;
        try {
            JSONArray array = new JSONArray(response);
            JSONObject data = array.getJSONObject(0);
            // A parse error, an empty array or a missing key leaves errorKey null.
            errorKey = data.getString("error_keys");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorKey;
    }

    /**
     * This method check if the raw picture is too big. Instead of decoding the whole bitmap,
     * which can be long, we compute the maximum estimated size of a bitmap from its bounds
     *
     * @param uri the Uri pointing to the file
     * @return true if the estimated size (getHeight*getWidth*8) is over the defined maximum for the server
     * @throws IOException
     */
    private boolean isThePhotoTooBig(Uri uri) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; no pixel memory is allocated for this pass.
        boundsOptions.inJustDecodeBounds = true;

        InputStream firstStream = ctx.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(firstStream, null, boundsOptions);

        int width = boundsOptions.outWidth, height = boundsOptions.outHeight;
        // Estimate of 8 bytes per pixel. For example, 2000 x 1500 gives 24,000,000, which counts
        // as 24 Mb.
        int maxSizeIfCompressionFails = width * height * 8;

        if (firstStream != null) {
            firstStream.close();
        }

        int nbOfMb = maxSizeIfCompressionFails / 1000000 ;
        // True once the estimate reaches the limit, not only when it exceeds it. 500 x 500 gives
        // 2,000,000, which is 2 and too big. 499 x 500 gives 1,996,000, which floors to 1 and is
        // kept as is.
        return !(nbOfMb < MAX_PICTURE_SIZE_IN_MB);

    }

    /**
     * Resize the bitmap so the scaled version is below the maximum accepted by the server.
     * We save the image modification to a directory created by ourselves in the Image Folder.
     * We do not return the bitmap because it would load the Heap RAM. Instead we return the absolute path.
     *
     * @param bitmapUri the Uri to the file
     * @return the absolute path to the file
     * @throws IOException
     */
    private String resizeBitmapToServerMax(Uri bitmapUri) throws IOException {

        String absolutePathToTheFileToReturn;

        // Photos under the limit are uploaded as they are, with no decode, scaling or EXIF
        // rotation.
        if (isThePhotoTooBig(bitmapUri)) {
            // Decoded at the largest power-of-two reduction that keeps MAX_PICTURE_SIZE_IN_MB million
            // pixels or more (about what scaleDown keeps), not at full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = ctx.getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while ((options.outWidth / (options.inSampleSize * 2)) * (options.outHeight / (options.inSampleSize * 2)) >= MAX_PICTURE_SIZE_IN_MB * 1000000) {
                options.inSampleSize *= 2;
            }
            InputStream bitmapStream = ctx.getContentResolver().openInputStream(bitmapUri);
            Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
            bitmapStream.close();
            // Scaling happens before rotation, so scaleDown sees the stored, unrotated width and
            // height.
            bitmap = scaleDown(bitmap);
            // The EXIF orientation is read through the content resolver, so a gallery Uri works
            // too; the support library's reader takes a stream on every Android version. The tag values 6, 8 and 3 are the standard 90, 270 and 180 degree clockwise turns.
            ExifInterface ei = new ExifInterface(ctx.getContentResolver().openInputStream(bitmapUri));

            if ("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                bitmap = rotate(bitmap, 90);
            } else if ("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                bitmap = rotate(bitmap, 270);
            } else if ("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                bitmap = rotate(bitmap, 180);
            }

            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Shore Pictures" + File.separator);
            // The return value is ignored. If the folder cannot be created, the FileOutputStream
            // below throws.
            root.mkdirs();

            // Names are unique only to the minute, so a second resize in the same minute writes to
            // the same file.
            String dateFormat = "dd-MM-yy_HH-mm";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            uploadedImageFileName = "img_" + sdf.format(new Date()) + ".jpg";
            File image = new File(root, uploadedImageFileName);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(image);
                // JPEG keeps a photo well under the limit, where lossless PNG would often exceed it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Wrapped as an IOException, so doInBackground reports it as an upload error.
                throw new IOException(e);
            }
            // Frees the pixel memory once written. bitmap must not be used after this.
            bitmap.recycle();

            absolutePathToTheFileToReturn = image.getAbsolutePath();

        } else if ("file".equals(bitmapUri.getScheme())) {
            absolutePathToTheFileToReturn = new File(bitmapUri.getPath()).getAbsolutePath();
            uploadedImageFileName = bitmapUri.getLastPathSegment();
        } else {
            // A gallery pick is a content Uri without a file path, so it is copied to the cache.
            uploadedImageFileName = bitmapUri.getLastPathSegment();
            File copy = new File(ctx.getCacheDir(), uploadedImageFileName);
            FileUtils.copyInputStreamToFile(ctx.getContentResolver().openInputStream(bitmapUri), copy);
            absolutePathToTheFileToReturn = copy.getAbsolutePath();
        }

        return absolutePathToTheFileToReturn;
    }


    /**
     * Scales down the image supposing we know the maximum wanted size
     *
     * @param realImage the Bitmap (not scaled)
     * @return the scaled Bitmap
     */
    public Bitmap scaleDown(Bitmap realImage) {

        int wid = realImage.getWidth();
        int hgt = realImage.getHeight();

        float ratio = (float) hgt / wid; //ratio = h/w

        double maxPixelAccepted = 2;
        double exp = 0.55;
        // The target width depends only on the aspect ratio and is capped at the original width.
        // For 4000 x 3000 (ratio 0.75), 2,000,000 / 6 = 333,333. That value raised to 0.55 is 1090,
        // times 2^0.55 (1.464) gives 1595, so the result is 1595 x 1196. An image narrower than
        // that, such as 500 x 500, keeps its size instead of being enlarged.
        wid = Math.min(wid, (int) ((int) Math.pow(MAX_PICTURE_SIZE_IN_MB * 1000000 / (8 * ratio), exp) * Math.pow(maxPixelAccepted, exp))); // w max = w*h=w*ratio*w -> w = sqrt(MAX_MB / (ratio*8))
        hgt = (int) (wid * ratio);

        return Bitmap.createScaledBitmap(realImage, wid, hgt, true);
    }

    /**
     * Rotation of a bitmap.
     *
     * @param bitmap The RAW bitmap
     * @param degree the degree the bitmap must be rotated
     * @return A rotated bitmap
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        // With a rotation matrix, createBitmap sizes the result to the rotated bounds, so 90 and
        // 270 swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
}
