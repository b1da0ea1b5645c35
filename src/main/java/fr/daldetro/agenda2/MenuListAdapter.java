package fr.daldetro.agenda2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists menu items: the label in R.id.text, and the icon in R.id.icon when the row has one (hidden
 * when the item has no icon).
 */
public class MenuListAdapter extends RecyclerView.Adapter<MenuListAdapter.ViewHolder>
		implements ListViewAdapter<MenuListAdapter.ViewHolder> {

	private ListItemClickListener mClickListener;
	private MenuListItem[] mItems;
	private int mLayout;

	private LayoutInflater mInflater;

	/**
	 * Rows use R.layout.menu_item.
	 */
	public MenuListAdapter(Context context, ListItemClickListener clickListener, MenuListItem[] items) {
		this(context, clickListener, items, R.layout.menu_item);
	}

	/**
	 * ListView form (setListAdapter): the ListView reports taps.
	 */
	public MenuListAdapter(Context context, MenuListItem[] items) {
		this(context, null, items);
	}

	public MenuListAdapter(Context context, MenuListItem[] items, int layout) {
		this(context, null, items, layout);
	}

	public MenuListAdapter(Context context, ListItemClickListener clickListener, MenuListItem[] items, int layout) {
		mClickListener = clickListener;
		mItems = items;
		mLayout = layout;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(mInflater.inflate(mLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.bind(mItems[position]);
	}

	@Override
	public int getItemCount() {
		return mItems.length;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView text;
		ImageView icon;

		public ViewHolder(View itemView) {
			super(itemView);
			this.text = itemView.findViewById(R.id.text);
			this.icon = itemView.findViewById(R.id.icon);

			itemView.setOnClickListener(this);
		}

		public void bind(MenuListItem item) {
			this.text.setText(item.getLabel());
			if (this.icon != null) {
				if (item.getIcon() != null) {
					this.icon.setImageDrawable(item.getIcon());
					this.icon.setVisibility(View.VISIBLE);
				} else {
					this.icon.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// May be RecyclerView.NO_POSITION (-1) during layout changes, passed on as is.
			mClickListener.onListItemClick(getAdapterPosition());
		}
	}
}
