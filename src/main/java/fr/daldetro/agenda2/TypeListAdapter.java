/*
 * Adapts an array of agenda types to a RecyclerView, with an optional extra last row for the
 * parent type. Each row shows the first label of a type and a count. Taps are passed by adapter
 * position to the listener, which TypeListFragment uses to choose the next screen.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.daldetro.agenda.model.AgendaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeListAdapter extends RecyclerView.Adapter<TypeListAdapter.ViewHolder>
		implements ListViewAdapter<TypeListAdapter.ViewHolder> {
	private static final Logger LOG = LoggerFactory.getLogger("TypeListAdapter");

	private Context mActivity;
	private ListItemClickListener mClickListener;
	private AgendaType[] mTypes;
	private AgendaType mParent;
	private boolean mHasParent;

	private LayoutInflater mInflater;

	/**
	 * ListView form (setListAdapter): the ListView reports taps.
	 */
	public TypeListAdapter(Context activity, AgendaType[] types, AgendaType parent) {
		this(activity, null, types, parent);
	}

	public TypeListAdapter(Context activity, ListItemClickListener clickListener, AgendaType[] types, AgendaType parent) {
		mActivity = activity;
		mClickListener = clickListener;
		mTypes = types;
		mParent = parent;
		// The extra row exists only when there is a parent with a count above zero; getItemCount
		// and onBindViewHolder both depend on this, and position mTypes.length is that row.
		mHasParent = mParent != null && mParent.getCount() > 0;
		this.mInflater = LayoutInflater.from(activity);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(mInflater.inflate(R.layout.type_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AgendaType type;
		int count;
		String title;

		// The row after the last type is the parent's "others" row. It shows the parent's own
		// getCount after the others text, while normal rows show getTotalCount. With 3 types and a
		// parent, position 3 binds the parent.
		if (position == mTypes.length) {
			type = mParent;
			count = type.getCount();
			title = mActivity.getText(R.string.others) + " ";
			title = title + type.getLibelles().get(0).getValue();
		} else {
			type = mTypes[position];
			count = type.getTotalCount();
			title = type.getLibelles().get(0).getValue();
		}

		holder.bind(type, title, count, position);
	}

	@Override
	public int getItemCount() {
		// For example, 4 types and a parent with count 5 give 5 rows; a parent with count 0 gives
		// 4 rows.
		int count = mTypes.length;
		if (mHasParent) {
			return count + 1;
		} else {
			return count;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions.
		return position;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView title;
		TextView total;

		public ViewHolder(View itemView) {
			super(itemView);
			this.title = itemView.findViewById(R.id.title);
			this.total = itemView.findViewById(R.id.total);

			itemView.setOnClickListener(this);
		}


		public void bind(AgendaType type, String title, int count, int position) {
			LOG.debug("getView(" + position + ") : " + type.getId() + " - " + title);

			this.title.setText(title);
			// The leading space is part of the displayed total.
			this.total.setText(String.format(" %d", count));
		}

		@Override
		public void onClick(View v) {
			// The adapter position is passed on, so the listener resolves it against the same
			// array, and mTypes.length stands for the parent row.
			int clickedPosition = getAdapterPosition();
			mClickListener.onListItemClick(clickedPosition);
		}
	}
}
