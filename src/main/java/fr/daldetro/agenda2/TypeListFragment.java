/*
 * Lists agenda types for a TypeFilter read from the fragment arguments and loads them off the main
 * thread with a TypeListQueryTask. Each load result replaces mTypes and mParentType, sorts them
 * when the filter asks for title order, refreshes the title bar and installs a new
 * TypeListAdapter. A tap opens a child type list for a type that has children, or an event list
 * for a leaf type or for the parent's "others" row. Only one query runs at a time: a refresh
 * during a load cancels that load and sets needsRefresh, and the callback that ends the task
 * starts the pending load.
 */
package fr.daldetro.agenda2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TypeFilter;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeListFragment extends AbstractDataRecyclerViewFragment {

	private static final Logger LOG = LoggerFactory.getLogger("TypeListFragment");

	protected static final int MENU_MAIN = Menu.FIRST;
	protected static final int MENU_REFRESH = Menu.FIRST + 1;

	protected TextView parentButton;
	protected Button sortButton;

	/**
	 * Set when a refresh arrives while a task is running; the callback that ends that task starts
	 * the next load and clears this flag.
	 */
	protected boolean needsRefresh;

	protected TypeFilter mFilter;
	protected AgendaType mParentType;
	protected AgendaType[] mTypes;

	/**
	 * Non-null while a load is running; each callback sets it back to null, so null means a new
	 * load can start at once.
	 */
	protected AsyncTask<TypeFilter, Void, AgendaTypeQueryTaskResult> mTypeQueryTask;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Main and Refresh items are not
		// added.
		setHasOptionsMenu(true);

		boolean showHeader = false;
		boolean showFooter = false;

		final Bundle arguments = getArguments();
		if (arguments != null) {
			mFilter = (TypeFilter) arguments.getSerializable("filter");

			showHeader = AgendaIntents.getShowHeaderExtra(arguments);
			showFooter = AgendaIntents.getShowFooterExtra(arguments);
		}
		// Without a filter the list gets an empty one, as the What tab does: the query then loads
		// every type, and the sort has a filter to read.
		if (mFilter == null) {
			mFilter = new TypeFilter();
		}

		// mParentType is still null at this point, so the title bar starts hidden until a load
		// returns a parent.
		final View view = initFragmentView(inflater, container, showHeader, showFooter);
		initButtons(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().invalidateOptionsMenu();
		// The first load starts only here because updateListAdapter needs getView and the
		// RecyclerView to exist.
		runTypeListQueryTask();
	}

	private void initButtons(final View view) {
		sortButton = view.findViewById(R.id.button_sort);
		// Sort stays disabled until a load ends with at least one type.
		disableButtons();
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = getContext();
				final CharSequence[] items = {context.getString(R.string.sort_title), context.getString(R.string.sort_distance)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.sort_dialog_title));
				// OK applies the value already stored in mFilter.sort by sorting again and
				// rebuilding the adapter; no new query is run.
				builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sortTypes();
						updateListAdapter();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// ignore
						}
					}
				});
				// Preselects the title entry when sort is "title", and the second entry for any
				// other value, including null.
				builder.setSingleChoiceItems(items, "title".equals(mFilter.sort) ? 0 : 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is written to the filter as soon as it is selected. OK only
						// applies it, and later loads sort with whatever value is stored.
						switch (which) {
							case 0:
								// title
								mFilter.sort = "title";
								break;
							case 1:
								// other
								mFilter.sort = "default";
								break;
						}
					}
				}).show();
			}
		});
	}

	private void disableButtons() {
		sortButton.setEnabled(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a running load from reporting to a fragment that has been
		// destroyed.
		cancelTypeListQueryTask();
	}

	private View initFragmentView(LayoutInflater inflater, ViewGroup container, boolean showHeader, boolean showFooter) {

		final View view = inflater.inflate(R.layout.type_list_fragment_view, container, false);

		// header
		showHeader(view, showHeader);
		// footer
		showFooter(view, showFooter);
		// titre
		showTitleBar(view);

		return view;
	}

	private void showTitleBar(View view) {
		View parentLayout = view.findViewById(R.id.title_bar_layout);
		// Layouts without a title bar skip this. It runs again after each load so that it follows
		// mParentType.
		if (null != parentLayout) {
			if (null == mParentType) {
				parentLayout.setVisibility(View.GONE);
			} else {
				parentButton = view.findViewById(R.id.button_parent);
				parentButton.setText(mParentType.getLibelles().get(0).getValue());
				parentLayout.setVisibility(View.VISIBLE);
				parentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						parentClick(view);
					}
				});
			}
		}
	}

	public void parentClick(View view) {
		if (null != mParentType) {
			// on click sur titre de type : on affiche la liste des événements de ce type
			Intent intent = new Intent(this.getContext(), EventListFragmentActivity.class);
			EvenementFilter filter = new EvenementFilter();

			// The event filter takes the parent id first and then each listed type's id; with
			// parent 7 and types 3 and 5 it becomes ["7","3","5"].
			String[] ids = new String[mTypes.length + 1];
			ids[0] = String.valueOf(mParentType.getId());
			int i = 1;
			for (AgendaType type : mTypes) {
				ids[i] = String.valueOf(type.getId());
				i++;
			}
			filter.idTypes = ids;
			intent.putExtra("filter", filter);

			// on donne un titre à afficher
			intent.putExtra("title", mParentType.getLibelles().get(0).getValue());

			startActivity(intent);
		}
	}

	protected void refreshButtonsState() {
		// Sorting is offered only when the list is not empty.
		final boolean hasTypes = (mTypes != null && mTypes.length > 0);
		sortButton.setEnabled(hasTypes);
	}

	protected void cancelTypeListQueryTask() {
		// annulation de la requête
		if (mTypeQueryTask != null) {
			mTypeQueryTask.cancel(true);
			mTypeQueryTask = null;
		}
	}

	protected void runTypeListQueryTask() {
		// When idle, a load starts now. When busy, the running task is cancelled and the load is
		// deferred; its onCancel sets mTypeQueryTask to null and calls this again, which then
		// starts the new task.
		if (mTypeQueryTask == null) {
			executeTypeListQueryTask();
			needsRefresh = false;
		} else {
			mTypeQueryTask.cancel(true);
			needsRefresh = true;
		}
	}

	protected void executeTypeListQueryTask() {
		final FragmentActivity activity = getActivity();
		// The progress indicator and the disabled sort button last for the whole load; each of the
		// three callbacks resets them.
		activity.setProgressBarIndeterminateVisibility(true);
		disableButtons();
		mTypeQueryTask = new TypeListQueryTask(mAgendaDataHelper, new TypeQueryCallback() {
			@Override
			public void onSuccess(List<AgendaType> types, AgendaType parent) {
				// A null list keeps the previous types and adapter, but the load still ends
				// normally below.
				if (updateTypes(types, parent)) {
					updateListAdapter();
				}
				activity.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				// Cleared before the deferred reload so that runTypeListQueryTask starts a new
				// task instead of cancelling this finished one.
				mTypeQueryTask = null;
				if (needsRefresh) {
					runTypeListQueryTask();
					needsRefresh = false;
				}
			}

			@Override
			public void onFailure(int errorCode) {
				Toast.makeText(getContext(), "Query failed.", Toast.LENGTH_LONG).show();
				activity.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				mTypeQueryTask = null;
				if (needsRefresh) {
					runTypeListQueryTask();
					needsRefresh = false;
				}
			}

			@Override
			public void onCancel() {
				activity.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				mTypeQueryTask = null;
				if (needsRefresh) {
					runTypeListQueryTask();
					needsRefresh = false;
				}
			}
		}).execute(mFilter);
	}

	private boolean updateTypes(List<AgendaType> types, AgendaType parent) {
		if (types != null) {
			mParentType = parent;
			// Kept as an array so that sorting and position lookups work on one fixed snapshot.
			mTypes = types.toArray(new AgendaType[0]);
			sortTypes();
			return true;
		}
		return false;
	}

	protected void sortTypes() {
		if (mFilter != null && "title".equals(mFilter.sort)) {
			// Sorts in place by first label; equal labels are ordered by descending id.
			Arrays.sort(mTypes, new TypeTitleComparator());
		}
	}

	protected void updateListAdapter() {
		View view = getView();
		if (view != null) {
			showTitleBar(view);
		} else {
			LOG.warn("View shouldn't be null!");
		}

		RecyclerView recyclerView = getRecyclerView();
		if (null != recyclerView) {
			// A new adapter is built on each update from the current arrays, with this fragment as
			// the click listener.
			recyclerView.setAdapter(new TypeListAdapter(getActivity(), this, mTypes, mParentType));
		} else {
			LOG.warn("RecyclerView shouldn't be null!");
		}
	}

	@Override
	public void onListItemClick(int pos) {
		doView(pos);
	}

	protected void doView(int position) {
		Intent intent;
		// clic sur "autres"
		if (position == mTypes.length) {
			intent = new Intent(getContext(), EventListFragmentActivity.class);
			EvenementFilter filter = new EvenementFilter();
			filter.idTypes = new String[]{String.valueOf(mParentType.getId())};
			intent.putExtra("filter", filter);
			String value = mParentType.getLibelles().get(0).getValue();
			intent.putExtra("title", getText(R.string.others) + " " + value);
			trackEvent("Types", "Click", mParentType.getId() + "-" + value, 0);
		} else {
			final AgendaType type = mTypes[position];
			String value = type.getLibelles().get(0).getValue();
			// A type with children opens another type list filtered by pkPere and passes no title
			// extra, so that screen shows its default title.
			if (type.hasChildren()) {
				intent = new Intent(getContext(), TypeListFragmentActivity.class);
				TypeFilter filter = new TypeFilter();
				filter.pkPere = type.getId();
				intent.putExtra("filter", filter);
			} else {
				intent = new Intent(getContext(), EventListFragmentActivity.class);
				EvenementFilter filter = new EvenementFilter();
				filter.idTypes = new String[]{String.valueOf(type.getId())};
				intent.putExtra("filter", filter);
				intent.putExtra("title", value);
			}
			trackEvent("Types", "Click", type.getId() + "-" + value, 0);
		}
		startActivity(intent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_MAIN, Menu.NONE, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_MAIN:
				doMain();
				return true;
			case MENU_REFRESH:
				doRefresh();
				return true;
			default:
				break;
		}
		return false;
	}

	protected void doRefresh() {
		trackEvent("Types", "Select", "Refresh", 0);
		runTypeListQueryTask();
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.type_list;
	}
}
