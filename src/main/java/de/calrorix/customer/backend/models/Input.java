/*
 * Describes one form field of a booking wizard as read from JSON, and turns it into a widget.
 * Unknown JSON keys are ignored. addWizardView checks the sub-input fields in a fixed order:
 * datetime_select, service_select, select, text, file_upload. The first non-null one decides which
 * widget goes onto the shared WizardViewGroup.Builder that InputGroup passes in. If none is set,
 * nothing is added and the owning group is flagged instead. parameter, placeholder, label and
 * value are handed unchanged to whichever builder call is made.
 */
package de.calrorix.customer.backend.models;

import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.calrorix.customer.interfaces.ProgressCallbacks;
import de.calrorix.customer.views.DateTimeWizardView;
import de.calrorix.customer.views.FileUploadWizardView;
import de.calrorix.wizard.library.views.WizardViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Input implements Serializable {
    /**
     * value is passed to the builder together with parameter in every branch. Only the text branch
     * also passes required.
     */
    private String parameter, value, label, placeholder;
    private boolean required;
    /**
     * Only one of these five sub-input fields is meant to be non-null. If several are set,
     * addWizardView uses the first in its check order and ignores the rest.
     */
    private TextInput text;
    private SelectInput select;
    private ServiceSelectInput service_select;
    private DateTimeSelectInput datetime_select;
    private FileUploadInput file_upload;
    private String section_id;
    private String submitURL;
    private DynamicPojo<String> submit_parameters;

    public DateTimeSelectInput getDatetime_select() {
        return datetime_select;
    }

    public void setDatetime_select(DateTimeSelectInput datetime_select) {
        this.datetime_select = datetime_select;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public TextInput getText() {
        return text;
    }

    public void setText(TextInput text) {
        this.text = text;
    }

    public SelectInput getSelect() {
        return select;
    }

    public void setSelect(SelectInput select) {
        this.select = select;
    }

    public String getSection_id() {
        return section_id;
    }

    public void setSection_id(String section_id) {
        this.section_id = section_id;
    }

    public ServiceSelectInput getService_select() {
        return service_select;
    }

    public void setService_select(ServiceSelectInput service_select) {
        this.service_select = service_select;
    }

    public String getSubmitURL() {
        return submitURL;
    }

    public void setSubmitURL(String submitURL) {
        this.submitURL = submitURL;
    }

    public DynamicPojo<String> getSubmit_parameters() {
        return submit_parameters;
    }

    public void setSubmit_parameters(DynamicPojo<String> submit_parameters) {
        this.submit_parameters = submit_parameters;
    }

    public FileUploadInput getFile_upload() {
        return file_upload;
    }

    public void setFile_upload(FileUploadInput file_upload) {
        this.file_upload = file_upload;
    }

    /**
     * group must have a non-null inputs list, because the list branches read its size. merchantId
     * and timeZone are used only by the file upload branch, and timeZone also by the date-time
     * branch.
     */
    @JsonIgnore(true)
    public void addWizardView(InputGroup group, WizardViewGroup.Builder builder, ProgressCallbacks callbacks, String merchantId, String timeZone) {
        // The date-time picker takes priority over every other input kind when present.
        if (datetime_select != null) {
            DateTimeWizardView dateTimeWizardView = new DateTimeWizardView(builder.getContext(), builder.getGroup(), datetime_select, timeZone, callbacks);
            builder.addView(dateTimeWizardView, parameter, placeholder, label, value);
        } else if (service_select != null) {
            // A multiple service picker gets (id, name) pairs in service order, plus the
            // compatibility map and the maximum count. That maximum is 0 when the JSON omits it.
            if (service_select.isMultiple()) {
                List<Pair<String,String>> values = new ArrayList<>();
                for (Service s:service_select.getServices()) {
                    values.add(new Pair<String, String>(s.getId(), s.getName()));
                }
                HashMap<String, List<String>> service_compatibilities = service_select.getService_compatibility();
                int maxPossibleSelections = service_select.getMax_services_selected();
                // The fourth argument is true only when this input is alone in its group. For
                // example, a group holding just this service list passes true, while a group with
                // a service list and a text field passes false.
                builder.addListMulti(parameter, placeholder, label, group.getInputs().size() == 1, value, values, maxPossibleSelections, service_compatibilities, "list");
            } else {
                // The single-choice service list builds the same (id, name) pairs but passes no
                // maximum or compatibility map.
                List<Pair<String,String>> values = new ArrayList<>();
                for (Service s:service_select.getServices()) {
                    values.add(new Pair<String, String>(s.getId(), s.getName()));
                }
                builder.addListSingle(parameter, placeholder, label, group.getInputs().size() == 1, value, values, "list");
            }
        } else if (select != null) {
            List<Pair<String,String>> values = new ArrayList<>();
            String freetextValue = null;
            String freetextHint = null;
            String freetextType = null;
            // Each option becomes a (value, label) pair. The loop keeps overwriting the free-text
            // triple, so only the last option that carries a TextInput is used. For example, with
            // options A (text set) and B (text set), B's value, label and value type win. If no
            // option has text, all three stay null.
            for (SelectInput.SelectValue v : select.getList()) {
                values.add(new Pair<String, String>(v.getValue(), v.getLabel()));
                if (v.getText() != null) {
                    freetextValue = v.getValue();
                    freetextHint = v.getLabel();
                    freetextType = v.getText().getValue_type();
                }
            }
            builder.addListSingle(getParameter(), placeholder, label, group.getInputs().size() == 1, getValue(), values, "list", freetextValue, freetextHint, freetextType);
        } else if (text != null) {
            // required reaches the builder only for plain text fields.
            builder.addEditText(getParameter(), getValue(), getPlaceholder(), label, text.getValue_type(), required);
        } else if (file_upload != null) {
            // The upload view receives the merchant id, time zone, upload URL and label.
            // parameter, placeholder, label and value are then registered through addView as in
            // the date-time case.
            builder.addView(new FileUploadWizardView(builder.getContext(), builder.getGroup(), merchantId, timeZone, file_upload.getUpload_url(), label), parameter, placeholder, label, value);
        } else {
            // No widget is added for an unrecognised input. The owning group records this through
            // hasUnknownInput.
            group.setHasUnknownInput(true);
        }
    }
}
