/*
 * Recycler view fragment that owns a user-data helper, an agenda data helper and a drawable
 * manager from attach to detach. Its header, footer and title bar helpers hide or fill views
 * inside a given root. doUpdate starts an update check through ActivityUtils, and a flag blocks a
 * second check until the callback reports updated, failed or canceled.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataRecyclerViewFragment extends AbstractRecyclerViewFragment {

	private static final Logger		LOG	= LoggerFactory.getLogger("AbstractDataRecyclerViewFragment");

	protected SQLiteUserDataHelper	mUserDataHelper;

	protected AgendaDataHelperV2SQL	mAgendaDataHelper;

	protected DrawableManager		mDrawableManager;

	private boolean					mUpdating;

	public AbstractDataRecyclerViewFragment() {
		mUpdating = false;
	}

	/**
	 * Runs after the base class has loaded settings and the tracker; each attach creates fresh
	 * helper instances.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mUserDataHelper = new SQLiteUserDataHelper(context);
		mAgendaDataHelper = new AgendaDataHelperV2SQL(context);
		mDrawableManager = new DrawableManager(context);
	}

	/**
	 * The base detach runs first and finishes the tracker. Closing then nulling each helper means
	 * a repeated detach does nothing further.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if (mUserDataHelper != null) {
			mUserDataHelper.close();
			mUserDataHelper = null;
		}
		if (mAgendaDataHelper != null) {
			mAgendaDataHelper.close();
			mAgendaDataHelper = null;
		}
		if (mDrawableManager != null) {
			mDrawableManager.close();
			mDrawableManager = null;
		}
	}

	/**
	 * False sets the top bar GONE; true leaves it as it is.
	 */
	protected void showHeader(View view, boolean yesNo) {
		if (!yesNo) {
			final View topControlBar = view.findViewById(R.id.top_control_bar);
			if (topControlBar != null) {
				topControlBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The bar stays INVISIBLE and keeps its space, while its enclosing layout is set GONE.
	 */
	protected void showFooter(View view, boolean yesNo) {
		if (!yesNo) {
			final View bottomControlBar = view.findViewById(R.id.bottom_control_bar);
			if (bottomControlBar != null) {
				bottomControlBar.setVisibility(View.INVISIBLE);
				final View bottomControlLayout = view.findViewById(R.id.bottom_control_layout);
				if (bottomControlLayout != null) {
					bottomControlLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	protected void showTitleBar(View view, String title) {
		final View layout = view.findViewById(R.id.title_bar_layout);
		if (layout != null) {
			if (TextUtils.isEmpty(title)) {
				layout.setVisibility(View.GONE);
			} else {
				final TextView textView = view.findViewById(R.id.title_bar_text);
				textView.setText(title);
				layout.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void startSelectionActivity() {
		ActivityUtils.startSelectionActivity(getActivity(), mUserDataHelper);
	}

	/**
	 * Every callback outcome clears the flag; if none is called, the flag stays set and later
	 * calls are ignored.
	 */
	protected void doUpdate() {
		if (!mUpdating) {
			mUpdating = true;
			ActivityUtils.checkForUpdate(getActivity(), "http://agenda.example/iphone/update.php", mAgendaDataHelper, mDrawableManager, mSettings, new UpdateCallback() {

				@Override
				public void updated() {
					mUpdating = false;
				}

				@Override
				public void failed(Exception ex) {
					mUpdating = false;
				}

				@Override
				public void canceled() {
					mUpdating = false;
				}
			});
		}
	}
}
