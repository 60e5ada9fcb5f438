/*
 * Feeds a list widget with one cell per street report notification, showing its image and a title
 * looked up from its abbreviation. The caller's list is kept by reference. getView inflates
 * street_report_cell only when no recycled view is supplied, and otherwise reuses the ViewHolder
 * kept in the view's tag.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class StreetReportsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Notification> streetReports;
    private Context context;

    public StreetReportsAdapter(Context context, ArrayList<Notification> streetReports) {
        this.context = context;
        this.streetReports = streetReports;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return streetReports.size();
    }

    @Override
    public Object getItem(int position) {
        return streetReports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes.
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.street_report_cell, parent, false);

            holder = new ViewHolder();
            holder.ivStreetReportImage = (ImageView)            convertView.findViewById(R.id.iv_street_report_image);
            holder.tvStreetReportName = (TextView)              convertView.findViewById(R.id.tv_street_report_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = streetReports.get(position);

        // The stored image URL is used unchanged, with no size suffix added.
        String imageURL = notification.getImageURL();

        // The shared ImageLoader loads the image into the cell's ImageView; a recycled cell gets
        // the current URL on every bind, so it is pointed at this notification.
        ImageLoader.getInstance().displayImage(imageURL, holder.ivStreetReportImage);
        // The title comes from OnTrackManager's street report lookup for this abbreviation, not
        // from the notification itself.
        holder.tvStreetReportName.setText(OnTrackManager.getInstance().getStreetReportTitleByAbbreviation(notification.getAbbreviation(), context));

        return convertView;
    }

    private class ViewHolder {
        public ImageView ivStreetReportImage;
        public TextView tvStreetReportName;
    }

}
