/*
 * Lists organizations as rows with a round image and a name, and reuses row views through a
 * ViewHolder kept in each row's tag.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Organization;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class OrganizationsAdapter extends BaseAdapter
{
    private Context context;

    private LayoutInflater inflater;

    /**
     * Kept by reference, so later changes to the caller's list appear only after the adapter is
     * told to refresh.
     */
    private ArrayList<Organization> organizations;

    public OrganizationsAdapter(Context context, ArrayList<Organization> organizations)
    {
        this.context = context;
        this.organizations = organizations;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return organizations.size();
    }

    @Override
    public Object getItem(int position)
    {
        return organizations.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // INFLAR VISTA //
        if (convertView == null)
        {
            // Inflated without attaching it, so the list adds the row itself.
            convertView = inflater.inflate(R.layout.organization_row, parent, false);

            // INSTANCIAR VIEW HOLDER //
            holder = new ViewHolder();

            // INST. ELEMENTOS DE INTERFAZ //
            holder.civOrganizationImage = (CircleImageView) convertView.findViewById(R.id.civ_organization_image);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);

            // Stored so a recycled row can reuse its holder instead of looking its views up again.
            convertView.setTag(holder);
        }
        else
        {
            // RECUPERAR VIEW HOLDER //
            holder = (ViewHolder) convertView.getTag();
        }

        // CARGAR DATOS //
        Organization organization = organizations.get(position);

        // An empty URL sets the bundled default image, which also replaces whatever a recycled row
        // last showed. Any other URL is loaded by Universal Image Loader.
        if (organization.getImageURL().equals(""))
        {
            holder.civOrganizationImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_organization));
        }
        else
        {
            ImageLoader.getInstance().displayImage(organization.getImageURL(), holder.civOrganizationImage);
        }

        // The name is set on every bind, so recycled rows never keep an old name.
        holder.tvName.setText(organization.getName());

        return convertView;
    }

    private class ViewHolder
    {
        public CircleImageView civOrganizationImage;
        public TextView tvName;
    }
}
