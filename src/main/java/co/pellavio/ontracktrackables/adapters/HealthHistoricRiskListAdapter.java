/*
 * Shows the completed health forms of the selected organization's user in a RecyclerView. The
 * adapter holds no list of its own. Both getItemCount and onBindViewHolder reach the same list
 * through the OnTrackManager singleton, so the row count and bound data follow that shared state.
 * Each row shows the form's date label, a weekly or daily mode title, and a risk level text with a
 * matching icon.
 */
package co.pellavio.ontracktrackables.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.CompletedHealthForm;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import global.ontrack.utilsmodule.listeners.RecyclerViewOnItemClickListener;

public class HealthHistoricRiskListAdapter extends RecyclerView.Adapter<HealthHistoricRiskListAdapter.ViewHolder>{



    /**
     * Handed to each holder at creation. setOnItemClickListener must therefore be called before
     * rows are created, and holders that already exist keep the listener they were given.
     */
    private RecyclerViewOnItemClickListener onItemClickListener;


    @Override
    public HealthHistoricRiskListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new HealthHistoricRiskListAdapter.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.health_historic_risk_row,viewGroup,false),onItemClickListener);
    }

    @Override
    public void onBindViewHolder(HealthHistoricRiskListAdapter.ViewHolder viewHolder, int i) {
        // The form is looked up again at each bind through the singleton chain. Changes to that
        // list need an adapter notification before rows match it.
        CompletedHealthForm completedHealthForm = OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getCompletedHealthForms().get(i);
        viewHolder.tvSubtitle1.setText(completedHealthForm.getLabelDate());
        // Daily 0 shows the weekly title and 1 the daily title. Other values leave the title
        // unchanged, so a recycled row keeps its earlier text.
        switch (completedHealthForm.getDaily()){
            case 0:
                viewHolder.tvTitle.setText(R.string.historic_risk_list_health_activity_mode_weekly);
                break;
            case 1:
                viewHolder.tvTitle.setText(R.string.historic_risk_list_health_activity_mode_daily);
                break;

        }
        // Risk 0, 1 and 2 map to low, medium and high text and icons. Other values change neither
        // view.
        switch (completedHealthForm.getRisk()){
            case 0:
                viewHolder.tvSubtitle2.setText(R.string.historic_risk_list_health_activity_risk_low);
                viewHolder.ivRisk.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),R.drawable.risk_low));
                break;
            case 1:
                viewHolder.tvSubtitle2.setText(R.string.historic_risk_list_health_activity_risk_medium);
                viewHolder.ivRisk.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),R.drawable.risk_medium));
                break;
            case 2:
                viewHolder.tvSubtitle2.setText(R.string.historic_risk_list_health_activity_risk_high);
                viewHolder.ivRisk.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),R.drawable.risk_high));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counted from the same list that onBindViewHolder indexes, so every position from 0 to
        // size minus 1 is valid there.
        return OnTrackManager.getInstance().getSelectedOrganization().getUser().getHealth().getCompletedHealthForms().size();
    }

    public void setOnItemClickListener(RecyclerViewOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Looks up the row's child views once and registers itself as the click listener for the whole
     * row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView tvTitle,tvSubtitle1,tvSubtitle2;
        private ImageView ivRisk;
        private RecyclerViewOnItemClickListener onItemClickListener;
        private View itemView;

        private ViewHolder(View itemView, RecyclerViewOnItemClickListener onItemClickListener){
            super(itemView);
            this.onItemClickListener = onItemClickListener;
            this.itemView = itemView;
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvSubtitle1 = (TextView) itemView.findViewById(R.id.tv_subtitle_1);
            tvSubtitle2 = (TextView) itemView.findViewById(R.id.tv_subtitle_2);
            ivRisk = (ImageView) itemView.findViewById(R.id.iv_risk);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
