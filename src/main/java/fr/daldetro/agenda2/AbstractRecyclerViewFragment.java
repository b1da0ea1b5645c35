/*
 * Base fragment that finds a RecyclerView in its view, gives it a vertical layout with dividers
 * and follows its scroll state. The list id comes from the RECYCLER_VIEW_ID argument, or from
 * getRecyclerViewId when that argument is absent or zero. Setup happens in onViewCreated. Scroll
 * idle events and item clicks are passed to the host activity when it implements the matching
 * listener.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRecyclerViewFragment extends AbstractFragment implements ListItemClickListener, ScrollingListener {

	private static final Logger				LOG					= LoggerFactory.getLogger("AbstractRecyclerViewFragment");
	
	/**
	 * Bundle key for an int view id that overrides getRecyclerViewId.
	 */
	public static final String 				RECYCLER_VIEW_ID	= "recyclerViewId";

	private int                             mListId;
	
	private RecyclerView                    mRecyclerView;

	private boolean                         mScrolling;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing key reads as 0 and falls back to the subclass id. For example, no arguments at
		// all and a bundle without the key both use getRecyclerViewId.
		final Bundle args = getArguments();
		if (args != null) {
			mListId = args.getInt(RECYCLER_VIEW_ID);
			if (mListId == 0) {
				mListId = getRecyclerViewId();
			}
		} else {
			mListId = getRecyclerViewId();
		}
	}

	/**
	 * Adds nothing to the base Fragment view; without a view, onViewCreated is not called and the
	 * list is never set up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A zero id skips all setup and leaves mRecyclerView null; initScrollListener is called
		// only inside this branch.
		if ((mListId != 0) && (getView() != null)) {
			mRecyclerView = getView().findViewById(mListId);
			mRecyclerView.setHasFixedSize(true);
			// use a linear layout manager
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(layoutManager);
			DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), layoutManager.getOrientation());
			mRecyclerView.addItemDecoration(dividerItemDecoration);

			initScrollListener();
		}
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	protected abstract int getRecyclerViewId();

	protected void initScrollListener() {
		mRecyclerView.addOnScrollListener(mScrollListener);
	}

	/**
	 * Forwards the idle list to the host activity only when that activity is a ScrollingListener.
	 */
	@Override
	public void onScrollIdle(ViewGroup view) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof ScrollingListener) {
			((ScrollingListener) activity).onScrollIdle(mRecyclerView);
		}
	}

	@Override
	public boolean isScrolling() {
		return mScrolling;
	}

	/**
	 * Settling sets the flag, and idle clears it and forwards the event. A drag alone leaves the
	 * flag unchanged, so isScrolling reports false during a slow drag.
	 */
	private final RecyclerView.OnScrollListener	mScrollListener	= new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			switch (scrollState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					mScrolling = false;
					onScrollIdle(mRecyclerView);
					LOG.debug("Scrolling stopped...");
					break;
				case RecyclerView.SCROLL_STATE_DRAGGING:
					LOG.debug("Scrolling touch...");
					break;
				case RecyclerView.SCROLL_STATE_SETTLING:
					mScrolling = true;
					LOG.debug("Scrolling fling...");
					break;
			}
		}

	};

	/**
	 * Forwards the clicked position to a listening host activity. When detached, getActivity is
	 * null, the instanceof check fails and the click is dropped.
	 */
	@Override
	public void onListItemClick(int position) {
		final FragmentActivity activity = getActivity();
		if (activity instanceof ListItemClickListener) {
			((ListItemClickListener) activity).onListItemClick(position);
		}
	}

}
