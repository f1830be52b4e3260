/*
 * Shows a dashboard list made of a tall header image, three fixed rows and then the open feedback
 * requests fetched from the backend. On creation it preloads a merchant search for SearchFragment
 * if that fragment reports nothing loaded. On each resume it asks for open feedbacks, keeps those
 * offering a "give" action and hands them to the adapter. A feedback row can be swiped away, which
 * sends an ignore request, or opened as a dialog whose result removes the row and sends a give or
 * ignore request. Every change to the list also refreshes the drawer badge at index 0 on the
 * hosting activity.
 */
package de.calrorix.customer.activities.fragments;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.adapters.DashboardAdapter;
import de.calrorix.customer.backend.DialogResultListener;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.MerchantsSearchDecorator;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.backend.requests.FeedbacksRequest;
import de.calrorix.customer.backend.requests.GiveFeedbackRequest;
import de.calrorix.customer.backend.requests.IgnoreFeedbackRequest;
import de.calrorix.customer.backend.requests.MerchantSearchRequest;
import de.calrorix.customer.interfaces.DrawerBadger;
import de.calrorix.customer.views.ListViewTouchListenerWithSwipeDismiss;

import java.util.Iterator;

import roboguice.inject.InjectView;

public class DashboardFragment extends LocationFragment {

    @InjectView(R.id.listview)
    private ListView listView;

    /**
     * Last rect.top applied to the header background, so parallaxImage moves the image only when
     * the visible top has really changed.
     */
    private int lastTopValueAssigned = 0;

    private DashboardAdapter adapter;

    /**
     * Set by inflateHeader and read by the scroll listener, so the header has to exist before the
     * list can scroll.
     */
    ImageView backgroundImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // preload search results
        preloadSearch();
        // The preload is started before the view exists, because it needs only the activity and
        // the last location.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is added before setAdapter, which older platform versions require for
        // addHeaderView.
        inflateHeader();

        // set adapter
        adapter = new DashboardAdapter(getActivity(), new DashboardSpecificButtonsListener());
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.WHITE);

        listView.setOnScrollListener(new DashboardOnScrollListener());
        listView.setOnItemClickListener(dashboardOnItemClickedListener);

        // The touch listener reports list positions, which count the header, and the callback
        // turns them into feedback indices.
        ListViewTouchListenerWithSwipeDismiss touchListener =
                new ListViewTouchListenerWithSwipeDismiss(
                        listView,
                        new DashboardAdapterDeletionCallback());

        listView.setOnTouchListener(touchListener);

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null)
                actionBar.setTitle("");
        }
    }

    @Override
    public void onResume() {

        // gather new data
        checkForOpenFeedbacks();

        // The badge reflects the current adapter count right away. The request started above sets
        // it again when its result arrives.
        updateFeedbacksBadge();
        super.onResume();
    }

    @Override
    public void updateColor() {
        // Uses the dashboard section colours and clears the title, the same as onViewCreated does.
        fadeToColor(getResources().getColor(R.color.section_dashboard), getResources().getColor(R.color.section_dashboard_accent));
        setAlpha(1);
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null)
                actionBar.setTitle("");
        }
    }

    private void inflateHeader() {

        // The list keeps 141 dp and a 25 dp strip, and the header gets the rest of the screen. For
        // example, on a display 1920 px tall at density 3, 141 dp is 423 px and 25 dp rounds up to
        // 75 px, so the header is 1920 − 423 − 75 = 1422 px.
        int minHeightofListView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 141, getActivity().getResources().getDisplayMetrics());
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        float density = getActivity().getResources().getDisplayMetrics().density;
        int heightOfActionBar = (int) Math.ceil(25 * density);

        // inflate Header
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Passing listView as the parent without attaching it gives the header layout params, so
        // getLayoutParams below returns an object that can be changed.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.custom_header, listView, false);

        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = height - minHeightofListView - heightOfActionBar;
        header.requestLayout();

        // Added as not selectable, so the header does not take item clicks.
        listView.addHeaderView(header, null, false);

        backgroundImage = (ImageView) header.findViewById(R.id.customHeaderBackground);
    }

    private class DashboardAdapterDeletionCallback implements ListViewTouchListenerWithSwipeDismiss.DismissCallbacks {

        /**
         * Number of fixed rows ahead of the first feedback. updateFeedbacksBadge subtracts the
         * same 3.
         */
        private final int dataPositionOffset = 3;

        @Override
        public boolean canDismiss(int position) {
            // Position 0 is the header and positions 1–3 are the fixed rows, so only positions
            // from 4 on can be swiped.
            return position > 3;
        }

        @Override
        public void onDismiss(ListView listView, boolean wasLeft, int[] reverseSortedPositions) {

            // Positions arrive in reverse order, so removing the highest first keeps the lower
            // indices valid.
            for (int position : reverseSortedPositions) {
                // substract view position and potential header from position in listview
                int potentialPosition = position - dataPositionOffset - 1;
                if (!adapter.isEmpty() && adapter.getCount() >= potentialPosition) {
                    Feedback feedback = adapter.remove(potentialPosition);
                    if (feedback != null) {
                        // The ignore request has no listener, so its result is not observed here.
                        execute(new IgnoreFeedbackRequest(getActivity(), feedback.getId()), null);
                    }
                }
            }

            // After the next layout the list scrolls to its last visible row, which smooths the
            // gap left by the removed rows.
            listView.addOnLayoutChangeListener(new ListViewLayoutChangeHelper());

            adapter.notifyDataSetChanged();
            updateFeedbacksBadge();
        }
    }

    /**
     * Called from the dialog result. It removes the feedback by object rather than by position,
     * then refreshes the list and the badge.
     */
    private void deleteFeedbackFromListView(Feedback feedback) {
        adapter.remove(feedback);
        listView.addOnLayoutChangeListener(new ListViewLayoutChangeHelper());
        adapter.notifyDataSetChanged();

        updateFeedbacksBadge();
    }

    private class ListViewLayoutChangeHelper implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            listView.smoothScrollToPosition(listView.getLastVisiblePosition());
            // The helper removes itself after one call. Without this, helpers would pile up and
            // scroll again on every layout.
            v.removeOnLayoutChangeListener(this);
        }
    }

    private void bounceView(View view) {
        // translationY is in pixels. The view starts 15 px up and bounces back to 0 over 1000 ms.
        // A repeat count of 1 plays it twice, about 2 s in all.
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "translationY", -15f, 0f);
        animY.setDuration(1000);
        animY.setInterpolator(new BounceInterpolator());
        animY.setRepeatCount(1);
        animY.start();
    }

    private class FeedbacksRequestListener extends ErrorHandlingRequestListener<Feedback.Feedbacks> {

        public FeedbacksRequestListener(Activity context) {
            super(context);
        }

        @Override
        public void handleRequestSuccess(Feedback.Feedbacks feedbacks) {
            // A null or empty response leaves the adapter data and the badge as they were.
            if (feedbacks == null || feedbacks.isEmpty())
                return;

            // filter out all the feedbacks, that don't have a 'give' action
            Feedback.Feedbacks filteredFeedbacks = new Feedback.Feedbacks();
            Iterator<Feedback> iter = feedbacks.iterator();
            while (iter.hasNext()) {
                Feedback currentFeedback = iter.next();
                if (currentFeedback != null && currentFeedback.containsAction("give")) {
                    filteredFeedbacks.add(currentFeedback);
                }
            }

            // Replaces the whole data set rather than merging, so feedbacks the server no longer
            // returns disappear.
            adapter.setData(filteredFeedbacks);
            adapter.notifyDataSetChanged();

            // The list bounces and the badge is set only when at least one "give" feedback
            // remains; otherwise the badge is cleared.
            if (!filteredFeedbacks.isEmpty()) {
                bounceView(listView);
                if (getActivity() instanceof DrawerBadger)
                    ((DrawerBadger) getActivity()).setDrawerButtonBadge(0, "" + filteredFeedbacks.size());
            } else if (getActivity() instanceof DrawerBadger) {
                ((DrawerBadger) getActivity()).clearDrawerButtonBadge(0);
            }
        }
    }

    private class FeedbackDialogListener extends DialogResultListener<Feedback> {

        public FeedbackDialogListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void dialogResult(int alertDialogButtonId, Feedback result) {
            deleteFeedbackFromListView(result);
            if (alertDialogButtonId == DialogInterface.BUTTON_POSITIVE) {
                execute(new GiveFeedbackRequest(getActivity(), result), new GiveFeedbackRequestListener(getActivity()));
            } else {
                execute(new IgnoreFeedbackRequest(getActivity(), result.getId()), null);
            }
        }
    }

    /**
     * Only success is handled here, with a toast. Failures are left to the base listener.
     */
    private class GiveFeedbackRequestListener extends ErrorHandlingRequestListener<Feedback> {

        public GiveFeedbackRequestListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(Feedback feedback) {
            Toast.makeText(getActivity(), R.string.dialog_feedback_sent_successfully, Toast.LENGTH_LONG).show();
        }
    }

    private class DashboardOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // not used
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            parallaxImage(backgroundImage);
        }

        /**
         * Moves the image down by half of the header's hidden top, so it scrolls at half speed.
         * For example, with 200 px scrolled off, rect.top is 200 and the image Y becomes 100.
         */
        private void parallaxImage(View view) {
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            if (lastTopValueAssigned != rect.top) {
                lastTopValueAssigned = rect.top;
                view.setY((float) (rect.top / 2.0));
            }
        }
    }

    private AdapterView.OnItemClickListener dashboardOnItemClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // position of element
            int position = (int) l;
            // Switches on the row id l, not on the position i. Ids 0 and 1 open pages 1 and 2, id
            // 2 does nothing, and id 4 and every other id open the feedback dialog for the adapter
            // item with that id.
            switch (position) {
                case 0:
                    ((MainActivity) getActivity()).loadPage(1);
                    break;
                case 1:
                    ((MainActivity) getActivity()).loadPage(2);
                    break;
                case 2:
                    break;

                case 4: {
                    Feedback feedback = (Feedback) adapter.getItem(position);
                    if (feedback != null) {
                        AlertDialog dialog = DialogFactory.buildFeedbackDialog(getActivity(), feedback, new FeedbackDialogListener(getActivity()));
                        dialog.show();
                    }
                    break;
                }
                default: {
                    // handle click on a feedback element
                    Feedback givenFeedback = (Feedback) adapter.getItem(position);
                    if (givenFeedback != null) {
                        AlertDialog dialog = DialogFactory.buildFeedbackDialog(getActivity(), givenFeedback, new FeedbackDialogListener(getActivity()));
                        dialog.show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Each button's tag must be a DashboardButtonTag, or the cast fails. POSITIVE and NEGATIVE
     * open the dialog with that button preselected, and any other type does nothing.
     */
    private class DashboardSpecificButtonsListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            DashboardAdapter.DashboardButtonTag tag = (DashboardAdapter.DashboardButtonTag) view.getTag();
            switch (tag.getButtonType()) {

                case POSITIVE:
                    Feedback feedback = (Feedback) adapter.getItem(tag.getParentViewPosition());
                    AlertDialog dialog = DialogFactory.buildFeedbackDialog(getActivity(), feedback, new FeedbackDialogListener(getActivity()), DialogInterface.BUTTON_POSITIVE, true);
                    dialog.show();
                    break;
                case NEGATIVE:
                    feedback = (Feedback) adapter.getItem(tag.getParentViewPosition());
                    dialog = DialogFactory.buildFeedbackDialog(getActivity(), feedback, new FeedbackDialogListener(getActivity()), DialogInterface.BUTTON_NEGATIVE, true);
                    dialog.show();
                    break;
            }
        }
    }

    private void checkForOpenFeedbacks() {
        // Results go to FeedbacksRequestListener, which rebuilds the adapter data and the badge.
        execute(new FeedbacksRequest(getActivity()), new FeedbacksRequestListener(getActivity()));
    }

    private void preloadSearch() {
        // Runs only while SearchFragment reports no loaded results. It requests the first page for
        // the last known location.
        if (!SearchFragment.isLoaded()) {
            //provides access to the last known location
            final Search preloadSearch = new Search(getLastLocation(), null, "", true);

            execute(new MerchantSearchRequest(getActivity(), preloadSearch, 1), new SearchPreloadListener(preloadSearch));
        }
    }

    private class SearchPreloadListener extends ErrorHandlingRequestListener<MerchantsSearchDecorator> {

        /**
         * Kept so SearchFragment.preload receives the same Search that produced the results.
         */
        private Search search;

        public SearchPreloadListener(Search search) {
            super(DashboardFragment.this.getActivity());
            this.search = search;
        }

        @Override
        public void handleRequestSuccess(MerchantsSearchDecorator merchantsSearchDecorator) {
            SearchFragment.preload(merchantsSearchDecorator.getMerchant_profiles(), search);
        }
    }

    private void updateFeedbacksBadge() {
        // Before onViewCreated sets the adapter, the badge is just cleared. The host activity must
        // implement DrawerBadger, or these casts fail.
        if (adapter == null) {
            ((DrawerBadger) getActivity()).clearDrawerButtonBadge(0);
            return;
        }

        // The 3 fixed rows are not counted. For example, 5 adapter items show "2", and 3 or fewer
        // clear the badge.
        int count = adapter.getCount() - 3;

        if (count <= 0)
            ((DrawerBadger) getActivity()).clearDrawerButtonBadge(0);
        else
            ((DrawerBadger) getActivity()).setDrawerButtonBadge(0, "" + count);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The colour is applied again on attach and whenever the fragment is shown again after
        // being hidden.
        updateColor();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            updateColor();
    }
}
