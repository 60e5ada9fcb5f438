/*
 * Renders a flat list of template entries. Category objects become heading rows, Criteria objects
 * become numbered criterion rows, and every other element is treated as an Item row with a checked
 * or unchecked icon. getItemViewType classifies each element by runtime type, and getView branches
 * on that type. A recycled view is reused only when its tag holds the holder kind for that branch;
 * otherwise the matching layout is inflated. Item rows alternate background colours by position.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Category;
import co.pellavio.ontracktrackables.entities.Criteria;
import co.pellavio.ontracktrackables.entities.Item;

import java.util.ArrayList;

public class TemplateAdapter extends BaseAdapter {

    /**
     * Type codes returned by getItemViewType; ITEM is the fallback for anything that is not a
     * Category or a Criteria.
     */
    private static final int CATEGORY = 0;
    private static final int CRITERIA = 1;
    private static final int ITEM     = 2;

    /**
     * Held by reference; getView casts each element to the class its view type names, so every
     * element that is neither a Category nor a Criteria is cast to Item.
     */
    private ArrayList<Object> objects;
    private LayoutInflater inflater;
    private Context context;

    public TemplateAdapter(Context context, ArrayList<Object> objects) {
        this.context = context;
        this.objects = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);

        if (object instanceof Category)
            return CATEGORY;
        else if (object instanceof Criteria)
            return CRITERIA;
        else
            return ITEM;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == CATEGORY) {
            CategoryViewHolder holder;

            // A view whose tag is another holder kind, such as a criteria row offered for a
            // category position, is not reused; a new category_row is inflated instead.
            if (convertView != null && (convertView.getTag() == null || convertView.getTag() instanceof CategoryViewHolder)) {
                holder = (CategoryViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.category_row, parent, false);

                holder = new CategoryViewHolder();
                holder.tvCategoryName = (TextView) convertView.findViewById(R.id.tv_category_name);

                convertView.setTag(holder);
            }

            Category category = (Category) objects.get(position);

            holder.tvCategoryName.setText(category.getName());
        } else if (itemViewType == CRITERIA) {
            CriteriaViewHolder holder;

            if (convertView != null && (convertView.getTag() == null || convertView.getTag() instanceof CriteriaViewHolder)) {
                holder = (CriteriaViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.criteria_row, parent, false);

                holder = new CriteriaViewHolder();
                holder.tvCriteriaDetails = (TextView) convertView.findViewById(R.id.tv_criteria_details);
                holder.ivCheckCriterias  = (ImageView)convertView.findViewById(R.id.iv_check_criterias);

                convertView.setTag(holder);
            }

            Criteria criteria = (Criteria) objects.get(position);

            // Criteria text is the number, then the details, e.g. 4 and "Lighting" give "4 -
            // Lighting".
            holder.tvCriteriaDetails.setText(criteria.getNumber() + " - " + criteria.getDetails());
            // The check icon is hidden on every bind, so criteria rows from this adapter never
            // show it.
            holder.ivCheckCriterias.setVisibility(View.INVISIBLE);
        } else {
            ItemViewHolder holder;

            if (convertView != null && (convertView.getTag() == null || convertView.getTag() instanceof ItemViewHolder)) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_row, parent, false);

                holder = new ItemViewHolder();
                holder.tvItemName     = (TextView) convertView.findViewById(R.id.tv_item_name);
                holder.ivMeetsCriteria = (ImageView)convertView.findViewById(R.id.iv_meets_criteria);

                convertView.setTag(holder);
            }

            Item item = (Item) objects.get(position);

            // Even positions are transparent and odd ones gray, counted over the whole list
            // including category and criteria rows, so the stripes follow absolute position.
            convertView.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? android.R.color.transparent : R.color.gray_civ_border));
            // The label joins the criteria number, item number and name: criteria 2, item 3 and
            // "Brakes" give "2.3 - Brakes".
            holder.tvItemName.setText(item.getCriteriaNumber() + "." + item.getNumber() + " - " + item.getName());
            // Shows the checked icon when the item meets its criteria and the unchecked icon
            // otherwise; it is set on every bind, so recycled rows show the current state.
            holder.ivMeetsCriteria.setImageDrawable(ContextCompat.getDrawable(context, item.isMeetsCriteria() ? R.drawable.notification_checked : R.drawable.notification_unchecked));
        }

        return convertView;
    }

    private class CategoryViewHolder {
        public TextView tvCategoryName;
    }

    private class CriteriaViewHolder {
        public TextView tvCriteriaDetails;
        public ImageView ivCheckCriterias;
    }

    private class ItemViewHolder {
        public TextView tvItemName;
        public ImageView ivMeetsCriteria;
    }
}
