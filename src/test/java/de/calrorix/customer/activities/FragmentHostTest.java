/*
 * Builds the search form's intent with IntentFactory.searchFormIntent and creates SearchActivity
 * from it, then checks that the SearchFormFragment in its container received the same Search as
 * its arguments, under EXTRA_CURRENT_SEARCH. Pending fragment transactions are executed first, so
 * the fragment is attached before it is looked up.
 */
package de.calrorix.customer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.calrorix.customer.Location;
import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.SearchFormFragment;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.helpers.IntentFactory;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest {

    @Test
    public void searchHostHandsTheIntentExtrasToItsFragmentAsArguments() {
        Search search = new Search(new Location(52.52f, 13.405f, 1, 0, "Berlin"), null, "haircut", false);
        Intent intent = IntentFactory.searchFormIntent(RuntimeEnvironment.getApplication(), search);

        // Only created, not started or resumed: the fragment's arguments must be in place from
        // creation onward.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).create().get();
        activity.getSupportFragmentManager().executePendingTransactions();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof SearchFormFragment);
        Search argument = (Search) fragment.getArguments().getSerializable(SearchFormFragment.EXTRA_CURRENT_SEARCH);
        assertEquals("haircut", argument.getTerm());
        assertEquals("Berlin", argument.getLocation().getText());
    }
}
