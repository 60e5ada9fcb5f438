/*
 * Shows common problems as list rows holding only their title. Each row's text view is cached in a
 * holder stored in the row's tag.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.CommonProblem;

import java.util.ArrayList;

public class CommonProblemsAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<CommonProblem> commonProblems;

	public CommonProblemsAdapter(Context context,
			ArrayList<CommonProblem> commonProblems) {
		this.context = context;
		this.commonProblems = commonProblems;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return commonProblems.size();
	}

	@Override
	public Object getItem(int position) {
		return commonProblems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated and its title view looked up only when there is no view to recycle.
		// Otherwise the cached holder is read back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.common_problem_row, parent,
					false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommonProblem commonProblem = commonProblems.get(position);
		holder.tvTitle.setText(commonProblem.getTitle());

		return convertView;
	}

	private class ViewHolder {
		public TextView tvTitle;
	}
}
