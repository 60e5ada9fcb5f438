/*
 * Shows extra passengers as list rows with name, comments and a formatted date. Rows are recycled
 * through a holder stored in the view tag. The passenger list is read by position on each bind, so
 * it should not change without the adapter being notified.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.ExtraPassenger;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;

public class ExtraPassengersAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ExtraPassenger> extraPassengers;

	public ExtraPassengersAdapter(Context context,
			ArrayList<ExtraPassenger> extraPassengers) {
		this.context = context;
		this.extraPassengers = extraPassengers;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return extraPassengers.size();
	}

	@Override
	public Object getItem(int position) {
		return extraPassengers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.extra_passenger_row, parent,
					false);
			holder = new ViewHolder();
			holder.tvFullName = (TextView) convertView
					.findViewById(R.id.tv_full_name);
			holder.tvComments = (TextView) convertView
					.findViewById(R.id.tv_comments);
			holder.tvDate = (TextView) convertView
					.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ExtraPassenger extraPassenger = extraPassengers.get(position);
		// The person id is appended in parentheses only when it is neither null nor empty. For
		// example, full name "A B" with id "42" shows "A B (42)", while an empty id shows just "A
		// B".
		holder.tvFullName.setText(extraPassenger.getFullName() + ((extraPassenger.getIdPerson() != null && !extraPassenger.getIdPerson().equals("")) ? (" ("+extraPassenger.getIdPerson()+")") : ""));
		holder.tvComments.setText(extraPassenger.getComments());
		// The raw date goes through Convertions.parseDateTimeFormat before display.
		holder.tvDate.setText(Convertions.parseDateTimeFormat(extraPassenger.getDate()));

		return convertView;
	}

	private class ViewHolder {
		public TextView tvFullName;
		public TextView tvComments;
		public TextView tvDate;
	}
}
