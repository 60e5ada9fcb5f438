/*
 * Shows one row per LastRouteTrackableStatus. The rows are copied at construction from the
 * manager's last statuses, followed by its pending statuses. Each row prints the route name,
 * trackable name, params, error code and count after fixed labels. Rows are recycled through a
 * ViewHolder kept in the view tag, which looks up its five text views once.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.LastRouteTrackableStatus;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.LastRouteTrackableStatusManager;

import java.util.ArrayList;

public class RetriesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Snapshot built in the constructor, so later additions to the manager's lists do not appear
     * until a new adapter is created.
     */
    private ArrayList<LastRouteTrackableStatus> retries;

    public RetriesAdapter() {
        this.retries = new ArrayList<>();
        // Uses the application-wide context from ApplicationManager instead of one passed by the
        // caller, which is why the constructor takes no arguments.
        this.inflater = (LayoutInflater) ApplicationManager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Order fixes positions: with 2 last and 3 pending statuses, positions 0-1 hold last
        // statuses and 2-4 hold pending ones, and getCount returns 5.
        this.retries.addAll(LastRouteTrackableStatusManager.getInstance().getLastRouteTrackableStatuses());
        this.retries.addAll(LastRouteTrackableStatusManager.getInstance().getPendingRouteTrackableStatuses());
    }

    @Override
    public int getCount() {
        return retries.size();
    }

    @Override
    public Object getItem(int position) {
        return retries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.retry_row, parent, false);

            // The holder resolves the row's text views once, so later rebinds of this view skip
            // findViewById.
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LastRouteTrackableStatus lastRouteTrackableStatus = retries.get(position);

        holder.tvRoute.setText("Ruta: " + lastRouteTrackableStatus.getRouteName());
        holder.tvTrackable.setText("Pasajero: " + lastRouteTrackableStatus.getTrackableName());
        holder.tvParams.setText("Parametros: " + lastRouteTrackableStatus.getPrettyParams());
        holder.tvErrorCode.setText("Error: " + lastRouteTrackableStatus.getErrorCode());
        holder.tvCount.setText("Intentos: " + lastRouteTrackableStatus.getCount());

        return convertView;
    }

    private class ViewHolder {
        private TextView tvRoute, tvTrackable, tvParams, tvErrorCode, tvCount;

        public ViewHolder (View convertView) {
            this.tvRoute     = (TextView) convertView.findViewById(R.id.tv_route);
            this.tvTrackable = (TextView) convertView.findViewById(R.id.tv_trackable);
            this.tvParams    = (TextView) convertView.findViewById(R.id.tv_params);
            this.tvErrorCode = (TextView) convertView.findViewById(R.id.tv_error_code);
            this.tvCount     = (TextView) convertView.findViewById(R.id.tv_count);
        }
    }
}
