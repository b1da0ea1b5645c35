package fr.daldetro.agenda2;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The ListView form of a RecyclerView adapter, for the old ListActivity screens (setListAdapter).
 * Rows are made and bound by the adapter's own onCreateViewHolder and onBindViewHolder; the
 * ListView handles taps (onListItemClick) and long presses (context menu) itself.
 */
interface ListViewAdapter<VH extends RecyclerView.ViewHolder> extends ListAdapter {

	VH onCreateViewHolder(ViewGroup parent, int viewType);

	void onBindViewHolder(VH holder, int position);

	int getItemCount();

	@Override
	@SuppressWarnings("unchecked")
	default View getView(int position, View convertView, ViewGroup parent) {
		VH holder = convertView == null ? onCreateViewHolder(parent, 0) : (VH) convertView.getTag();
		onBindViewHolder(holder, position);
		holder.itemView.setTag(holder);
		// The holder's own row listeners are for RecyclerView positions: the ListView takes over.
		holder.itemView.setOnClickListener(null);
		holder.itemView.setOnLongClickListener(null);
		holder.itemView.setClickable(false);
		holder.itemView.setLongClickable(false);
		return holder.itemView;
	}

	@Override
	default int getCount() {
		return getItemCount();
	}

	/**
	 * Rows are bound by position; the adapters keep no item list of the ListView kind.
	 */
	@Override
	default Object getItem(int position) {
		return null;
	}

	@Override
	default int getViewTypeCount() {
		return 1;
	}

	@Override
	default boolean isEmpty() {
		return getItemCount() == 0;
	}

	@Override
	default boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	default boolean isEnabled(int position) {
		return true;
	}

	/**
	 * A new adapter is set for each new content, so the ListView is never told of changes.
	 */
	@Override
	default void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	default void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
