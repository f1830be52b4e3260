/*
 * Shows favourite merchants read from disk under the key "favorites", with rows that can be
 * dismissed by swiping right. Tapping a normal merchant opens its detail screen, and coming back
 * from it reloads the list from disk. A touch listener watches for gestures that end on a
 * different row than they began, or off all rows, and then removes every DeletedMerchant entry
 * from the adapter. Each gesture is then passed on to the swipe listener. When the list is empty,
 * the empty view's action loads page 1.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.adapters.MerchantAdapter;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Merchants;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.DeletedMerchant;
import de.calrorix.customer.views.ListViewTouchListenerWithSwipeDismiss;
import de.calrorix.customer.views.SwipeDismissListView;
import de.calrorix.customer.views.SwipeDismissListViewTouchListenerWithUndo;

import java.util.List;

import roboguice.inject.InjectView;

public class FavoritesFragment extends BaseFragment {

	private static final int REQUEST_DETAIL = 1;

	@InjectView(R.id.list)
	private SwipeDismissListView merchantList;
	private SwipeDismissListViewTouchListenerWithUndo swipeDismissTouchListener = null;

	@InjectView(R.id.empty_action)
	private View emptyAction;
	@InjectView(R.id.empty_hint)
	private View emptyHint;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		updateColor();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			updateColor();
	}

	@Override
	public void updateColor() {
		fadeToColor(getResources().getColor(R.color.section_favorites), getResources().getColor(R.color.section_favorites_accent));
		setAlpha(1);
		Activity activity = getActivity();
		if (activity != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null)
				actionBar.setTitle(R.string.favorites);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// default action, when the list is empty
		emptyAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).loadPage(1);

			}
		});

		// Every row may be dismissed, only to the right. The dismissed position is removed from
		// whichever MerchantAdapter the list holds at that moment.
		swipeDismissTouchListener =
				new SwipeDismissListViewTouchListenerWithUndo(merchantList,
						new ListViewTouchListenerWithSwipeDismiss.DismissCallbacks() {

							@Override
							public boolean canDismiss(int position) {
								return true;
							}

							@Override
							public void onDismiss(ListView listView, boolean wasLeft, int[] reverseSortedPositions) {

								MerchantAdapter merchantAdapter = (MerchantAdapter) listView.getAdapter();

								int indexInTheList = reverseSortedPositions[0];

								merchantAdapter.removeMerchant(indexInTheList);
							}
						}, R.id.dismissable
						, null
						, SwipeDismissListViewTouchListenerWithUndo.DIRECTIONS.RIGHT);

		merchantList.setEmptyView(emptyHint);
		// Scroll events go to the swipe listener's own scroll listener.
		merchantList.setOnScrollListener(swipeDismissTouchListener.makeScrollListener());

		merchantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Only rows of type NORMAL_MERCHANT open details. The merchant is read from the
				// row's tag.
				if (adapterView.getAdapter().getItemViewType(position) == MerchantAdapter.NORMAL_MERCHANT) {
					Merchant merchant = (Merchant) view.getTag();
					startActivityForResult(IntentFactory.merchantDetailIntent(getActivity(), merchant.getId(), null), REQUEST_DETAIL);
				}
			}
		});

		// Called after the swipe listener is created and before the touch listener is set, so the
		// list has an adapter before gestures arrive.
		loadFavorites();

		merchantList.setOnTouchListener(new View.OnTouchListener() {

			float downX = 0;
			float downY = 0;

			// -2 means unset. pointToPosition returns -1 when the point is over no row.
			int positionOfViewDown = -2;
			int positionOfViewUp = -2;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ListView list = (ListView) view;

				//Know what kind of event was triggered
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();

					//which item was touched
					positionOfViewDown = list.pointToPosition((int) event.getX(), (int) event.getY());

				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {

					positionOfViewUp = list.pointToPosition((int) event.getX(), (int) event.getY());

					//calculate diffenrence between down and up
					float diffX = Math.abs(downX - event.getX());
					float diffY = Math.abs(downY - event.getY());

					// A gesture counts as movement once either axis moves more than 30 px. For
					// example, going down at (100,200) and up at (100,250) gives diffY 50.
					if (diffX > 30 || diffY > 30) {
						//it is a movement:

						//only if the items are not the same or if both positions are -1
						if ((positionOfViewDown != positionOfViewUp) || (positionOfViewDown == -1 && positionOfViewUp == -1)) {
							// The indices and coordinates are reset only after a purge, so the
							// next gesture starts fresh.
							deleteDeletedMerchants();

							//reset indices
							positionOfViewUp = -2;
							positionOfViewDown = -2;

							downX = 0;
							downY = 0;
						}
					}
				}

				// Every event still reaches the swipe listener, and its return value decides
				// whether the event is consumed.
				return swipeDismissTouchListener.onTouch(view, event);
			}

			private void deleteDeletedMerchants() {
				MerchantAdapter merchantAdapter = (MerchantAdapter) merchantList.getAdapter();

				// Walks backwards so that removals do not shift indices that have not been visited
				// yet.
				for (int j = merchantAdapter.getCount() - 1; j >= 0; j--) {
					if (merchantAdapter.getItem(j) instanceof DeletedMerchant) {
						merchantAdapter.removeMerchant(j);
					}
				}
			}
		});
	}

	private void loadFavorites() {

		// A new adapter is built on each load. If nothing is stored on disk, the list comes out
		// empty.
		MerchantAdapter merchantAdapter = new MerchantAdapter(getActivity());
		Merchants merchants = new Merchants();

		List<Merchant> favorites = (List<Merchant>) Backend.readFromDisk(getActivity(), "favorites");
		if (favorites != null) {
			merchants.addAll(favorites);
		}

		merchantAdapter.set(merchants);
		merchantList.setAdapter(merchantAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DETAIL) {
			// Reloads from disk after any return from the detail screen, whatever the result code.
			loadFavorites();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
