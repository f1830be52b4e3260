/*
 * A wizard step that holds one uploaded file. It builds a FileUploadWizardViewContainer as its
 * view and receives the container's upload events through FileUploadController. The step's value
 * is the id returned by the upload and its display value is the file name. The group's OK button
 * is disabled while an upload runs and is enabled again when the upload succeeds, fails or the
 * file is removed.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.support.annotation.NonNull;

import de.calrorix.customer.interfaces.FileUploadController;
import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.interfaces.WizardView;
import de.calrorix.wizard.library.views.BaseWizardView;
import de.calrorix.wizard.library.views.WizardViewGroup;

public class FileUploadWizardView extends BaseWizardView<FileUploadWizardViewContainer> implements FileUploadController {


    private String uploadedFileName = null;

    public FileUploadWizardView(Context ctx, WizardViewGroup group, String merchantId, String merchantTimeZone, String appointment_attachment_url, String label) {
        super(ctx, group);
        // The container takes the URL first and the merchant id second, the reverse of this
        // constructor's order.
        setView(new FileUploadWizardViewContainer(ctx, appointment_attachment_url, merchantId, merchantTimeZone, label, this));
    }


    private
    @NonNull
    String getUploadedFileName() {
        return uploadedFileName == null ? "" : uploadedFileName;
    }

    private void setUploadedFileName(String uploadedFileName) {
        this.uploadedFileName = uploadedFileName;
    }

    @Override
    public String getDisplayValue(String key) {
        // The key is ignored and the value decides: once deletedFile clears the value, the kept
        // file name is no longer shown.
        return getValue() == null ? "" : getUploadedFileName();
    }

    @Override
    public WizardView postAddView() {
        return this;
    }

    @Override
    public WizardView preDestroy() {
        return this;
    }

    @Override
    public WizardView setPlaceholder(String placeholder) {
        return null; // not used in this view
    }

    @Override
    public WizardView focus() {
        getGroup().scrollTo(this);
        Helpers.hideKeyboard();
        return this;
    }

    @Override
    public boolean isValid() {
        // Always valid, so the step can be passed without any file.
        return true;
    }

    @Override
    public void uploadSuccessfull(String uploadedFilename, String uploadedPhotoId) {
        setUploadedFileName(uploadedFilename);
        setValue(uploadedPhotoId);

        // The OK button is only made visible here; failure and deletion just enable it again.
        getGroup().showOkButton();
        getGroup().enableOkButton();
        getGroup().scrollTo(this);
    }

    @Override
    public void uploadFailed() {
        getGroup().enableOkButton();

    }

    @Override
    public void uploadingFile() {
        getGroup().disableOkButton();
    }

    @Override
    public void deletedFile() {
        setValue(null);
        getGroup().enableOkButton();
    }
}
