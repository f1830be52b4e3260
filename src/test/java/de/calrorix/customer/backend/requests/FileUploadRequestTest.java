/*
 * Uploads files written into the app's cache directory through FileUploadRequest to the backend
 * that the AppHost rule runs, then reads the JSON array in the response. Each test builds a file
 * with file(), sends it with upload(), and checks the first array element for either an id or an
 * error key.
 */
package de.calrorix.customer.backend.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.calrorix.customer.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FileUploadRequestTest {
    /**
     * Leading bytes written into every test file; file() fills the rest of the file with zeros up
     * to the requested size.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void anImageIsStoredAndGetsAnId() throws Exception {
        // 2000 bytes in all: the PNG bytes followed by 1992 zeros, small enough to be accepted.
        FileUploadRequest.ResponseFileUpload response = upload(file("photo.png", PNG, 2000));

        assertTrue(response.isOk());
        // read as ImageUploadAsyncTask reads it
        assertTrue(new JSONArray(response.getResponse()).getJSONObject(0).getString("id").length() > 0);
    }

    @Test
    public void aTooLargeFileOrOneThatIsNoImageIsRefusedWithItsErrorKey() throws Exception {
        // 6 * 1024 * 1024 = 6291456 bytes; it starts with the PNG bytes and is still refused, so
        // size alone decides this case.
        FileUploadRequest.ResponseFileUpload tooLarge = upload(file("big.png", PNG, 6 * 1024 * 1024));
        // The .png name alone does not get this file accepted, because its content starts with
        // text instead.
        FileUploadRequest.ResponseFileUpload text = upload(file("notes.png", "just text".getBytes("UTF-8"), 100));

        assertFalse(tooLarge.isOk());
        assertEquals("file_too_large", new JSONArray(tooLarge.getResponse()).getJSONObject(0).getString("error_keys"));
        assertFalse(text.isOk());
        assertEquals("wrong_file_type", new JSONArray(text.getResponse()).getJSONObject(0).getString("error_keys"));
    }

    private FileUploadRequest.ResponseFileUpload upload(File file) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        FileUploadRequest request = new FileUploadRequest(app, host.backend.baseUrl() + "/attachments", "m1");
        request.addFilePart("attachment", file);
        // finish() runs after the single part has been added and yields the response that the
        // tests inspect.
        return request.finish();
    }

    /** A file of the given size that starts with head. */
    private static File file(String name, byte[] head, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new array is zero-filled, and size must be at least head.length or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] content = new byte[size];
        System.arraycopy(head, 0, content, 0, head.length);
        // The stream is closed by try-with-resources, so all bytes are written before the upload
        // reads the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
