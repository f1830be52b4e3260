/*
 * Shows one attachment image full size, with its filename as the action bar title while it loads.
 * onViewCreated colors the action bar, reads the Attachment from the arguments under
 * "extraAttachment", sets the title and shows the bar. onStart then has Picasso load the
 * attachment's URL into the image view behind an animated placeholder, and the callback hides the
 * bar once the image is in. The attachment is read only when the activity has an action bar, so
 * without one onStart loads nothing.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.Attachment;

import roboguice.inject.InjectView;

public class ImagePreviewFragment extends SpicedFragment {

    @InjectView(R.id.imageview_previewimage)
    private ImageView imageview;

    /**
     * Set in onViewCreated before onStart reads it; it stays null when the arguments carry no
     * attachment or there is no action bar.
     */
    private Attachment attachment;

    /**
     * Hides the action bar once the image has loaded, so the title only shows while the
     * placeholder runs. On error the bar stays visible. A load that ends after the preview was
     * left changes nothing.
     */
    private Callback picassoCallback = new Callback() {
        @Override
        public void onSuccess() {
            // The callback can fire after the fragment has been detached, when getActivity()
            // returns null.
            if (getActivity() == null)
                return;
            ActionBar actionbar = getActivity().getActionBar();
            if (actionbar != null) {
                actionbar.hide();
            }
        }

        @Override
        public void onError() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionbar = getActivity().getActionBar();
        if (actionbar != null) {
            //static actionbar colorsetting
            setColor(getResources().getColor(R.color.u_action_blue), getResources().getColor(R.color.u_action_blue));

            attachment = (Attachment) getArguments().getSerializable("extraAttachment");
            if (attachment != null) {
                actionbar.setTitle(attachment.getFilename());
            }

            // Shown here because a previous successful load may have hidden it.
            actionbar.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the image reloads after the fragment comes back and the bar is
        // hidden again once it loads.
        if (imageview != null) {
            if (attachment != null) {
                Picasso.with(getActivity())
                        .load(attachment.getUrl())
                        .placeholder(R.drawable.progress_animation)
                        .into(imageview, picassoCallback);
            }
        }
    }
}
