/*
 * Receives notice of a file's deletion, upload start, success, and failure.
 */
package de.calrorix.customer.interfaces;

public interface FileUploadController {

    void deletedFile();

    void uploadingFile();

    void uploadSuccessfull(String fileName, String photoId);

    void uploadFailed();

}
