/*
 * Feeds a list widget with one cell per report notification, each showing an image and a title.
 * The caller's list is kept by reference, so getCount, getItem and getView always read its current
 * contents. getView inflates report_cell only when no recycled view is supplied, and otherwise
 * reuses the ViewHolder stored in the view's tag.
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

public class ReportsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Notification> reports;
    private Context context;

    public ReportsAdapter(Context context, ArrayList<Notification> reports) {
        this.context = context;
        this.reports = reports;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay attached to a notification when the list
        // changes.
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.report_cell, parent, false);

            holder = new ViewHolder();
            holder.ivReportImage = (ImageView)            convertView.findViewById(R.id.iv_report_image);
            holder.tvReportName = (TextView)              convertView.findViewById(R.id.tv_report_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = reports.get(position);

        // Keeps the text before the first ".png" and appends "_big.png?alt=media", so "x/icon.png"
        // becomes "x/icon_big.png?alt=media"; text with no ".png" is kept whole before the suffix
        // is added.
        String imageURL = notification.getImageURL().split("\\.png")[0] + "_big" + ".png?alt=media";

        ImageLoader.getInstance().displayImage(imageURL, holder.ivReportImage);
        // The title is looked up by the notification's abbreviation through OnTrackManager, not
        // read from the notification itself.
        holder.tvReportName.setText(OnTrackManager.getInstance().getReportTitleByAbbreviation(notification.getAbbreviation(), context));

        return convertView;
    }

    private class ViewHolder {
        public ImageView ivReportImage;
        public TextView tvReportName;
    }

}
