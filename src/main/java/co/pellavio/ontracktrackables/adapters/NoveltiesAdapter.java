/*
 * Shows one row per trackable that has a novelty, with its image, its name and the name of the
 * novelty category selected for it. Rows are inflated once and then rebound through a ViewHolder
 * stored in each row's tag. The adapter handles no clicks.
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
import co.pellavio.ontracktrackables.entities.Trackable;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NoveltiesAdapter extends BaseAdapter
{
    private Context context;

    private LayoutInflater inflater;

    /**
     * Each entry needs a novelty with a selected category, because getView reads that category's
     * name directly.
     */
    private ArrayList<Trackable> trackablesWithNovelty;

    public NoveltiesAdapter(Context context, ArrayList<Trackable> trackablesWithNovelty)
    {
        this.context = context;
        this.trackablesWithNovelty = trackablesWithNovelty;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return trackablesWithNovelty.size();
    }

    @Override
    public Object getItem(int position)
    {
        return trackablesWithNovelty.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // INFLAR VISTA //
        if (convertView == null)
        {
            // Inflated against the parent without attaching it, so the list adds the row itself.
            convertView = inflater.inflate(R.layout.novelty_row, parent, false);

            // INSTANCIAR VIEW HOLDER //
            holder = new ViewHolder();

            // INST. ELEMENTOS DE INTERFAZ //
            holder.civTrackableImage = (CircleImageView) convertView.findViewById(R.id.civ_trackable_image);
            holder.tvTrackableName = (TextView) convertView.findViewById(R.id.tv_trackable_name);
            holder.tvNoveltyCategoryName = (TextView) convertView.findViewById(R.id.tv_novelty_category_name);

            // Keeps the holder with the view, so a recycled row reaches its views in the else
            // branch.
            convertView.setTag(holder);
        }
        else
        {
            // RECUPERAR VIEW HOLDER //
            holder = (ViewHolder) convertView.getTag();
        }

        // CARGAR DATOS //
        Trackable trackable = trackablesWithNovelty.get(position);

        // A non-empty URL is loaded by Universal Image Loader without blocking. An empty one gets
        // the default trackable drawable, which also clears an image left by a recycled row.
        if (!trackable.getImageURL().equals(""))
        {
            ImageLoader.getInstance().displayImage(trackable.getImageURL(), holder.civTrackableImage);
        }
        else
        {
            holder.civTrackableImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_trackable));
        }

        holder.tvTrackableName.setText(trackable.getName());
        // Shows the name of the category selected on the trackable's novelty, not the novelty
        // itself.
        holder.tvNoveltyCategoryName.setText(trackable.getNovelty().getSelectedNoveltyCategory().getName());

        return convertView;
    }

    /**
     * One instance is cached per inflated row, holding its three views.
     */
    private class ViewHolder
    {
        public CircleImageView civTrackableImage;
        public TextView tvTrackableName;
        public TextView tvNoveltyCategoryName;
    }
}
