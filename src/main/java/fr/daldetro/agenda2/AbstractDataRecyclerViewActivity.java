/*
 * Data activity that sets up a vertical RecyclerView with dividers and follows its scroll state. A
 * scroll listener sets a flag on fling, clears it on idle and then calls onScrollIdle, which
 * subclasses may override; isScrolling exposes that flag. The header and footer helpers hide the
 * top and bottom bars of the activity layout.
 */
package fr.daldetro.agenda2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataRecyclerViewActivity extends AbstractDataActivity implements ListItemClickListener, ScrollingListener {

	private static final Logger	LOG	= LoggerFactory.getLogger("AbstractDataRecyclerViewActivity");

	protected RecyclerView		mRecyclerView;

	/**
	 * True only while the list settles after a fling; a plain drag leaves it unchanged.
	 */
	private boolean				mScrolling;

	public AbstractDataRecyclerViewActivity() {
	}

	/**
	 * Call this after the content view is set, because findViewById must return the RecyclerView.
	 * Fixed size means adapter changes do not resize the list.
	 */
	public void initRecyclerView(int recyclerViewId) {
		mRecyclerView = findViewById(recyclerViewId);
		mRecyclerView.setHasFixedSize(true);
		// use a linear layout manager
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), layoutManager.getOrientation());
		mRecyclerView.addItemDecoration(dividerItemDecoration);
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	/**
	 * Requires initRecyclerView to have run first; until then mRecyclerView is null.
	 */
	protected void initScrollListener() {
		mRecyclerView.addOnScrollListener(mScrollListener);
	}

	/**
	 * This field is initialised at construction, so it already exists whenever initScrollListener
	 * runs.
	 */
	private final RecyclerView.OnScrollListener	mScrollListener	= new RecyclerView.OnScrollListener() {

																	@Override
																	public void onScrollStateChanged(RecyclerView view, int scrollState) {
																		switch (scrollState) {
																			case RecyclerView.SCROLL_STATE_IDLE:
																				mScrolling = false;
																				onScrollIdle(view);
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

	@Override
	public void onScrollIdle(ViewGroup view) {
	}

	@Override
	public boolean isScrolling() {
		return mScrolling;
	}

	/**
	 * This only hides: false sets the top bar GONE, unlike the footer bar, which stays INVISIBLE
	 * and keeps its space.
	 */
	protected void showHeader(boolean yesNo) {
		if (!yesNo) {
			final View topControlBar = findViewById(R.id.top_control_bar);
			if (topControlBar != null) {
				topControlBar.setVisibility(View.GONE);
			}
		}
	}

	protected void showFooter(boolean yesNo) {
		if (!yesNo) {
			final View bottomControlBar = findViewById(R.id.bottom_control_bar);
			if (bottomControlBar != null) {
				bottomControlBar.setVisibility(View.INVISIBLE);
				final View bottomControlLayout = findViewById(R.id.bottom_control_layout);
				if (bottomControlLayout != null) {
					bottomControlLayout.setVisibility(View.GONE);
				}
			}
		}
	}

}
