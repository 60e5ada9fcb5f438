/*
 * Shows a mixed list of primary and secondary caretakers in one list view, using a different row
 * layout for each. getItemViewType sorts each element by its runtime class. getView then inflates
 * or reuses the matching layout, keeps its child views in a holder of the matching kind, and fills
 * them from the element. A primary row shows a picture, name, mobile phone and address. A
 * secondary row shows a name and a formatted identification.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Caretaker;
import co.pellavio.ontracktrackables.entities.SecondaryCaretaker;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CaretakersAdapter extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType; they must stay between 0 and getViewTypeCount()
	 * minus 1.
	 */
	private final static int CARETAKER = 0;
	private final static int SECONDARY_CARETAKER = 1;

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Object> caretakers;

	public CaretakersAdapter(Context context, ArrayList<Object> caretakers) {
		this.context = context;
		this.caretakers = caretakers;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return caretakers.size();
	}

	@Override
	public Object getItem(int position) {
		return caretakers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Declaring two types makes the list hand back only a recycled row of the same type, so
		// the holder cast from the tag matches the inflated layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Any element that is not a Caretaker counts as secondary and is later cast to
		// SecondaryCaretaker, so the list may hold only these two kinds.
		if(caretakers.get(position) instanceof Caretaker) {
			return CARETAKER;
		}
		return SECONDARY_CARETAKER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == CARETAKER) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.caretaker_row, parent, false);
				holder = new ViewHolder();
				holder.civCaretakerImage = (CircleImageView) convertView
						.findViewById(R.id.civ_caretaker_image);
				holder.tvCaretakerName = (TextView) convertView
						.findViewById(R.id.tv_caretaker_name);
				holder.tvCaretakerMobilePhone = (TextView) convertView
						.findViewById(R.id.tv_caretaker_mobile_phone);
				holder.tvCaretakerAddress = (TextView) convertView
						.findViewById(R.id.tv_caretaker_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Caretaker caretaker = (Caretaker) caretakers.get(position);
			// The URL must not be null, since equals is called on it. An empty URL sets the
			// default picture explicitly, which also replaces an image left on a recycled row.
			if (caretaker.getImageURL().equals("")) {
				holder.civCaretakerImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_user));
			} else {
				ImageLoader.getInstance().displayImage(caretaker.getImageURL(), holder.civCaretakerImage);
			}
			// First and last name are joined with a single space.
			holder.tvCaretakerName.setText(caretaker.getFirstName() + " " + caretaker.getLastName());
			holder.tvCaretakerMobilePhone.setText(caretaker.getMobilePhone());
			holder.tvCaretakerAddress.setText(caretaker.getAddress());
		}else{
			SecondaryCaretakerViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.secondary_caretaker_row, parent, false);
				holder = new SecondaryCaretakerViewHolder();
				holder.tvSecondaryCaretakerName = (TextView) convertView
						.findViewById(R.id.tv_secondary_caretaker_name);
				holder.tvSecondaryCaretakerIdentification = (TextView) convertView
						.findViewById(R.id.tv_secondary_caretaker_identification);
				convertView.setTag(holder);
			} else {
				holder = (SecondaryCaretakerViewHolder) convertView.getTag();
			}

			SecondaryCaretaker caretaker = (SecondaryCaretaker)caretakers.get(position);
			holder.tvSecondaryCaretakerName.setText(caretaker.getFirstName()+" "+caretaker.getLastName());
			// The identification is inserted into the placeholder of the string resource.
			holder.tvSecondaryCaretakerIdentification.setText(context.getString(R.string.main_activity_secondary_caretaker_identification, caretaker.getIdentification()));
		}

		return convertView;
	}

	private class ViewHolder {
		public CircleImageView civCaretakerImage;
		public TextView tvCaretakerName;
		public TextView tvCaretakerMobilePhone;
		public TextView tvCaretakerAddress;
	}

	private class SecondaryCaretakerViewHolder {
		public TextView tvSecondaryCaretakerName;
		public TextView tvSecondaryCaretakerIdentification;
	}
}
