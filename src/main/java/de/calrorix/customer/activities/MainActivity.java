/*
 * Hosts a navigation drawer whose five buttons are built from parallel resource arrays, with each
 * button's array index serving as its view tag and page number. A tap on a button calls loadPage,
 * which highlights that button, maps the index to a fragment tag and hands it to FragmentHelper
 * with this activity as the FragmentFactory, so createFragment builds the fragment when needed.
 * Other screens reach the drawer buttons through the DrawerBadger methods, which create badge
 * views lazily per position. The ActionBarDrawerToggle is kept in step with the drawer through the
 * lifecycle callbacks onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package de.calrorix.customer.activities;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.AppointmentListFragment;
import de.calrorix.customer.activities.fragments.BaseFragment;
import de.calrorix.customer.activities.fragments.DashboardFragment;
import de.calrorix.customer.activities.fragments.EventThreadFragment;
import de.calrorix.customer.activities.fragments.FavoritesFragment;
import de.calrorix.customer.activities.fragments.SearchFragment;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.helpers.FragmentHelper;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.interfaces.DrawerBadger;

import roboguice.inject.InjectView;

/**
 * Activity showing a Drawer and several Fragments (such as an Action Bar Activity).
 */
public class MainActivity extends BaseActivity implements FragmentHelper.FragmentFactory, DrawerBadger {

    // Fragment Constants to be managed by the FragmentHelper class
    public static final String TAG_FRAGMENT_DASHBOARD = "tag:fragment:dashboard";
    public static final String TAG_FRAGMENT_SEARCH = "tag:fragment:search";
    public static final String TAG_FRAGMENT_APPOINTMENT_LIST = "tag:fragment:appointmentList";
    public static final String TAG_FRAGMENT_FAVORITES = "tag:fragment:favorites";
    private static final String TAG_FRAGMENT_MESSAGING = "tag:fragment:messaging";
    /**
     * Created on the first request for the search tag and then kept, so createFragment hands back
     * the same SearchFragment instance every later time instead of a new one.
     */
    private SearchFragment searchFragment = null;

    // Fields to specify and customize the Drawer Buttons
    private int[] DRAWER_BUTTONS = {
            R.string.drawer_home,
            R.string.drawer_search,
            R.string.drawer_appointment_list,
            R.string.favorites,
            R.string.messages
    };
    private int[] DRAWER_BUTTON_COLORS = {
            R.color.section_dashboard,
            R.color.section_search,
            R.color.section_appointments,
            R.color.section_favorites,
            R.color.section_messaging
    };
    private int[] DRAWER_ICONS = {
            R.drawable.ic_action_about_light,
            R.drawable.ic_action_search,
            R.drawable.ic_action_event,
            R.drawable.ic_action_not_important_light,
            R.drawable.ic_action_chat,
    };
    /**
     * One slot per drawer button. Each slot stays null until setDrawerButtonBadge first succeeds
     * in building a badge for that position.
     */
    private BadgeView[] DRAWER_BADGES = new BadgeView[DRAWER_BUTTONS.length];

    // Drawer and Toggle
    @InjectView(R.id.layout_drawer) private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @InjectView(R.id.layout_drawer_container) private LinearLayout mDrawerContainer;

    @InjectView(R.id.drawer_login) private View btnDrawerLogin;
    @InjectView(R.id.drawer_user) private View drawerUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // Tapping the user area five times within 1.5 seconds switches the backend URL
        drawerUser.setOnClickListener(new View.OnClickListener() {
            // These fields belong to the anonymous listener, so they survive between clicks; start
            // is -1 until the first tap.
            long start = -1;
            int count = 0;
            @Override
            public void onClick(View view) {
                final long curtime = System.currentTimeMillis();
                // The window is measured from the first tap, not from the previous one. Trace: the
                // first tap sets start and count 0, and each further tap within 1500 ms raises
                // count, so the sixth tap overall reaches 5 and calls changeBackendUrl; a later
                // tap makes count 6 and does not call it again.
                if(curtime - start > 1500) {
                    start = curtime;
                    count = 0;
                }else{
                    count++;
                    if(count == 5) {
                        Backend.changeBackendUrl(MainActivity.this);
                    }
                }
            }
        });

        // Set up the drawer.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Each open or close rebuilds the options menu, and each slide step passes the drawer's
        // open fraction to setForceAlpha; DrawerLayout reports 0 when closed and 1 when fully
        // open.
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close){

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                setForceAlpha(slideOffset);
            }
        };

        btnDrawerLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(IntentFactory.loginIntent(MainActivity.this));
            }
        });

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Setup ActionBar
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // The buttons must exist before loadPage, because setChecked walks the container's
        // children.
        addDrawerButtons();

        // A recreated activity skips this, so its restored state is not reset to the dashboard.
        if(savedInstanceState == null)
            loadPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hide the MessageButton in case there are no messages to show!
        View messageDrawerButton = mDrawerContainer.findViewWithTag(4);
        if(messageDrawerButton != null)
            messageDrawerButton.setVisibility(Backend.hasMessages(this) ? View.VISIBLE : View.GONE);
    }

    private void addDrawerButtons() {
        for(int i=0; i< DRAWER_BUTTONS.length; i++){

            // Inflated with attachToRoot false so that the layout parameters come from the
            // container, and then added explicitly by addView.
            View t = getLayoutInflater().inflate(R.layout.btn_drawer,mDrawerContainer, false);

            TextView tvBtn = (TextView) t.findViewById(R.id.text1);
            tvBtn.setText(DRAWER_BUTTONS[i]);

            ImageView ivIcon = (ImageView)t.findViewById(R.id.icon);
            ivIcon.setImageResource(DRAWER_ICONS[i]);

            t.setTag(i);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPage((Integer)view.getTag());
                    mDrawerLayout.closeDrawers();
                }
            });
            mDrawerContainer.addView(t);
        }
    }

    private void setChecked(int page){

        // Child index equals drawer position, because addDrawerButtons adds the buttons in array
        // order. Each child must have a CheckedTextView at text1, or the cast fails.
        for(int i=0; i<mDrawerContainer.getChildCount(); i++){

            CheckedTextView ctv = (CheckedTextView)mDrawerContainer.getChildAt(i).findViewById(R.id.text1);
            ctv.setChecked((i == page));
            ctv.invalidate();
            // The selected button takes its section colour from DRAWER_BUTTON_COLORS, and every
            // other button takes the neutral text colour.
            ctv.setTextColor(getResources().getColor(i==page ? DRAWER_BUTTON_COLORS[i] : R.color.u_text_middle));
        }
    }

    public void loadPage(int page) {

        // A page outside 0 to 4 leaves the tag empty, which createFragment rejects with a
        // RuntimeException if it is asked to build it.
        String tag = "";
        setChecked(page);
        switch (page) {
            case 0:
                tag = TAG_FRAGMENT_DASHBOARD;
                break;
            case 1:
                tag = TAG_FRAGMENT_SEARCH;
                break;
            case 2:
                tag = TAG_FRAGMENT_APPOINTMENT_LIST;
                break;
            case 3:
                tag = TAG_FRAGMENT_FAVORITES;
                break;
            case 4:
                tag = TAG_FRAGMENT_MESSAGING;
                break;
        }
        FragmentHelper.showFragment(getSupportFragmentManager(), R.id.container, tag, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the state is restored, so the drawer indicator matches whether the drawer
        // is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button tap first and opens or closes the drawer; other items
        // fall through to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public Fragment createFragment(String TAG) {

        BaseFragment fragment;

        if (TAG.equals(TAG_FRAGMENT_DASHBOARD)) {
            fragment = new DashboardFragment();
        } else if (TAG.equals(TAG_FRAGMENT_SEARCH)) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
            }
            fragment = searchFragment;
        } else if (TAG.equals(TAG_FRAGMENT_APPOINTMENT_LIST)) {
            fragment = new AppointmentListFragment();
        } else if (TAG.equals(TAG_FRAGMENT_FAVORITES)) {
            fragment = new FavoritesFragment();
        } else if (TAG.equals((TAG_FRAGMENT_MESSAGING))) {
            fragment = new EventThreadFragment();
        } else {
            // A tag that matches none of the constants has no fragment class, so this fails
            // immediately instead of returning null.
            throw new RuntimeException("Have you forgotten to extend the Factory for the new Tag?");
        }
        return fragment;
    }

    @Override
    public void setDrawerButtonBadge(int drawerPosition, String text) {

        // The position is looked up as the button's tag; view is null for a position with no
        // button, and then the call does nothing.
        View view = mDrawerContainer.findViewWithTag(drawerPosition);
        if(view != null){

            // The badge is built on first use and cached in DRAWER_BADGES for later calls.
            if(DRAWER_BADGES[drawerPosition] == null){
                View container = view.findViewById(R.id.badgeview);
                DRAWER_BADGES[drawerPosition] = createAndAddBadgeToView(container);
            }
            // No badge is made while its container is not visible; a later call tries again.
            if(DRAWER_BADGES[drawerPosition] == null)
                return;
            DRAWER_BADGES[drawerPosition].setText(text);
            DRAWER_BADGES[drawerPosition].show();
        }
    }

    @Override
    public void clearDrawerButtonBadge(int drawerPosition) {

        View view = mDrawerContainer.findViewWithTag(drawerPosition);
        // Only a badge that was already built is blanked and hidden; this never creates one.
        if(view != null && DRAWER_BADGES[drawerPosition] != null){
            DRAWER_BADGES[drawerPosition].setText("");
            DRAWER_BADGES[drawerPosition].hide();
        }
    }

    private BadgeView createAndAddBadgeToView(View view){

        BadgeView badge = null;
        // Returns null for a hidden or gone container, which setDrawerButtonBadge checks for.
        if(view.getVisibility() != View.VISIBLE)
            return null;

        badge = new BadgeView(this, view);
        badge.setTextSize(14);
        badge.setTag(1);
        badge.setBadgePosition(BadgeView.POSITION_CENTER);

        return badge;
    }
}
