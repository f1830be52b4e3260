/*
 * A single callback that hands an updated Uri to its implementor.
 */
package de.calrorix.customer.interfaces;

import android.net.Uri;

public interface FileUploadWizardViewContainerCallback {

    public void uriUpdated(Uri uri);

}
