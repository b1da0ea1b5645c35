/*
 * RecyclerView adapter for the place list: each row shows a place's name, event count and town,
 * plus a distance and a compass arrow when a current location and the place's geo info are both
 * known. The location and heading are held by the adapter and read when rows are bound.
 * refreshGeoInfos swaps in new places, location and heading and then asks only the rows that have
 * geo info to redraw. It does this with the place as a payload, so the payload overload of
 * onBindViewHolder updates just the distance and compass, not the whole row. Row taps go to the
 * ListItemClickListener given to the constructor.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.daldetro.agenda.model.AgendaDataHelperV2;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.utils.GeoUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceListAdapter extends RecyclerView.Adapter<PlaceListAdapter.ViewHolder>
		implements ListViewAdapter<PlaceListAdapter.ViewHolder> {

	private static final Logger LOG = LoggerFactory.getLogger("PlaceListAdapter") ;

	private final Context         mActivity;
	private final AgendaDataHelperV2 mDataHelper;
	private final DrawableManager mDrawableManager;
    private final ListItemClickListener mClickListener;

	private AgendaLieu[] mLieux;
	/**
	 * Null while no location is known. While null, every row hides its distance and compass.
	 */
	private Location       mCurrentLocation;
	/**
	 * The device heading in degrees, taken away from each place's bearing so that the compass
	 * arrow points relative to the way the device faces.
	 */
	private float          mAngle;

	private final LayoutInflater mInflater;

	private final Bitmap   mDefaultIcon;

	/**
	 * ListView form (setListAdapter): the ListView reports taps.
	 */
	public PlaceListAdapter(Context activity, AgendaDataHelperV2 dataHelper, DrawableManager drawableManager,
			AgendaLieu[] lieux, Location currentLocation, float angle) {
		// Passes a null click listener, so taps must be handled by the ListView; onClick on a row
		// calls this listener.
		this(activity, null, dataHelper, drawableManager, lieux, currentLocation, angle);
	}

	public PlaceListAdapter(Context activity, ListItemClickListener clickListener, AgendaDataHelperV2 dataHelper,
			DrawableManager drawableManager,  AgendaLieu[] lieux, Location currentLocation,
			float angle) {
		this.mActivity = activity;
		this.mClickListener = clickListener;
		this.mDataHelper = dataHelper;
		this.mDrawableManager = drawableManager;

		this.mLieux = lieux;

		this.mCurrentLocation = currentLocation;
		this.mAngle = angle;
		this.mInflater = LayoutInflater.from(activity);

		Resources resources = activity.getResources();
		mDefaultIcon = BitmapFactory.decodeResource(resources, R.drawable.empty);
	}

	@Override
	public PlaceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.place_list_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(PlaceListAdapter.ViewHolder holder, int position) {
		// Full bind, used when a row is first shown or when a change has no payload that the
		// overload below understands.
		holder.bind(mLieux[position], position);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position, List<Object> payloads) {
		// Only the first payload is checked; a place there means a geo refresh from
		// refreshGeoInfos, and anything else falls back to a full bind through the base method.
		if (!payloads.isEmpty() && payloads.get(0) instanceof AgendaLieu) {
			AgendaLieu lieu = (AgendaLieu) payloads.get(0);
			holder.refreshGeoInfos(lieu);
		} else {
			super.onBindViewHolder(holder, position, payloads);
		}
	}

	@Override
	public int getItemCount() {
		return mLieux.length;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, so an id stays with its position even when the array is
		// replaced with places in a different order.
		return position;
	}

	/**
	 * ListView form: the rows take the new heading when the ListView redraws them.
	 */
	public void setAngle(float angle) {
		this.mAngle = angle;
	}

    public void refreshGeoInfos(AgendaLieu[] lieux, Location currentLocation, float angle) {
        this.mLieux = lieux;

        this.mCurrentLocation = currentLocation;
        this.mAngle = angle;

        // Places with no geo info get no notification, so their rows keep whatever distance and
        // compass they showed before until something else rebinds them.
        for (int i = 0; i < mLieux.length; i++) {
            AgendaLieu lieu = mLieux[i];
            if (lieu.getGeoInfo() != null) {
                notifyItemChanged(i, lieu);
            }
        }
    }

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView title;

		TextView total;

		TextView location;

		TextView distance;

		CompassView compass;

		ImageView icon;

		public ViewHolder(View view) {
			super(view);

			this.title = (TextView) view.findViewById(R.id.title);
			this.total = (TextView) view.findViewById(R.id.total);
			this.location = (TextView) view.findViewById(R.id.location);
			this.distance = (TextView) view.findViewById(R.id.distance);
			this.compass = (CompassView) view.findViewById(R.id.compass);
			this.icon = (ImageView) view.findViewById(R.id.icon);

			view.setOnClickListener(this);
		}

		public void bind(AgendaLieu lieu, int position) {
            LOG.debug("getView(" + position + ") : " + lieu.getId() + " - "+ lieu.getNom());

			title.setText(lieu.getNom());
			// The count is written with a leading space, for example 12 becomes " 12".
			total.setText(String.format(" %d", lieu.getCount()));

            String localite = lieu.getAdresse().getLocalite();

            location.setText(localite);

			processGeoInfos(lieu);
		}

		public void refreshGeoInfos(AgendaLieu lieu) {
			processGeoInfos(lieu);

			// The views are invalidated so that the new angle and distance are drawn even if their
			// visibility did not change.
			compass.invalidate();
			distance.invalidate();
		}

		private void processGeoInfos(AgendaLieu lieu) {
			// With no known location every row hides both views, even for places that have geo
			// info.
			if (mCurrentLocation == null) {
				hideGeoInfos();
			} else if (lieu.getGeoInfo() != null) {
				displayGeoInfos(lieu);
			} else {
				hideGeoInfos();
			}
		}

		private boolean displayGeoInfos(AgendaLieu lieu) {
			boolean displayed = false;
			try {

                AgendaLieu.GeoInfo geoInfo = lieu.getGeoInfo();
                String strDistance = GeoUtils.prettyDistance(geoInfo.getDistance());
                distance.setText(String.format("%s ", strDistance));
                distance.setVisibility(View.VISIBLE);

                // For example, a bearing of 90 with a heading of 30 turns the arrow 60 degrees.
                compass.setAngle(geoInfo.getBearing() - mAngle);
                compass.setVisibility(View.VISIBLE);
                displayed = true;

			} catch (Exception e) {
				LOG.error(e.toString(), e);
			}

			return displayed;
		}

		private void hideGeoInfos() {
			// INVISIBLE keeps the views' space in the row, so the layout does not shift when the
			// distance appears or disappears.
			distance.setVisibility(View.INVISIBLE);
			compass.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION (-1) while the list is changing, and that
			// value is passed on unchanged.
			int position = getAdapterPosition();
			mClickListener.onListItemClick(position);
		}
	}
}
