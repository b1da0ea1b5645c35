/*
 * Binds an array of events to RecyclerView rows that show the title, type label, date, place name
 * and a photo icon. When a device location is known and the place has geo info, a row also shows
 * the distance and a compass arrow. A full bind goes through ViewHolder.bind, while
 * refreshGeoInfos posts each event as a change payload so that only the distance and compass are
 * redrawn. Taps go to the ListItemClickListener. A long press stores the row position and opens
 * the row's context menu, and the owner reads the position back through getLongClickPosition.
 * Location and heading are adapter fields that holders read when they bind.
 */
package fr.daldetro.agenda2;

import android.content.Context;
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
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.AgendaPhoto;
import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.MultiLangString;
import fr.daldetro.utils.GeoUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ViewHolder>
        implements ListViewAdapter<EventListAdapter.ViewHolder> {

    private Context mActivity;
    private AgendaDataHelperV2 mDataHelper;
    private AgendaEvenement[] mEvents;
    private LayoutInflater mInflater;
    private ListItemClickListener mClickListener;
    private ScrollingListener mScrollingListener;
    private DrawableManager mDrawableManager;
    /**
     * Null means no known position, and every bound row then hides its distance and compass.
     */
    private Location mLocation;
    /**
     * The device heading, subtracted from each place's bearing to give the compass angle.
     */
    private float mAngle;
    /**
     * Decoded once per adapter and shown for any event without a photo URL.
     */
    private Bitmap mDefaultIcon;

    /**
     * Adapter position of the last long-pressed row. It stays 0 until the first long press and may
     * be RecyclerView.NO_POSITION (-1) if the pressed row was being removed.
     */
    private int mLongClickPosition;

    private static final Logger LOG = LoggerFactory.getLogger("EventListAdapter");

    /**
     * ListView form (setListAdapter): the ListView reports taps and long presses, and the context,
     * an old list screen, tells whether the list is scrolling.
     */
    public EventListAdapter(Context context, AgendaDataHelperV2 agendaDataHelper, DrawableManager drawableManager,
            AgendaEvenement[] events, Location location, float angle) {
        // The context must implement ScrollingListener or this cast throws ClassCastException. No
        // click listener is given here, so in this form taps come from the ListView rather than
        // ViewHolder.onClick.
        this(context, null, (ScrollingListener) context, agendaDataHelper, drawableManager, events, location, angle);
    }

    // data is passed into the constructor
    public EventListAdapter(
            Context context, ListItemClickListener clickListener, ScrollingListener scrollingListener,
            AgendaDataHelperV2 agendaDataHelper,
            DrawableManager drawableManager, AgendaEvenement[] events, Location location, float angle) {
        this.mActivity = context;
        this.mClickListener = clickListener;
        this.mScrollingListener = scrollingListener;
        this.mDataHelper = agendaDataHelper;
        this.mDrawableManager = drawableManager;
        this.mEvents = events;
        this.mLocation = location;
        this.mAngle = angle;
        this.mInflater = LayoutInflater.from(context);

        mDefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.event_list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view of each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // bind reads the adapter's current location and heading, so rows bound after
        // refreshGeoInfos use the new values.
        holder.bind(mEvents[position], position);

        // A fresh listener is set on each bind and cleared in onViewRecycled. It reads the
        // holder's position at press time, not the bound position, so it stays correct after items
        // move.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setLongClickPosition(holder.getAdapterPosition());
                holder.itemView.showContextMenu();
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, final List<Object> payloads) {
        // Only a first payload that is an AgendaEvenement, as sent by refreshGeoInfos, takes the
        // light path. An empty or different payload list falls back to a full bind, and if several
        // payloads were merged, only the first is read.
        if (payloads.isEmpty() || !(payloads.get(0) instanceof AgendaEvenement)) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            final AgendaEvenement ev = (AgendaEvenement)payloads.get(0);
            holder.refreshGeoInfos(ev);
        }
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // mEvents must not be null; its length is the row count.
        return mEvents.length;
    }

    /**
     * Replaces the array, location and heading, then notifies only the rows whose place has geo
     * info, passing the event as the payload. The new array is expected to hold the same events in
     * the same order: no insert, remove or full change is notified, and rows without geo info are
     * not notified.
     */
    public void refreshGeoInfos(final AgendaEvenement[] events, Location location, float angle) {
        this.mEvents = events;
        this.mLocation = location;
        this.mAngle = angle;

        for (int i = 0; i < mEvents.length; i++) {
            final AgendaEvenement ev = mEvents[i];
            final AgendaLieu lieu = ev.getLieu();
            if (lieu != null && lieu.getGeoInfo() != null) {
                notifyItemChanged(i, ev);
            }
        }
    }

    /**
     * ListView form: the rows take the new heading when the ListView redraws them.
     */
    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public int getLongClickPosition() {
        return mLongClickPosition;
    }

    public void setLongClickPosition(int longClickPosition) {
        this.mLongClickPosition = longClickPosition;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions rather than events.
        return position;
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView type;
        TextView date;
        TextView location;
        TextView distance;
        CompassView compass;
        ImageView icon;

        public ViewHolder(View itemView) {
            // Looks up the row's views once and makes the holder the row's tap listener.
            super(itemView);

            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);
            date = itemView.findViewById(R.id.date);
            location = itemView.findViewById(R.id.location);
            distance = itemView.findViewById(R.id.distance);
            compass = itemView.findViewById(R.id.compass);
            icon = itemView.findViewById(R.id.icon);

            itemView.setOnClickListener(this);
        }

        public void bind(final AgendaEvenement event, int position) {
            LOG.debug("getView(" + position + ") : " + event.getPK() + " - " + event.getTitre());

            title.setText(event.getTitre());

            // Shows the first label of the type. With no type id or no matching type, the type
            // text is cleared, so a recycled row does not keep the previous event's type.
            type.setText(null);
            if (event.getIdType() != null) {
                AgendaType agendaType = mDataHelper.getType(event.getIdType());
                if (agendaType != null) {
                    final List<MultiLangString> libelles = agendaType.getLibelles();
                    type.setText(libelles.get(0).getValue());
                }
            }

            String dateLabel = event.getDateLabel();
            date.setText(dateLabel);

            if (event.getLieu() == null) {
                // Cleared so a recycled row drops the previous place name.
                location.setText(null);
            } else {
                location.setText(event.getLieu().getNom());
            }

            processGeoInfos(event);

            // The icon's tag holds the URL last requested for this view. An unchanged URL skips
            // reloading, and a null URL clears the tag so the next URL is always loaded.
            // mScrollingListener must be non-null whenever an event has a photo URL.
            final String url = getPhotoUrl(event);
            if (url == null) {
                icon.setTag(null);
                icon.setImageBitmap(mDefaultIcon);
            } else {
                if (!url.equals(icon.getTag())) {
                    icon.setTag(url);

                    DrawableManager.displayImage(mDrawableManager, icon, url, 64, 64,
                                                 mScrollingListener.isScrolling());
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time and passed on unchecked; it can be NO_POSITION (-1)
            // for a row being removed.
            int position = getAdapterPosition();
            mClickListener.onListItemClick(position);
        }

        /**
         * The payload path: it redoes only the geo views and invalidates them so the compass
         * redraws at the new angle.
         */
        public void refreshGeoInfos(final AgendaEvenement event) {
            processGeoInfos(event);
            compass.invalidate();
            distance.invalidate();

        }

        private String getPhotoUrl(final AgendaEvenement event) {
            String url = null;
            AgendaPhoto photo = event.getPhoto();

            if (photo != null) {
                url = photo.getUrl();
            }
            return url;
        }

        private void processGeoInfos(final AgendaEvenement event) {
            // Geo views show only when both the device location and the place's geo info exist.
            // Otherwise they are set INVISIBLE, which keeps their space in the row.
            if (mLocation == null) {
                hideGeoInfos();
            } else {
                final AgendaLieu lieu = event.getLieu();
                if (lieu == null || lieu.getGeoInfo() == null) {
                    hideGeoInfos();
                } else {
                    displayGeoInfos(event);
                }
            }
        }

        private boolean displayGeoInfos(final AgendaEvenement event) {
            // Returns true only when both views were filled. Any exception is logged and leaves
            // whatever the views showed before.
            boolean ret = false;
            try {
                final AgendaLieu.GeoInfo geoInfo = event.getLieu().getGeoInfo();
                final String prettyDistance = GeoUtils.prettyDistance(geoInfo.getDistance());
                distance.setText(String.format("%s ", prettyDistance));
                distance.setVisibility(View.VISIBLE);

                // Example: bearing 90 with heading 30 gives 60; bearing 10 with heading 30 gives
                // -20, which is passed on as it is.
                float angle = geoInfo.getBearing() - mAngle;
                compass.setAngle(angle);
                compass.setVisibility(View.VISIBLE);

                ret = true;
            } catch (Exception e) {
                LOG.error(e.toString(), e);
            }
            return ret;
        }

        private void hideGeoInfos() {
            distance.setVisibility(View.INVISIBLE);
            compass.setVisibility(View.INVISIBLE);
        }
    }

}
