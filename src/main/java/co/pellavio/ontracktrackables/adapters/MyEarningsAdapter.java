/*
 * Lists vehicle earnings, one row per VehicleEarnings, showing its plate and its total formatted
 * as currency. Rows reuse their two TextViews through a ViewHolder kept as each view's tag, and
 * they read the list passed to the constructor.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.VehicleEarnings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyEarningsAdapter extends BaseAdapter {
    private ArrayList<VehicleEarnings> vehicleEarnings;
    private LayoutInflater inflater;
    private class ViewHolder {
        public TextView tvPlate;
        public TextView tvTotal;
    }

    /**
     * The context is used only to get the inflater and is not stored.
     */
    public MyEarningsAdapter (Context context, ArrayList<VehicleEarnings> vehicleEarnings) {
        this.vehicleEarnings = vehicleEarnings;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount () {
        return vehicleEarnings.size();
    }

    @Override
    public Object getItem (int position) {
        return vehicleEarnings.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The position doubles as the id, so ids follow rows, not vehicles.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate (R.layout.my_earnings_row, parent, false);

            holder = new ViewHolder();
            holder.tvPlate = (TextView) convertView.findViewById (R.id.tv_plate);
            holder.tvTotal = (TextView) convertView.findViewById (R.id.tv_total);
            convertView.setTag (holder);
        } else
            holder = (ViewHolder) convertView.getTag ();

        VehicleEarnings earnings = vehicleEarnings.get(position);
        holder.tvPlate.setText (earnings.getPlate());
        // The Spanish-Colombia locale fixes the currency symbol and the separators whatever the
        // device locale is. A new formatter is built for each bound row.
        NumberFormat formatter = NumberFormat.getCurrencyInstance(new Locale("es", "CO"));
        holder.tvTotal.setText (formatter.format(earnings.getTotal()));

        return convertView;
    }
}
