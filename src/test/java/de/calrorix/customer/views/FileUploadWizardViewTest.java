/*
 * Builds, by hand, an input group with one file-upload input and renders it in a WizardListView
 * inside a FragmentActivity. It then drives FileUploadWizardView through its pick dialog, the
 * gallery or camera result, the upload and the preview. pick() taps the add area and answers the
 * started intent, and galleryUri() registers bytes behind a content Uri. uploaded() downloads what
 * the backend stored under the view's value, and dialogMessage() waits for the next dialog. Native
 * graphics mode makes Bitmap encode and decode real pixels, which the size checks rely on.
 */
package de.calrorix.customer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.FileUploadInput;
import de.calrorix.customer.backend.models.Input;
import de.calrorix.customer.backend.models.InputGroup;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.wizard.library.views.WizardListView;
import de.calrorix.wizard.library.views.WizardViewGroup;

/** J22: the wizard's upload input as Input makes it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUploadWizardViewTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Kept so that a test can recreate the activity and reach the new instance.
     */
    private ActivityController<FragmentActivity> controller;
    private Activity activity;
    private WizardViewGroup group;
    private FileUploadWizardView upload;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        // The saved token makes the uploads run as a logged-in customer.
        Backend.saveAuthenticationToken(activity, "token-c1");
        FileUploadInput file = new FileUploadInput();
        // The upload goes to the backend's /attachments, the same path uploaded() reads the stored
        // bytes from.
        file.setUpload_url(host.backend.baseUrl() + "/attachments");
        Input input = new Input();
        // This parameter becomes the only key in group.getValues() once a file has been uploaded.
        input.setParameter("customer_attachments");
        input.setLabel("Bild");
        input.setFile_upload(file);
        InputGroup attachments = new InputGroup();
        attachments.setId("attachments");
        attachments.setInputs(Collections.singletonList(input));
        Merchant merchant = new Merchant();
        merchant.setId("m1");
        merchant.setTime_zone("Europe/Berlin");

        WizardListView list = new WizardListView(activity);
        activity.setContentView(list);
        // The view group is built from the input's description, so the upload view is found by its
        // type, depth-first.
        group = attachments.createViewGroup(activity, list, null, false, merchant);
        list.addViewForStep(group, 0);
        upload = find(group, FileUploadWizardView.class);
    }

    @Test
    public void aPickedImageIsSentShownAndRemovedAndABigPhotoIsShrunk() throws Exception {
        byte[] small = png(60, 40);
        pick(1, galleryUri("haare.png", small));
        // The value becomes non-null once the upload has returned an id; the test polls for up to
        // 10 seconds.
        assertTrue(AppHost.runUntil(() -> upload.getValue() != null, 10000));
        assertEquals(View.VISIBLE, group.findViewById(R.id.removePreviewContainer).getVisibility());
        assertEquals("haare.png", ((TextView) group.findViewById(R.id.filenameTV)).getText().toString());
        // Width 60 shows that the preview holds the picture at its own size.
        assertEquals(60, ((BitmapDrawable) ((ImageView) group.findViewById(R.id.fileUploadImageView)).getDrawable()).getBitmap().getWidth());
        // The stored bytes equal the picked bytes, so a small picture is sent unchanged.
        assertTrue(Arrays.equals(small, uploaded(upload.getValue())));
        assertTrue(group.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(Collections.singletonMap("customer_attachments", upload.getValue()), group.getValues());

        // Removing clears the value and shows the add area again.
        group.findViewById(R.id.fileUploadRemovePhotoButton).performClick();
        assertNull(upload.getValue());
        assertEquals(View.VISIBLE, group.findViewById(R.id.addImageContainer).getVisibility());

        // a picture just over the size threshold is sent at its own size, not enlarged
        pick(1, galleryUri("quadrat.png", png(500, 500)));
        assertTrue(AppHost.runUntil(() -> upload.getValue() != null, 20000));
        byte[] square = uploaded(upload.getValue());
        // The 500-pixel width comes back unchanged.
        assertEquals(500, BitmapFactory.decodeByteArray(square, 0, square.length).getWidth());
        // Removed so that the next wait cannot be satisfied by this value, since it only checks
        // for a non-null value.
        group.findViewById(R.id.fileUploadRemovePhotoButton).performClick();

        // the camera writes where it is told; a photo this big is scaled down before it is sent
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // camera choice resolves to something.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Without a Uri, pick() returns the capture intent unanswered, so the photo can be written
        // to its EXTRA_OUTPUT first.
        Intent photo = pick(0, null);
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileUtils.writeByteArrayToFile(new File(output.getPath()), photo(2000, 1500));
        // The camera result carries no data intent, so the view reads the file it named itself.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        assertTrue(AppHost.runUntil(() -> upload.getValue() != null, 20000));
        byte[] sent = uploaded(upload.getValue());
        Bitmap shrunk = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Both sides must shrink, and the encoded size must stay below the limit checked next.
        assertTrue(shrunk.getWidth() < 2000 && shrunk.getHeight() < 1500);
        assertTrue(sent.length < 2000000); // the server's limit
        String name = ((TextView) group.findViewById(R.id.filenameTV)).getText().toString();
        // The generated file name starts with img_ and contains no colon.
        assertTrue(name.startsWith("img_") && !name.contains(":"));
    }

    @Test
    public void aFileThatIsNoImageOrTooLargeOrCannotBeResizedShowsItsDialog() throws Exception {
        pick(1, galleryUri("notizen.txt", "keine Bilddaten".getBytes("UTF-8")));
        // dialogMessage() waits for the newly shown dialog, dismisses it, and returns its text.
        assertEquals(activity.getString(R.string.dialog_wong_file_type_error_message), dialogMessage());

        // copyOf pads a valid 10 by 10 PNG with zeros to 6291456 bytes, so only the size is wrong.
        byte[] big = Arrays.copyOf(png(10, 10), 6 * 1024 * 1024); // small picture, large file
        pick(1, galleryUri("gross.png", big));
        assertEquals(activity.getString(R.string.dialog_file_too_large_error_message), dialogMessage());
        // A refused file leaves no value behind.
        assertNull(upload.getValue());

        // a file takes the place of the folder the picker made, so the shrunk copy cannot be written
        Intent gallery = pick(1, null);
        // Takes the first entry in the public Pictures directory and replaces it with an empty
        // file of the same name.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        FileUtils.deleteQuietly(folder);
        FileUtils.touch(folder);
        // At 600 by 500, this image goes through the path that writes a shrunk copy, unlike the
        // 500 by 500 one above.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryUri("gross2.png", png(600, 500))));
        assertEquals(activity.getString(R.string.dialog_upload_failure_error_message), dialogMessage());
    }

    @Test
    public void aPictureReturnedToTheRecreatedScreenDoesNotCrashIt() {
        // Item 1 picks the gallery, as in pick().
        group.findViewById(R.id.addImageContainer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The request code is kept so that the result can be delivered to the recreated activity.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        controller.recreate(); // e.g. turned while the gallery is open
        // The test passes if delivering the result to the new instance throws nothing.
        shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK,
                new Intent().setData(galleryUri("haare.png", png(60, 40))));
    }

    /**
     * Taps the add area and the dialog's choice (0 camera, 1 gallery); with a gallery Uri, the
     * gallery answers with it. Returns the intent that was started.
     */
    private Intent pick(int choice, Uri picked) {
        group.findViewById(R.id.addImageContainer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // getNextStartedActivityForResult takes the entry, so each pick sees only its own started
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (picked != null) {
            // Only the gallery can be answered this way, so passing a Uri together with the camera
            // choice fails here.
            assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        }
        return started;
    }

    private Uri galleryUri(String name, byte[] content) {
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // Each open gets a fresh stream over the same bytes, so the content can be read more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    private String dialogMessage() {
        // The current dialog is remembered, so the wait below ends only when a different one
        // appears.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestDialog() != before, 20000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Dismissed so it does not stay open over later steps; its message is still read from the
        // shadow.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private byte[] uploaded(String id) throws Exception {
        // Fetches the bytes stored under the id from GET /attachments/{id}.
        return IOUtils.toByteArray(new URL(host.backend.baseUrl() + "/attachments/" + id));
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with one opaque colour, so the PNG stays small.
        bitmap.eraseColor(0xFFF08A24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A camera-like photo: a gradient with grain, as JPEG. */
    private static byte[] photo(int width, int height) {
        // The fixed seed 1 makes every run produce the same bytes.
        Random grain = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Red ramps with the column from 0 to 190, plus noise from 0 to 63. For example,
            // column 1000 of 2000 gives 95 plus noise, and the maximum is 253, so it fits in one
            // byte.
            int red = i % width * 191 / width + grain.nextInt(64);
            // Green ramps the same way with the row, and blue is half of red. The noise keeps the
            // JPEG from compressing as small as a flat image would.
            pixels[i] = 0xFF000000 | red << 16 | (i / width * 191 / height + grain.nextInt(64)) << 8 | red / 2;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Searches depth-first in child order, returns the first view of the type, or null if there is
     * none.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
