/*
 * One wizard step read from JSON: a labelled group of Input fields plus its submit URL, method and
 * parameters. createViewGroup creates a single WizardViewGroup.Builder and lets each Input add its
 * widget to it in list order. It then applies a force-submit setting for the last step, an icon
 * chosen from the group id, and the label, and builds the group. While building, an Input may set
 * hasUnknownInput on this group, so the flag is only meaningful after createViewGroup has run.
 */
package de.calrorix.customer.backend.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.calrorix.customer.interfaces.ProgressCallbacks;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.wizard.library.views.WizardListView;
import de.calrorix.wizard.library.views.WizardViewGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InputGroup implements Serializable {

    /**
     * Static and shared by all groups, filled once in the static block. Keys are compared with the
     * group id to choose an icon.
     */
    @JsonIgnore
    static final private Map<String, Fontawesome.IconValue> iconMap;

    static {
        iconMap = new HashMap<>();
        iconMap.put("who", Fontawesome.IconValue.fa_pencil_square_o);
        iconMap.put("service_id", Fontawesome.IconValue.fa_briefcase);
        iconMap.put("resource_id", Fontawesome.IconValue.fa_male);
        iconMap.put("datetime", Fontawesome.IconValue.fa_calendar);
        iconMap.put("required_capacity", Fontawesome.IconValue.fa_group);
        iconMap.put("voucher_groupon", Fontawesome.IconValue.fa_ticket);
    }

    /**
     * Fallback icon for any id that is not a key of iconMap, including a null id.
     */
    @JsonIgnore
    private Fontawesome.IconValue defaultIcon = Fontawesome.IconValue.fa_edit;
    private String id;
    /**
     * Set to true by Input.addWizardView when an input has none of the known sub-inputs. Nothing
     * here resets it to false, so a later rebuild keeps an earlier true.
     */
    private boolean hasUnknownInput;
    private String label;
    private List<Input> inputs;

    private String submit_url;
    private String submit_method;
    private DynamicPojo<String> submit_parameters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getHasUnknownInput() {
        return hasUnknownInput;
    }

    public void setHasUnknownInput(boolean hasUnknownInput) {
        this.hasUnknownInput = hasUnknownInput;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Input> getInputs() {
        return inputs;
    }

    public void setInputs(List<Input> inputs) {
        this.inputs = inputs;
    }

    public String getSubmit_url() {
        return submit_url;
    }

    public void setSubmit_url(String submit_url) {
        this.submit_url = submit_url;
    }

    public String getSubmit_method() {
        return submit_method;
    }

    public void setSubmit_method(String submit_method) {
        this.submit_method = submit_method;
    }

    public DynamicPojo<String> getSubmit_parameters() {
        return submit_parameters;
    }

    public void setSubmit_parameters(DynamicPojo<String> submit_parameters) {
        this.submit_parameters = submit_parameters;
    }

    @JsonIgnore
    public WizardViewGroup createViewGroup(Context ctx, final WizardListView listView, final ProgressCallbacks callbacks, boolean isLast, Merchant merchant) {
        WizardViewGroup.Builder builder = new WizardViewGroup.Builder(ctx, listView);
        for (Input i : inputs) {
            i.addWizardView(this, builder, callbacks, merchant.getId(), merchant.getTime_zone());
        }
        // Only the last group calls forceSubmit(false). Other groups leave the builder's own
        // setting.
        if (isLast) {
            builder.forceSubmit(false);
        }
        Fontawesome.IconValue groupIcon = defaultIcon;
        // For example, id "datetime" yields fa_calendar, while an id such as "notes", or null,
        // keeps fa_edit.
        if (iconMap.containsKey(id)) {
            groupIcon = iconMap.get(id);
        }
        builder.setIcon(groupIcon);
        builder.setLabel(label);
        return builder.build();
    }

}
