/*
 * Backs a list view of issue tickets, drawing each row with the ticket's title, a pending or
 * solved status and a formatted creation date. The list given to the constructor is read directly
 * for the count, the items and the rows, with no filtering.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;

public class IssueTicketsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<IssueTicket> issueTickets;

    public IssueTicketsAdapter(Context context, ArrayList<IssueTicket> issueTickets) {
        this.context = context;
        // The caller's list is kept by reference, so later changes to it show once
        // notifyDataSetChanged is called.
        this.issueTickets = issueTickets;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return issueTickets.size();
    }

    @Override
    public Object getItem(int i) {
        return issueTickets.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated and its three text views looked up only when no recycled row is
        // supplied.
        if (view == null) {
            view = inflater.inflate(R.layout.issue_ticket_row, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.tvStatus = (TextView) view.findViewById(R.id.tv_status);
            holder.tvCreationDate = (TextView) view.findViewById(R.id.tv_creation_date);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        IssueTicket issueTicket = issueTickets.get(i);
        holder.tvTitle.setText(issueTicket.getTitle());
        // status 0 means pending, anything else solved
        holder.tvStatus.setText(issueTicket.getStatus() == 0 ? context.getString(R.string.issue_ticket_pending) : context.getString(R.string.issue_ticket_solved));
        // The creation date goes through the user-friendly date format in Convertions.
        holder.tvCreationDate.setText(Convertions.parseDateDateFormatUserFriendly(issueTicket.getCreationDate()));

        return view;
    }

    /**
     * Holds a row's three text views, kept in the row's tag for reuse when the row is recycled.
     */
    private class ViewHolder {
        public TextView tvTitle;
        public TextView tvStatus;
        public TextView tvCreationDate;
    }
}
