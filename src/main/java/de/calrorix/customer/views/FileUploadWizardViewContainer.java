/*
 * Lets the user pick a photo from the camera or the gallery, uploads it and then shows a preview.
 * A tap on the add area or the add button opens a dialog through a view-less IntermediateFragment,
 * whose activity result reaches uriUpdated. uriUpdated starts an ImageUploadAsyncTask with this
 * view as its callback. The task reports back through uploadSuccessFull or errorOnUpload, each of
 * which sets the three status flags, informs the FileUploadController and then redraws through
 * updateUI from those flags. Retry resends the last uri, and remove clears the flags and tells the
 * controller.
 */
package de.calrorix.customer.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.backend.asynctasks.ImageUploadAsyncTask;
import de.calrorix.customer.interfaces.FileUploadController;
import de.calrorix.customer.interfaces.FileUploadControllerCallback;
import de.calrorix.customer.interfaces.FileUploadWizardViewContainerCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class FileUploadWizardViewContainer extends RelativeLayout implements FileUploadWizardViewContainerCallback, FileUploadControllerCallback {

    /**
     * Request codes passed to the pick dialog and compared in
     * IntermediateFragment.onActivityResult, where any code other than the capture code is treated
     * as a gallery pick.
     */
    public static int REQUEST_IMAGE_CAPTURE = 1;
    public static int REQUEST_IMAGE_GALLERY = 2;
    /*
    GUI Elements
     */
    private RelativeLayout addContainer;
    private RelativeLayout previewContainer;
    private ImageButton addImageButton;
    private ImageButton retryImageButton;
    private ImageButton removeImageButton;
    private ImageView thumbnailImageView;
    private TextView filenameTV;
    private TextView titleTV;
    private TextView labelTV;
    private ProgressBar loadingindicator;
    /*
    Status variables
     */
    private boolean allowRetry = false;
    /**
     * These three flags are the only input to updateUI, and each handler sets all of them before
     * calling it. allowRetry becomes true only for a NO_RESPONSE error.
     */
    private boolean uploadingFile = false;
    private boolean uploadSuccessfull = false;
    /*
    Model
     */
    private Uri photoUri;
    /*
    Callbacks - Logic of Wizard stays in the View Group
     */
    private FileUploadController fileUploadController;
    private Context ctx;

    private String baseURL;
    private String merchantUUID;
    private String merchantTimeZone;
    private String labelString;

    public FileUploadWizardViewContainer(Context ctx, String baseURL, String merchantUUID, String merchantTimeZone, String labelString, FileUploadController fileUploadController) {
        super(ctx);
        this.ctx = ctx;
        this. baseURL = baseURL;
        this.merchantUUID = merchantUUID;
        this.merchantTimeZone = merchantTimeZone;
        this.labelString = labelString;
        this.fileUploadController = fileUploadController;
        init();

    }

    /**
     * The layout is inflated without a parent, so its root's layout attributes are dropped, and it
     * is then added as this view's only child.
     */
    private void init() {
        View v = inflate(getContext(), R.layout.view_file_upload_container, null);

        addContainer = (RelativeLayout) v.findViewById(R.id.addImageContainer);
        addContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        labelTV = (TextView) v.findViewById(R.id.labelTV);
        labelTV.setText(labelString);

        addImageButton = (ImageButton) v.findViewById(R.id.fileUploadAddPhotoButton);
        addImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog();
            }
        });
        retryImageButton = (ImageButton) v.findViewById(R.id.fileUploadRetryButton);
        retryImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the current photoUri through the same path as a fresh pick.
                sendFileUploadRequest();
                updateUI();
            }
        });
        loadingindicator = (ProgressBar) v.findViewById(R.id.loadingindicator);

        previewContainer = (RelativeLayout) v.findViewById(R.id.removePreviewContainer);

        thumbnailImageView = (ImageView) v.findViewById(R.id.fileUploadImageView);
        titleTV = (TextView) v.findViewById(R.id.titleTV);
        titleTV.setText(labelString);

        filenameTV = (TextView) v.findViewById(R.id.filenameTV);
        removeImageButton = (ImageButton) v.findViewById(R.id.fileUploadRemovePhotoButton);
        removeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonPressed();
            }
        });
        addView(v);
    }

    private void deleteButtonPressed(){
        uploadingFile = false;
        allowRetry = false;
        uploadSuccessfull = false;
        // Only the controller forgets the upload here; photoUri and the thumbnail remain until a
        // new pick replaces them.
        fileUploadController.deletedFile();
        updateUI();
    }

    private void showLoadingIndicator() {
        loadingindicator.setVisibility(VISIBLE);
    }

    private void hideLoadingIndicator() {
        loadingindicator.setVisibility(INVISIBLE);
    }

    private void showRetryButton() {
        retryImageButton.setVisibility(VISIBLE);
    }

    private void hideRetryButton() {
        retryImageButton.setVisibility(INVISIBLE);
    }


    private void showMenuDialog() {
        // Requires the context to be a FragmentActivity, otherwise this cast throws.
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        Bundle bundle = new Bundle();

        // Hide the keyboard if it is displayed
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);


        bundle.putString("merchantUUID", merchantUUID);
        bundle.putString("merchantTimeZone", merchantTimeZone);
        // set Fragmentclass Arguments
        IntermediateFragment auxiliary = new IntermediateFragment();
        auxiliary.setFileUploadComponentCallback(this);
        auxiliary.setArguments(bundle);
        Fragment previous = fm.findFragmentByTag("FRAGMENT_TAG");
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment of an earlier opening, picked from or cancelled, makes way for the new one.
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(auxiliary, "FRAGMENT_TAG").commit();
        // Runs the add now instead of on a later main-loop pass.
        fm.executePendingTransactions();
    }

    /**
     * Decodes the image twice: first only its bounds, then a subsampled bitmap. A fresh stream is
     * opened for the second pass because the first one has been read and closed. Returns null when
     * the bounds could not be read.
     */
    private Bitmap getThumbnail(Context context, Uri uri) throws IOException {
        Bitmap bitmap = null;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true; // optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        if (input != null) {
            input.close();
        }

        // BitmapFactory leaves -1 in these fields when the data could not be decoded.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }


        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        int THUMBNAIL_SIZE = 120 ;

        // Integer division of the longer side by 120. For example, 1000 px gives 8 and 500 px
        // gives 4, while a side of 120 px or less keeps a ratio of 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; // optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        if (input != null) {
            input.close();
        }
        return bitmap;
    }


    /**
     * Rounds the ratio down to a power of two, the unit the decoder's sample size works in. For
     * example, 8.0 gives 8, 6.0 gives 4 and 1.0 gives 1; a ratio below 1 floors to 0 and falls
     * back to 1.
     */
    private int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) {
            return 1;
        } else {
            return k;
        }
    }


    private void sendFileUploadRequest() {
        // The flags are set before the task starts, so the updateUI that follows shows the spinner
        // and hides retry.
        uploadingFile = true;
        allowRetry = false;
        uploadSuccessfull = false;
        // The wizard step is told first, so its OK button is disabled while the upload runs.
        fileUploadController.uploadingFile();
        new ImageUploadAsyncTask(ctx, baseURL, merchantUUID, photoUri, this).execute();
    }


    /**
     * On success only the preview is shown. Otherwise the add area is shown, with the spinner
     * while uploading and the retry button only when retry is allowed.
     */
    private void updateUI() {
        if (uploadSuccessfull) {
            addContainer.setVisibility(INVISIBLE);
            previewContainer.setVisibility(VISIBLE);

        } else {
            hideRetryButton();
            if (!uploadingFile) {
                Log.e("test: ", "normal cell");
                hideLoadingIndicator();
            } else {
                Log.e("test: ", "normal cell loading");
                showLoadingIndicator();
            }
            if (allowRetry) {
                Log.e("test: ", "normal cell retry");
                showRetryButton();
            } else {
                hideRetryButton();
            }
            previewContainer.setVisibility(INVISIBLE);
            addContainer.setVisibility(VISIBLE);
        }

    }


    @Override
    public void uploadSuccessFull(String fileName, String idOfFile) {
        uploadSuccessfull = true;
        allowRetry = false;
        uploadingFile = false;
        // The controller is told before the thumbnail is decoded, so a failed decode still leaves
        // the upload recorded, and the image view keeps what it showed before.
        fileUploadController.uploadSuccessfull(fileName, idOfFile);
        if (fileName != null) {
            filenameTV.setText(fileName);
        }
        //generatePreview
        try {
            // The preview comes from decoding the local file again, not from anything the server
            // returned.
            Bitmap thumbnail = getThumbnail(ctx, photoUri);
            thumbnailImageView.setImageBitmap(thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    @Override
    public void errorOnUpload(ImageUploadAsyncTask.errorStatus error) {

        uploadingFile = false;
        uploadSuccessfull = false;
        // sendFileUploadRequest already cleared allowRetry, so UNKNOWN_ERROR leaves it false as
        // well; only NO_RESPONSE offers retry.
        switch (error) {
            case UNKNOWN_ERROR:
                DialogFactory.buildUnknownErrorDialog(ctx).show();
                break;
            case FILE_TOO_BIG:
                DialogFactory.buildFileTooLargeErrorDialog(ctx).show();
                allowRetry = false;
                break;
            case NO_RESPONSE:
                DialogFactory.buildUploadFailureDialog(ctx).show();
                allowRetry = true;
                break;
            case NOT_PROPERLY_FORMATTED:
                DialogFactory.buildWrongFileTypeErrorDialog(ctx).show();
                allowRetry = false;
                break;
        }
        // The wizard's OK button is enabled again whatever the error.
        fileUploadController.uploadFailed();
        updateUI();
    }

    @Override
    public void uriUpdated(Uri uri) {
        // Kept so that retry can resend the same image and the thumbnail can be decoded after
        // success.
        photoUri = uri;
        sendFileUploadRequest();
        updateUI();
    }


    /**
     * A helper fragment that shows the gallery-or-camera dialog and receives the activity result,
     * which it passes to the container through the callback. Its view is an empty LinearLayout,
     * since the fragment is added by tag without a container.
     */
    public static class IntermediateFragment extends Fragment {

        private Uri uri;
        private FileUploadWizardViewContainerCallback fileUploadWizardViewContainerCallback;
        private String merchantUUID;
        private String merchantTimeZone;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // merchantUUID is only set in onViewCreated, so this throws only when a result arrives
            // before that has run.
            if (merchantUUID == null) throw new RuntimeException("You didn't a proper merchant id to send the data to");
            // only successful results are handled; a fragment restored after its activity was
            // recreated has lost its callback, and the wizard it served is built anew
            if (resultCode == Activity.RESULT_OK && fileUploadWizardViewContainerCallback != null) {
                if (requestCode == REQUEST_IMAGE_CAPTURE) {
                    // the camera wrote the photo to the prepared uri
                } else {
                    // A gallery pick returns its content uri in the intent data, which replaces
                    // the prepared camera uri.
                    uri = data.getData();
                }
                // The container stores this uri and starts uploading it.
                fileUploadWizardViewContainerCallback.uriUpdated(uri);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            return layout;
        }


        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {

            Bundle bundle = getArguments();
            // These values come from the bundle built in showMenuDialog.
            merchantUUID = bundle.getString("merchantUUID", "");
            merchantTimeZone = bundle.getString("merchantTimeZone", "");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone(merchantTimeZone));
            // The file name is the current epoch time in milliseconds plus .jpg, so each opening
            // gets its own file; the time zone set on the calendar does not change that count.
            String filename = String.valueOf(calendar.getTimeInMillis()) + ".jpg";
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES +
                            File.separator + "Shore Pictures");
            if (!path.exists()) {
                // mkdir creates only the last directory level.
                path.mkdir();
            }
            File photo = new File(path, filename);
            // A file uri under the public Pictures directory for the camera to write to; it stays
            // in uri so the capture result can use it.
            uri = Uri.fromFile(photo);
            // The dialog is given this fragment, the prepared uri and both request codes, which
            // onActivityResult compares against.
            Dialog dialog = DialogFactory.buildGalleryOrPhotoDialog(this, uri, REQUEST_IMAGE_CAPTURE, REQUEST_IMAGE_GALLERY);
            dialog.show();
        }

        public void setFileUploadComponentCallback(FileUploadWizardViewContainerCallback callback) {
            this.fileUploadWizardViewContainerCallback = callback;
        }
    }
}
