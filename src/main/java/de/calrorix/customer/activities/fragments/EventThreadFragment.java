/*
 * Lists message threads loaded from the backend and opens the chat for a tapped thread. The list
 * is fetched again when a MessagePushEvent arrives on the default EventBus or when the chat screen
 * returns. Registration happens in onViewCreated and is undone in onDestroyView, so events are
 * received only while the view exists.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import de.calrorix.customer.R;
import de.calrorix.customer.adapters.EventThreadAdapter;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.events.MessagePushEvent;
import de.calrorix.customer.backend.models.EventThread;
import de.calrorix.customer.backend.requests.EventThreadRequest;
import de.calrorix.customer.helpers.IntentFactory;

import roboguice.inject.InjectView;

public class EventThreadFragment extends SpicedFragment {

	private static final int REQUEST_CHAT_DETAIL = 1;

	@InjectView(R.id.list)
	private ListView messageThreadList;
	private EventThreadAdapter eventThreadAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_thread, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// EventBus finds onEvent(MessagePushEvent) by its method name. This call is paired with
		// unregister in onDestroyView.
		EventBus.getDefault().register(this);

		eventThreadAdapter = new EventThreadAdapter(getActivity());
		messageThreadList.setAdapter(eventThreadAdapter);
		messageThreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The thread comes from the row's tag rather than from the adapter, and rows
				// without a tag are ignored.
				EventThread thread = (EventThread) view.getTag();
				if (thread != null) {
					startActivityForResult(IntentFactory.messagingIntent(getActivity(), thread.getMerchant_profile()), REQUEST_CHAT_DETAIL);
				}
			}
		});

		// Initial load. The listener fills the adapter when the result arrives.
		execute(new EventThreadRequest(getActivity()), new EventThreadListener());
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	private class EventThreadListener extends ErrorHandlingRequestListener<EventThread.EventThreads> {

		public EventThreadListener() {
			super(EventThreadFragment.this.getActivity());
		}

		@Override
		public void handleRequestSuccess(EventThread.EventThreads eventThreads) {

			// Replaces all threads with the response and then redraws the list.
			eventThreadAdapter.setThreads(eventThreads);
			eventThreadAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after any return from the chat screen, whatever the result code.
		if (requestCode == REQUEST_CHAT_DETAIL) {
			reload();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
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
		fadeToColor(getResources().getColor(R.color.section_messaging), getResources().getColor(R.color.section_messaging_accent));
		setAlpha(1);
		Activity activity = getActivity();
		if (activity != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null)
				actionBar.setTitle(R.string.messages);
		}
	}

	/**
	 * Every push event reloads the full thread list.
	 */
	public void onEvent(MessagePushEvent event) {
		reload();
	}

	private void reload() {
		// The old threads are cleared before the new request, so the listener's result replaces
		// them entirely.
		eventThreadAdapter.setThreads(new EventThread.EventThreads());
		execute(new EventThreadRequest(getActivity()), new EventThreadListener());
	}
}
