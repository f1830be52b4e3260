package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Settings for a file upload input: where the file is posted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUploadInput implements Serializable {
    private String upload_url;

    public String getUpload_url() {
        return upload_url;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }
}
