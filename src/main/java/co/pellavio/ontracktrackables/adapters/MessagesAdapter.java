/*
 * Supplies a list view with one text row per PredefinedMessage, showing only that message's text.
 * Row views are inflated once and then reused through a ViewHolder kept as each view's tag. The
 * list is read through the reference passed to the constructor, so changes to it show after the
 * view refreshes.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.PredefinedMessage;

import java.util.ArrayList;

public class MessagesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PredefinedMessage> predefinedMessages;
    private LayoutInflater inflater;
    private class ViewHolder {
        private TextView tvMessage;
    }

    public MessagesAdapter (Context context, ArrayList<PredefinedMessage> predefinedMessages) {
        this.context = context;
        this.predefinedMessages = predefinedMessages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount () {
        return predefinedMessages.size();
    }

    @Override
    public Object getItem (int position) {
        return predefinedMessages.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The position serves as the id, so an id names a slot rather than a particular message.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated row looks up tv_message; a recycled row takes the cached
        // TextView from its tag.
        if (convertView == null) {
            convertView = inflater.inflate (R.layout.message_row, parent, false);

            holder = new ViewHolder();
            holder.tvMessage = (TextView) convertView.findViewById (R.id.tv_message);
            convertView.setTag (holder);
        } else
            holder = (ViewHolder) convertView.getTag ();

        PredefinedMessage predefinedMessage = predefinedMessages.get(position);
        // The text is set on every bind, so a recycled row never keeps the previous message.
        holder.tvMessage.setText (predefinedMessage.getMessage());

        return convertView;
    }
}
