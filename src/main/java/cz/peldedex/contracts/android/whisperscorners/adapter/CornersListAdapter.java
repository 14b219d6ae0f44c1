/*
 * Binds a list of Corner objects to list rows, reusing inflated rows through a ViewHolder kept in
 * each row's tag. Each bind sets the row from the corner: its name, its distance from the user's
 * location, its sponsor text, the favorite star, the unlocked badge, the alpha and the text
 * colors. It also installs three tap handlers. Favorite and map taps call back into the hosting
 * RadarActivity. A tap on the row background looks the corner up in the application by the id
 * stored on that view and opens its detail.
 */
package cz.peldedex.contracts.android.whisperscorners.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.activity.RadarActivity;
import cz.peldedex.contracts.android.whisperscorners.model.Corner;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import java.util.ArrayList;

public class CornersListAdapter extends ArrayAdapter {
	private final Activity context;
	private final WhispersApplication app;
	private final RadarActivity radarActivity;
	private ArrayList<Corner> corners;

	public CornersListAdapter(Activity context, int textViewResourceId, ArrayList<Corner> corners) {
		super(context, textViewResourceId, corners);
		this.context = context;
		// Both casts throw ClassCastException at construction unless the application is a
		// WhispersApplication and the passed Activity is a RadarActivity.
		app = (WhispersApplication) context.getApplicationContext();
		radarActivity = (RadarActivity) context;
		this.corners = corners;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means the list has no row to recycle, so a new one is inflated and
		// its child views are looked up once and cached in the holder.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.corners_list_item, null);

			holder = new ViewHolder();
			holder.cornerName     = (TextView) convertView.findViewById(R.id.name);
			holder.cornerDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.favorite       = (ImageView) convertView.findViewById(R.id.favorite);
			holder.map            = (ImageView) convertView.findViewById(R.id.map);
			holder.sponsor        = (TextView) convertView.findViewById(R.id.sponsor);
			holder.clickableBg    = (RelativeLayout) convertView.findViewById(R.id.clickable_bg);
			holder.unlocked       = (ImageView) convertView.findViewById(R.id.unlocked);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any exception from the lookup, for example an out-of-range position, is logged and
		// leaves cornerExist false, so the row is returned without being bound.
		boolean cornerExist = false;
		try {
			if (corners.get(position) != null) {
				cornerExist = true;
			}
		} catch (Exception exc) {
			SmartLog.Log(SmartLog.LogLevel.ERROR, "exception", exc.toString());
		}

		// Every property below is set in both branches because rows are recycled, and a branch
		// left out would keep the look of whichever corner the row showed before.
		if (cornerExist) {
			final Corner corner = corners.get(position);

			holder.cornerName.setText(corner.getName());
			// The id is stored on the background view itself so its click handler reads it from
			// the tapped view.
			holder.clickableBg.setTag(R.string.corner_id, corner.getId());

			// format distance
			int distance = (int) corner.distanceToUser(app.getUserLocation());
			// The distance is truncated to whole metres and kilometres use integer division, so
			// 1534 m shows as 1 km and 999 m shows as 999 m.
			if (distance >= 1000) {
				holder.cornerDistance.setText(distance / 1000 + " km");
			} else {
				holder.cornerDistance.setText(distance + " m");
			}

			// format sponsor
			if (corner.getSponsor() == null) {
				holder.sponsor.setText(app.getString(R.string.no_sponsor));
			} else {
				holder.sponsor.setText(corner.getSponsorText());
			}

			// update favorite label
			if (corner.isFavorite()) {
				holder.favorite.setImageDrawable(app.getResources().getDrawable(R.drawable.star_full));
			} else {
				holder.favorite.setImageDrawable(app.getResources().getDrawable(R.drawable.star_empty));
			}

			// update unlocked label
			if (corner.isUnlocked()) {
				holder.unlocked.setVisibility(View.VISIBLE);
			} else {
				holder.unlocked.setVisibility(View.GONE);
			}

			// update alpha for inactive/active corners
			if (corner.getState() == 0) {
				holder.clickableBg.setAlpha(0.5f);
			} else {
				holder.clickableBg.setAlpha(1.0f);
			}

			if (corner.isNewContent()) {
				holder.cornerName.setTextColor(app.getResources().getColor(R.color.orange));
				holder.cornerDistance.setTextColor(app.getResources().getColor(R.color.orange));
			} else {
				holder.cornerName.setTextColor(app.getResources().getColor(R.color.black));
				holder.cornerDistance.setTextColor(app.getResources().getColor(R.color.black));
			}

			// Handlers are replaced on each bind so they capture this row's corner; the favorite
			// state at tap time chooses between removing and adding, and the adapter is passed
			// along with the id.
			holder.favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (corner.isFavorite()) {
						radarActivity.removeCornerFromFavorites(CornersListAdapter.this, corner.getId());
					} else {
						radarActivity.addCornerToFavorites(CornersListAdapter.this, corner.getId());
					}
				}
			});

			holder.map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radarActivity.switchView(RadarActivity.VIEW_MAP);
					radarActivity.switchLockToUser(false);
					// The map click switches to the map, stops following the user, then moves the
					// camera to the corner at zoom 17.
					radarActivity.goToCornerLocation(radarActivity.getMap(), corner.getLocation(), corner.getMarker(), false, true, 17);
				}
			});

			holder.clickableBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int cornerId = (int) v.getTag(R.string.corner_id);
					Marker cornerMarker = null;
					// The marker is passed only when the application knows a corner with this id
					// and that corner has a marker; otherwise null is passed.
					if (app.getCornerById(cornerId) != null && app.getCornerById(cornerId).getMarker() != null) {
						cornerMarker = app.getCornerById(cornerId).getMarker();
					}
					app.radarActivity.openCornerDetail(cornerId, cornerMarker);
				}
			});
		}

		return convertView;
	}

	public static class ViewHolder {
		private TextView cornerName;
		private TextView cornerDistance;
		private ImageView favorite;
		private ImageView map;
		private TextView sponsor;
		private RelativeLayout clickableBg;
		private ImageView unlocked;
	}

}
