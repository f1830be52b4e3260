/*
 * Shows one merchant's detail page, loaded either by a backend merchant id or by a Google place id
 * taken from the fragment arguments. The backend path chains three requests:
 * MerchantRequestListener stores the merchant, then asks for its opening state and its feedbacks,
 * and OpenRequestListener hands the opening state to setOpen. The place path builds a Merchant
 * from the place result and converts its opening hours itself. Both paths end in refreshDisplay,
 * which rebuilds the small and big merchant cards, the header image, the map and the service list.
 * The shared fields merchant, open, isGoogleMerchant and isCardExpanded drive what the cards show,
 * what the book buttons do and which button the scroll listener watches.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.transition.Scene;
import android.support.transition.TransitionManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.DialogResultListener;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Open;
import de.calrorix.customer.backend.models.Service;
import de.calrorix.customer.backend.requests.GiveFeedbackRequest;
import de.calrorix.customer.backend.requests.GoogleMerchantRequest;
import de.calrorix.customer.backend.requests.IgnoreFeedbackRequest;
import de.calrorix.customer.backend.requests.MerchantDetailRequest;
import de.calrorix.customer.backend.requests.MerchantFeedbacksRequest;
import de.calrorix.customer.backend.requests.OpenRequest;
import de.calrorix.customer.helpers.Helpers;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.MapRouteView;
import de.calrorix.customer.views.ParallaxScrollView;
import de.calrorix.customer.views.ServiceView;
import de.calrorix.library.ui.views.CardView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectView;

public class MerchantDetailFragment extends SpicedFragment {
    /**
     * Request codes for the booking screens. onActivityResult ignores them, so both only tell the
     * sticky or card button apart from a per-service button.
     */
    private static final int BIG_BUTTON = 0;
    private static final int LITTLE_BUTTON = 1;
    /**
     * Argument keys. One of the two must be present, and when both are given the merchant id is
     * used and the Google id is ignored.
     */
    public static final String EXTRA_MERCHANT_ID = "extraMerchantID";
    public static final String EXTRA_GOOGLE_MERCHANT_ID = "extraGoogleMerchantID";

    private Merchant merchant = null;
    private Open open = null;
    /**
     * Guards the sticky button animations so that repeated scroll events do not restart a slide
     * that is already running or finished.
     */
    private boolean bookButtonShown = false;
    /**
     * Tells which card scene is on screen, which decides whether the scroll listener measures the
     * small or the big card's book button.
     */
    private boolean isCardExpanded = false;
    /**
     * When true, every book button places a call instead of opening the booking screen, and
     * refreshDisplay labels the card buttons with the call text.
     */
    private boolean isGoogleMerchant = false;

    @InjectView(R.id.parallax)
    private FrameLayout mParallaxContainer;
    @InjectView(R.id.layout_card_container)
    private FrameLayout mCardContainer;
    @InjectView(R.id.layout_service_container)
    private CardView mServiceContainer;
    @InjectView(R.id.map_route)
    private MapRouteView mMapRouteView;
    @InjectView(R.id.parallax_view)
    private ParallaxScrollView mScrollView;
    @InjectView(R.id.btn_book_now)
    private Button stickyBookButton;

    private ViewGroup bigCard;
    private ViewGroup smallCard;
    private Scene bigCardScene;
    private Scene smallCardScene;
    private TextView smallBookButton;
    private TextView bigBookButton;
    private MenuItem favorite;
    private MenuItem unfavorite;
    /**
     * Until refreshDisplay has built the cards, both book buttons are null and scrolling changes
     * nothing. The scroll offsets passed in are not used; only the button's screen position
     * counts.
     */
    ParallaxScrollView.ScrollListener onScrollListener = new ParallaxScrollView.ScrollListener() {
        @Override
        public void onScroll(int l, int t, int oldl, int oldt) {
            View button = null;
            if(smallBookButton != null && isCardExpanded == false) {
                button = smallBookButton;
            }
            if(bigBookButton != null && isCardExpanded == true) {
                button = bigBookButton;
            }
            if(button != null) {
                int[] screenCoords = new int[2];
                button.getLocationOnScreen(screenCoords);
                // The button's top edge is compared with the action bar height. With a 56 px
                // action bar, a button at y = 40 has slid under the bar and the sticky button
                // appears, while at y = 200 it is hidden again.
                if (screenCoords[1] < getActivity().getActionBar().getHeight()) {
                    showBookButton();
                } else {
                    hideBookButton();
                }
            }
        }
    };

    /**
     * Shared by the sticky button and by the book buttons of both cards.
     */
    private View.OnClickListener bookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isGoogleMerchant) {
                startActivity(IntentFactory.callIntent(getActivity(), merchant));
            } else {
                startActivityForResult(IntentFactory.bookingIntent(getActivity(), merchant), BIG_BUTTON);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the options menu so that onCreateOptionsMenu runs and the favorite and
        // unfavorite items exist.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.merchant_detail, menu);
        this.favorite = menu.findItem(R.id.action_favorite);
        this.unfavorite = menu.findItem(R.id.action_unfavorite);
        setFavoriteVisibility();
    }

    /**
     * Hides both items while no merchant is loaded. After that, exactly one item is visible,
     * chosen by whether the list stored on disk under "favorites" contains the merchant according
     * to Merchant.equals.
     */
    private void setFavoriteVisibility() {
        if (merchant == null){
            favorite.setVisible(false);
            unfavorite.setVisible(false);
        } else {
            List<Merchant> favorites =  (List) Backend.readFromDisk(getActivity(), "favorites");
            if (favorites != null && favorites.contains(merchant)) {
                favorite.setVisible(false);
                unfavorite.setVisible(true);
            } else {
                favorite.setVisible(true);
                unfavorite.setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_merchant_detail, container, false);
    }

    /**
     * The button is made visible first and then slides up from one of its own heights below its
     * place to its resting position over 300 ms.
     */
    private void showBookButton() {
        if (!bookButtonShown) {
            bookButtonShown = true;
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.f, Animation.RELATIVE_TO_SELF, 0.f);
            animation.setDuration(300);
            stickyBookButton.clearAnimation();
            stickyBookButton.setVisibility(View.VISIBLE);
            stickyBookButton.startAnimation(animation);
        }
    }

    /**
     * The slide runs downward by one button height. The button is set to GONE only in
     * onAnimationEnd, so the slide stays visible, and clearAnimation drops any show animation that
     * is still running.
     */
    private void hideBookButton() {
        if (bookButtonShown) {
            bookButtonShown = false;
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 1.f);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    stickyBookButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            stickyBookButton.clearAnimation();
            stickyBookButton.startAnimation(animation);
        }
    }

    /**
     * Groups services under category headers by comparing each service's category with the
     * previous one. A new group starts whenever the category changes, so categories A, A, B, A
     * give three groups A, B, A. StringUtils.equals treats two null categories as equal, so
     * consecutive uncategorised services share one group, whose header uses the generic services
     * text.
     */
    private void addServices(final Merchant merchant) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup serviceContainerInner = mServiceContainer.getContainer();
        // Clears the previous groups, since refreshDisplay runs again for each new opening state
        // and would otherwise add the services twice.
        serviceContainerInner.removeAllViews();

        LinearLayout groupLayout = null;
        String currentCatName = null;

        if(merchant.getServices() != null && !merchant.getServices().isEmpty()) {
            mServiceContainer.setVisibility(View.VISIBLE);
            for (final Service s : merchant.getServices()) {
                // The current group is added to the container only once it is complete, that is,
                // when the category changes. The last group is added after the loop.
                if(groupLayout != null && !StringUtils.equals(currentCatName, s.getCategory_name())) {
                    serviceContainerInner.addView(groupLayout);
                    groupLayout = null;
                }
                if(groupLayout == null) {
                    groupLayout = (LinearLayout) inflater.inflate(R.layout.view_group, serviceContainerInner, false);
                    groupLayout.setLayoutParams(params);
                    TextView title = (TextView) groupLayout.findViewById(R.id.tv_header);
                    if(s.getCategory_name() == null) {
                        title.setText(R.string.services);
                    } else {
                        title.setText(s.getCategory_name());
                    }
                    currentCatName = s.getCategory_name();
                } else {
                    // A divider is added before every service except the first one in a group, so
                    // items are separated and no group begins with a line.
                    ViewGroup serviceContainer = (ViewGroup) groupLayout.findViewById(R.id.container);
                    serviceContainer.addView(inflater.inflate(R.layout.divider, serviceContainer, false));
                }
                ServiceView serviceView = new ServiceView(getActivity());
                serviceView.setName(s.getName() == null ? "" : s.getName());
                serviceView.setDescription(s.getDescription() == null ? "": s.getDescription());
                serviceView.setPrice(s.getPrice() == null ? "" : s.getPrice());

                serviceView.getBookButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Books this specific service. It uses LITTLE_BUTTON, unlike the card and
                        // sticky buttons, which book the merchant without a service.
                        startActivityForResult(IntentFactory.bookingIntent(getActivity(), merchant, s), LITTLE_BUTTON);
                    }
                });
                ViewGroup serviceContainer = (ViewGroup) groupLayout.findViewById(R.id.container);
                serviceContainer.addView(serviceView);
            }
            if(groupLayout != null) {
                serviceContainerInner.addView(groupLayout);
            }
        } else {
            // A null or empty service list hides the whole services card.
            mServiceContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                // Clears the title until a merchant is loaded; setMerchantData or the place
                // listener sets the name later.
                actionBar.setTitle("");
            }
        }

        // Hidden here and animated in by the request listeners once the data has arrived and the
        // cards are built.
        hideContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cases fall through to the superclass result. The items are only visible once a
        // merchant is set, so the merchant passed to Backend is not null here.
        switch (item.getItemId()) {
            case R.id.action_unfavorite:
                Backend.removeFromFavorites(getActivity(), merchant);
                setFavoriteVisibility();
                break;
            case R.id.action_favorite:
                Backend.addToFavorites(getActivity(), merchant);
                setFavoriteVisibility();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A booking adds the merchant to the favorites.
        setFavoriteVisibility();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScrollView.setActionBarColors(this);
        mScrollView.setScrollListener(onScrollListener);

        if (getArguments() == null || (!getArguments().containsKey(EXTRA_MERCHANT_ID) && !getArguments().containsKey(EXTRA_GOOGLE_MERCHANT_ID))) {
            throw new IllegalArgumentException("The Request does not contain an argument with Key: EXTRA_MERCHANT_ID");
        } else {
            if(getArguments().containsKey(EXTRA_MERCHANT_ID)) {
                execute(new MerchantDetailRequest(getActivity(), getArguments().getString(EXTRA_MERCHANT_ID)), new MerchantRequestListener(getActivity()));
            } else {
                // On the place path, the place and its feedbacks are requested at the same time.
                // If the feedbacks arrive before the place result has set merchant,
                // FeedbacksRequestListener shows no dialog.
                execute(new GoogleMerchantRequest(getArguments().getString(EXTRA_GOOGLE_MERCHANT_ID)), new GoogleMerchantRequestListener(getActivity()));
                execute(new MerchantFeedbacksRequest(getActivity(), getArguments().getString(EXTRA_GOOGLE_MERCHANT_ID)), new FeedbacksRequestListener(getActivity()));
            }
        }

        showProgress();

        stickyBookButton.setOnClickListener(bookClickListener);
    }

    /**
     * On an invalid result, the opening state is requested again for the profile id it carries,
     * with a new listener, until a valid result arrives. Until then the content stays hidden and
     * the progress keeps showing.
     */
    private class OpenRequestListener extends ErrorHandlingRequestListener<Open> {
        public OpenRequestListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(Open result) {
            // setOpen must come first, because it builds the cards that animateContentIn then
            // shows.
            if (result.isValid()) {
                setOpen(result);

                animateContentIn(contentAnimationListener);

                hideProgress();
            } else {
                executeCached(new OpenRequest(result.getMerchant_profile_id()),
                        new OpenRequestListener(getActivity()));
            }
        }
    }

    /**
     * Starts the backend path. setMerchantData stores the merchant before the opening request, so
     * refreshDisplay always finds it set.
     */
    private class MerchantRequestListener extends ErrorHandlingRequestListener<Merchant> {
        public MerchantRequestListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(Merchant result) {
            setMerchantData(result);
            // Feedbacks are requested once the merchant is set, as the prompt needs it.
            execute(new MerchantFeedbacksRequest(getActivity(), result.getId()), new FeedbacksRequestListener(getActivity()));
        }
    }

    /**
     * Builds a stand-alone Merchant from the place result. It sets no id, description, website or
     * services, so those parts of the cards stay empty.
     */
    private class GoogleMerchantRequestListener extends ErrorHandlingRequestListener<GoogleMerchant> {
        public GoogleMerchantRequestListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(GoogleMerchant result) {
            // Places answers an unknown place id without a result, as the backend answers 404.
            if (result == null) {
                DialogFactory.buildHTTP404Dialog(getActivity()).show();
                return;
            }
            merchant = new Merchant();
            merchant.setName(result.getName());
            merchant.setAddress(result.getFormatted_address());
            merchant.setPhone_number(result.getFormatted_phone_number());
            merchant.setLatitude(result.getGeometry().getLocation().getLat());
            merchant.setLongitude(result.getGeometry().getLocation().getLng());
            if (result.getPhotos() != null && !result.getPhotos().isEmpty()) {
                // Only the first place photo is used, turned into a photo URL through Backend.
                merchant.setImages(new String[]{Backend.buildGooglePlacesPhotoUrl(result.getPhotos().get(0).getPhoto_reference())});
            }
            // Must be set before setOpen, because refreshDisplay reads it to relabel the book
            // buttons and to open the big card.
            isGoogleMerchant = true;
            getActivity().getActionBar().setTitle(merchant.getName());
            // Unlike the backend path, the opening state is converted locally, so refreshDisplay
            // runs right away with no further request.
            setOpen(Helpers.convertOpen(getActivity(), result.getOpening_hours()));
            animateContentIn(contentAnimationListener);
            hideProgress();
        }
    }

    /**
     * The merchant is assigned before the opening request is issued, because the response leads to
     * refreshDisplay, which reads it. executeCached may answer that request from an earlier
     * result.
     */
    private void setMerchantData(Merchant merchant) {
        isGoogleMerchant = false;
        this.merchant = merchant;
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(merchant.getName());
            }
        }

        executeCached(new OpenRequest(merchant.getId()), new OpenRequestListener(getActivity()));
        // Now that a merchant is set, one of the favorite items becomes visible.
        setFavoriteVisibility();
    }

    /**
     * Every new opening state rebuilds the whole display, not only the open-state text.
     */
    private void setOpen(Open open) {
        this.open = open;

        refreshDisplay();
    }

    /**
     * The map is initialised only after the content has finished animating in.
     */
    private Animation.AnimationListener contentAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs once for each content animation; the opening and place listeners start one each
            // time they succeed.
            mMapRouteView.initMap();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Both cards are inflated fresh and wrapped in new scenes each time, so references from an
     * earlier call are replaced.
     */
    private void refreshDisplay() {
        smallCard = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.view_merchant_card_small, mCardContainer, false);
        bigCard = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.view_merchant_card_big, mCardContainer, false);
        smallBookButton = (TextView) smallCard.findViewById(R.id.btn_book);
        bigBookButton = (TextView) bigCard.findViewById(R.id.btn_book);
        if(isGoogleMerchant) {
            smallBookButton.setText(R.string.call);
            bigBookButton.setText(R.string.call);
        }
        smallBookButton.setOnClickListener(bookClickListener);
        bigBookButton.setOnClickListener(bookClickListener);

        populateCard(smallCard, merchant, true);
        populateCard(bigCard, merchant, false);

        smallCardScene = new Scene(mCardContainer, smallCard);
        bigCardScene = new Scene(mCardContainer, bigCard);
        // Shows the small card first. For a place merchant, the big scene is then entered directly
        // without a transition, so those pages start expanded.
        TransitionManager.go(smallCardScene);
        isCardExpanded =false;

        if(isGoogleMerchant) {
            bigCardScene.enter();
            isCardExpanded = true;
            bigCard.invalidate();
        }

        mMapRouteView.setPosition(merchant.getName(), merchant.getPosLatLng(), merchant.getName(), merchant.getAddress());
        // Cleared on every call so that only one header image remains. Parallax is enabled only
        // when the merchant has an image, and then the first image is loaded at the fixed header
        // height.
        mParallaxContainer.removeAllViews();

        if (merchant.getImages() != null && merchant.getImages().length > 0) {
            mScrollView.enableParallax();
            ImageView headerImageView = new ImageView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.detail_parallax_image_height));
            headerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            headerImageView.setLayoutParams(params);
            Picasso.with(getActivity())
                    .load(Backend.convertImageURL(merchant.getImages()[0]))
                    .into(headerImageView);
            mParallaxContainer.addView(headerImageView);
        }
        // Called after the header changes, since whether a header image exists affects the action
        // bar alpha.
        mScrollView.updateActionBarAlpha();

        addServices(merchant);
    }

    /**
     * The small card shows today's opening hours and the big card shows the full week. The address
     * and description views may be absent from a layout, so they are checked for null, while the
     * opening, website, call, route, share and more views are expected in both layouts.
     */
    private void populateCard(View card, final Merchant merchant, boolean isSmall) {
        TextView tvName = (TextView) card.findViewById(R.id.tv_merchant_name);
        TextView tvOpenNow = (TextView) card.findViewById(R.id.tv_merchant_open_state);
        ImageView ivLogo = (ImageView) card.findViewById(R.id.iv_logo);
        TextView tvOpeningDays = (TextView) card.findViewById(R.id.tv_merchant_opening_times_days);
        TextView tvOpeningHours = (TextView) card.findViewById(R.id.tv_merchant_opening_times_hours);

        tvName.setText(merchant.getName());
        // Without an opening state, the open-state and hours texts are cleared, and the logo is
        // not loaded either, since loading it sits inside this branch.
        if(open != null) {
            tvOpenNow.setText(open.isOpen_then() ? R.string.open : R.string.closed);
            Pair<String[], String[]> openingHours = Helpers.getOpeningHours(open.getHours());
            if (merchant.getLogo() != null && ivLogo != null) {
                Picasso.with(getActivity()).load(Backend.convertImageURL(merchant.getLogo())).into(ivLogo);
            }
            if(openingHours != null) {
                if(!isSmall) {
                    Pair<CharSequence, CharSequence> openingTimeTexts = Helpers.getOpeningHourTexts(open.getHours());
                    tvOpeningDays.setText(openingTimeTexts.first);
                    tvOpeningHours.setText(openingTimeTexts.second);
                } else {
                    Pair<CharSequence, CharSequence> openingTimeTexts = Helpers.getOpeningHoursToday(open.getHours());
                    tvOpeningDays.setText(openingTimeTexts.first);
                    tvOpeningHours.setText(openingTimeTexts.second);
                }
            } else {
                tvOpeningDays.setText("");
                tvOpeningHours.setText("");
            }
        } else {
            tvOpenNow.setText("");
            tvOpeningDays.setText("");
            tvOpeningHours.setText("");
        }

        TextView tvAddress = (TextView) card.findViewById(R.id.tv_merchant_address);
        if (tvAddress != null){
            tvAddress.setText(merchant.getAddress());
        }
        TextView tvDescription = (TextView) card.findViewById(R.id.tv_merchant_description);
        if(tvDescription != null)
            tvDescription.setText(merchant.getDescription());

        ImageView btnWebsite = (ImageView) card.findViewById(R.id.btn_merchant_web_site);
        // A blank website or phone number shows an inactive icon and attaches no click listener,
        // so tapping it does nothing.
        if (!StringUtils.isBlank(merchant.getWebsite())) {
            btnWebsite.setImageResource(R.drawable.round_web);
            btnWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IntentFactory.openWebsite(merchant.getWebsite()));
                }
            });
        } else {
            btnWebsite.setImageResource(R.drawable.round_web_inactive);
        }

        ImageView btnCall = (ImageView) card.findViewById(R.id.btn_merchant_call);
        if (!StringUtils.isBlank(merchant.getPhone_number())) {
            btnCall.setImageResource(R.drawable.round_phone);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IntentFactory.callIntent(getActivity(), merchant));
                }
            });
        } else {
            btnCall.setImageResource(R.drawable.round_phone_inactive);
        }

        ImageView btnRoute = (ImageView) card.findViewById(R.id.btn_merchant_navigate);
        btnRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.routeIntent(getActivity(), merchant.getPosLatLng()));
            }
        });

        ImageView btnShare = (ImageView) card.findViewById(R.id.btn_merchant_share);
        btnShare.setImageResource(R.drawable.round_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text fills the share_merchant format with the name, address and
                // profile URL, in that order.
                startActivity(IntentFactory.shareIntent(getActivity(),
                        String.format(MerchantDetailFragment.this.getString(R.string.share_merchant),
                                        merchant.getName(),
                                        merchant.getAddress(),
                                        merchant.getProfile_url())
                ));
            }
        });

        TextView moreButton = (TextView) card.findViewById(R.id.btn_more);
        // On the small card the button expands to the big card, and on the big card it collapses
        // back.
        moreButton.setOnClickListener(isSmall ? moreClickListener : lessClickListener);

        card.invalidate();
    }

    /**
     * The null check covers taps before refreshDisplay has built the scenes. Updating
     * isCardExpanded lets the scroll listener switch to the button of the card now shown.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(bigCardScene != null) {
                TransitionManager.go(bigCardScene);
                isCardExpanded = true;
            }
        }
    };

    private View.OnClickListener lessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(smallCardScene != null) {
                TransitionManager.go(smallCardScene);
                isCardExpanded = false;
            }
        }
    };

    /**
     * Only the first feedback is considered. A dialog appears only when it offers both the give
     * and ignore actions and a merchant is loaded, and the merchant is attached to the feedback so
     * that the dialog can show it.
     */
    public class FeedbacksRequestListener extends ErrorHandlingRequestListener<Feedback.Feedbacks> {

        public FeedbacksRequestListener(Activity context) {
            super(context);
        }

        @Override
        public void handleRequestSuccess(Feedback.Feedbacks feedbacks) {
            if (feedbacks != null && !feedbacks.isEmpty()) {
                Feedback feedback = feedbacks.get(0);
                if (feedback != null && merchant != null) {

                    if (feedback.containsAction("give") && feedback.containsAction("ignore")) {
                        feedback.setMerchant_profile(merchant);
                        DialogFactory.buildFeedbackDialog(getActivity(), feedback, new FeedbackDialogListener(getActivity())).show();
                    }
                }
            }
        }
    }

    private class FeedbackDialogListener extends DialogResultListener<Feedback> {
        public FeedbackDialogListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void dialogResult(int alertDialogButtonId, Feedback result) {
            if (alertDialogButtonId == DialogInterface.BUTTON_POSITIVE) {
                MerchantDetailFragment.this.execute(new GiveFeedbackRequest(getActivity(), result), new GiveFeedbackRequestListener(getActivity()));
            } else {
                MerchantDetailFragment.this.execute(new IgnoreFeedbackRequest(getActivity(), result.getId()), null);
            }
        }
    }

    /**
     * Confirms a successful send with a long toast; failures are left to
     * ErrorHandlingRequestListener.
     */
    private class GiveFeedbackRequestListener extends ErrorHandlingRequestListener<Feedback> {
        public GiveFeedbackRequestListener(Activity ctx){
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(Feedback result) {
            Toast.makeText(getActivity(),R.string.dialog_feedback_sent_successfully, Toast.LENGTH_LONG).show();
        }
    }
}
