/*
 * Shows announcements as list rows and lets the user mark one as read. getView reuses each row's
 * child views through a holder kept in the view tag and tags the mark-as-read button with its row
 * position. onClick reads that position back to find the announcement. Outside training mode it
 * starts a background task; in training mode it marks the item read in memory and asks the
 * activity to refresh.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.AnnouncementsActivity;
import co.pellavio.ontracktrackables.entities.Announcement;
import co.pellavio.ontracktrackables.entities.Incident;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.MarkAnnouncementAsReadTask;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;

public class AnnouncementsAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Declared as Incident, but every element is cast to Announcement in getView and onClick, so
	 * the list must hold only Announcement instances.
	 */
	private ArrayList<Incident> announcements;

	public AnnouncementsAdapter(Context context,
								ArrayList<Incident> announcements) {
		this.context = context;
		this.announcements = announcements;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return announcements.size();
	}

	@Override
	public Object getItem(int position) {
		return announcements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// With no row to recycle, one is inflated and its child views are looked up once into a
		// holder; recycled rows reuse that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.announcement_row, parent,
					false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.tv_message);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.bMarkAsRead = (TextView) convertView
					.findViewById(R.id.b_mark_as_read);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Announcement announcement = (Announcement) announcements.get(position);
		holder.tvTitle.setText(announcement.getTitle());
		holder.tvMessage.setText(announcement.getMessage());
		holder.tvDate.setText(Convertions.parseDateTimeFormatUserFriendly((announcement
				.getDate())));
		// Visibility is set in both branches because a recycled row may still show the button
		// state of another announcement.
		if (announcement.isRead()) {
			holder.bMarkAsRead.setVisibility(View.GONE);
		} else {
			holder.bMarkAsRead.setVisibility(View.VISIBLE);
		}
		// The position is re-tagged on every bind so that a recycled button reports the row it now
		// shows.
		holder.bMarkAsRead.setTag(position);
		holder.bMarkAsRead.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = Integer.parseInt(v.getTag().toString());
		Announcement announcement = (Announcement) announcements.get(position);
		if (OnTrackManager.getInstance().isTrainingModeEnabled() == false) {
			MarkAnnouncementAsReadTask task = new MarkAnnouncementAsReadTask(
					context, announcement);
			// The task runs on the shared thread pool. It receives the endpoint path, the
			// parameter name and the id as a string, so id 7 is passed as "7".
			task.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					"ws/api/web/v1/w-s-announcement/mark-announcement-as-read",
					"id_announcement",
					String.valueOf(announcement.getId()));
		} else {
			// The context must be an AnnouncementsActivity here, because it is cast to call
			// refreshAnnouncements after the flag is set.
			announcement.setRead(true);
			((AnnouncementsActivity) context).refreshAnnouncements();
		}
	}

	private class ViewHolder {
		public TextView tvTitle;
		public TextView tvMessage;
		public TextView tvDate;
		public TextView bMarkAsRead;
	}

}
