/*
 * Runs a four-page introduction in a pager with a circle indicator and a next button. The button
 * moves forward one page; on the last page it instead stores two completion flags, opens
 * MainActivity and finishes the current activity. The label switches to "finish" when the last
 * page is selected. The inner adapter builds each page from two parallel arrays, one of images and
 * one of texts.
 */
package de.calrorix.customer.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;

import roboguice.inject.InjectView;

public class OnboardingFragment extends LocationFragment {

    @InjectView(R.id.pager)
    private ViewPager pager;
    @InjectView(R.id.pagerIndicator)
    private CirclePageIndicator pagerIndicator;
    @InjectView(R.id.btn_next)
    private Button btnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager.setAdapter(new OnboardingPagerAdapter());
        pager.setCurrentItem(0);

        pagerIndicator.setViewPager(pager);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four pages the last index is 3, so the button finishes onboarding only from
                // the fourth page.
                if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                    // Both flags are written with commit, which is synchronous, so they are stored
                    // before MainActivity starts.
                    SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("onboarding", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("onboardingFinished", true).commit();
                    SharedPreferences rebrandingPrefs = getActivity().getApplicationContext().getSharedPreferences("onboardingRebranding", Context.MODE_PRIVATE);
                    rebrandingPrefs.edit().putBoolean("onboardingRebrandingFinished", true).commit();

                    // Jump into the app
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    // Replaces the default activity transition with a cross-fade.
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Finishing removes onboarding from the back stack, so Back from MainActivity
                    // does not return here.
                    getActivity().finish();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
        });

        // The indicator makes itself the pager's listener in setViewPager, so page changes are
        // observed through the indicator instead of the pager.
        pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Compares against the adapter's count rather than a fixed index, so the label
                // stays right if pages are added.
                btnNext.setText(position == pager.getAdapter().getCount() - 1 ? R.string.finish : R.string.next);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private class OnboardingPagerAdapter extends PagerAdapter {

        /**
         * Parallel to textArray by index. getCount uses this array's length, so textArray must be
         * at least as long.
         */
        private int[] images =
                {       R.drawable.onboarding01,
                        R.drawable.onboarding02,
                        R.drawable.onboarding03,
                        R.drawable.onboarding04
                };

        private int[] textArray =
                {
                        R.string.onboarding_01,
                        R.string.onboarding_02,
                        R.string.onboarding_03,
                        R.string.onboarding_04
                };

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View page = LayoutInflater.from(getActivity()).inflate(R.layout.view_onboarding, container, false);
            // The page view is added to the container here because this adapter manages its own
            // views; destroyItem removes the same view.
            container.addView(page, 0);
            ImageView image = (ImageView) page.findViewById(R.id.image1);
            TextView text = (TextView) page.findViewById(R.id.text1);
            // The text resources contain HTML markup, which Html.fromHtml renders as styled text.
            text.setText(Html.fromHtml(getResources().getString(textArray[position])));
            image.setImageResource(images[position]);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return (view == object);
        }
    }
}
