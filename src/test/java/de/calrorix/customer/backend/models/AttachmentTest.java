/*
 * Puts an attachment into an intent as a Parcelable and sends the intent through a Parcel, as
 * delivery to another component would. It then reads the extra back as a Serializable and checks
 * that its label, file name and URL survive.
 */
package de.calrorix.customer.backend.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachmentTest {

    @Test
    public void attachmentPutAsParcelableIsReadBackAsSerializable() {
        Attachment attachment = new Attachment();
        attachment.setAttachment_label("Photo");
        attachment.setFilename("knee.png");
        attachment.setUrl("https://example.org/files/knee.png");
        Intent intent = new Intent();
        // The cast picks the Parcelable overload of putExtra, so the object is written in its
        // parcel form.
        intent.putExtra("extraAttachment", (Parcelable) attachment);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The received extras need Attachment's class loader to rebuild the object when they are
        // first read.
        delivered.setExtrasClassLoader(Attachment.class.getClassLoader());

        Attachment read = (Attachment) delivered.getExtras().getSerializable("extraAttachment");
        assertEquals("Photo", read.getAttachment_label());
        assertEquals("knee.png", read.getFilename());
        assertEquals("https://example.org/files/knee.png", read.getUrl());
    }
}
