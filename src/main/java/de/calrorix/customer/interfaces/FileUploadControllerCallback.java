/*
 * Reports an upload's outcome: file name and photo id on success, or an ImageUploadAsyncTask error
 * status.
 */
package de.calrorix.customer.interfaces;

import de.calrorix.customer.backend.asynctasks.ImageUploadAsyncTask;

public interface FileUploadControllerCallback {

    void uploadSuccessFull(String fileName, String photoId);
    void errorOnUpload(ImageUploadAsyncTask.errorStatus errorStatus);

}
