/*
 * An attachment's label, file name and URL, parsed from JSON by Jackson and carried between
 * screens as a Parcelable that writes and reads the three strings in one fixed order.
 */
package de.calrorix.customer.backend.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A file attached to an appointment. Serializable as part of Appointment, and Parcelable because
 * it is put into the image preview intent as one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment implements Serializable, Parcelable {
    private String attachment_label;
    private String filename;
    private String url;

    /**
     * Android needs this public static CREATOR to rebuild Attachments and Attachment arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Jackson needs this public no-argument constructor, because the only other constructor is the
     * private Parcel one.
     */
    public Attachment() {
    }

    /**
     * Reads in the same order writeToParcel writes: label, filename, url; reordering either side
     * swaps the values.
     */
    private Attachment(Parcel in) {
        attachment_label = in.readString();
        filename = in.readString();
        url = in.readString();
    }

    public String getAttachment_label() {
        return attachment_label;
    }

    public void setAttachment_label(String attachment_label) {
        this.attachment_label = attachment_label;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Zero: the parcel holds only strings, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attachment_label);
        dest.writeString(filename);
        dest.writeString(url);
    }
}
