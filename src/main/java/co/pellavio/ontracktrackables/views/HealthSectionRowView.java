/*
 * Builds the block for one form section: a title carrying its "(n/total)" position, a resume
 * title, a button that jumps to the section, and one child row per item. Items with mode 0 become
 * text-field rows and mode 1 become radio rows; any other mode adds nothing. currentSection is
 * one-based: it is shown as is and reduced by one for goToSection and the radio rows. Both row
 * kinds are kept in fields, but onFieldUpdated subscribes an observer to the text-field rows only.
 */
package co.pellavio.ontracktrackables.views;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.HealthFormActivity;
import co.pellavio.ontracktrackables.entities.HealthItem;
import co.pellavio.ontracktrackables.entities.HealthSection;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;
import java.util.Observer;

public class HealthSectionRowView extends LinearLayout {

    private LinearLayout llTitleSection;
    private LinearLayout llTitleResume;
    private LinearLayout llItems;

    private TextView tvTitleSection;
    private TextView tvTitleResume;

    private ImageView ivGoSection;

    private HealthSection healthSection;
    private HealthSectionRowView s;
    /**
     * One-based position of this section within the selected target's form.
     */
    private Integer currentSection;

    /**
     * Child rows in the order they were added to llItems; typed as Object because it mixes the two
     * row classes.
     */
    private ArrayList<Object> fields = new ArrayList<>();

    public HealthSectionRowView(Context context, HealthSection healthSection, Integer currentSection) {
        super(context);
        inflate(context, R.layout.view_health_section_row, this);
        this.healthSection = healthSection;
        this.currentSection = currentSection;
        init();
    }

    private void init() {
        this.llTitleSection = findViewById(R.id.ll_title_section);
        this.llTitleResume = findViewById(R.id.ll_title_resume);
        this.llItems = findViewById(R.id.ll_items);
        this.tvTitleSection = findViewById(R.id.tv_title_section);
        this.tvTitleResume = findViewById(R.id.tv_title_resume);

        this.ivGoSection = findViewById(R.id.iv_go_section);
        // Tapping the arrow asks HealthFormActivity to open this section by its zero-based index,
        // so section 3 maps to goToSection(2).
        ivGoSection.setOnClickListener(view -> {
            if ((Activity) getContext() instanceof HealthFormActivity)
                ((HealthFormActivity) getContext()).goToSection(currentSection - 1);
        });

        // The total is the section count of the selected target's form; section 2 of 5 gives "
        // (2/5)", appended to the section name.
        String sect = String.format(" (%d/%d)", currentSection, OnTrackManager.getInstance().getSelectedHealthFormTarget().getHealthForm().getHealthSections().size());
        String title = healthSection.getName();
        title += sect;

        this.tvTitleSection.setText(title);
        // The resume title shows the bare name without the position suffix.
        this.tvTitleResume.setText(healthSection.getName());
        for (HealthItem item : healthSection.getHealthItems()) {
            if (item.getMode() == 0) {
                HealthTextFieldRowView textField = new HealthTextFieldRowView(getContext(), item);
                this.llItems.addView(textField);
                fields.add(textField);
            } else if (item.getMode() == 1) {
                HealthRadioRowView radioView = new HealthRadioRowView(getContext(), item, currentSection - 1);
                this.llItems.addView(radioView);
                fields.add(radioView);
            }
        }
    }

    /**
     * GONE, rather than INVISIBLE, removes the title space as well, leaving only the item rows.
     */
    public void hideTitleContainers() {
        llTitleSection.setVisibility(GONE);
        llTitleResume.setVisibility(GONE);
    }

    /**
     * Call after construction. Each text-field row registers the same observer, which then
     * receives updates from every text field in the section; radio rows are skipped.
     */
    public void onFieldUpdated(Observer observer) {
        for (Object o : fields) {
            if (o instanceof HealthTextFieldRowView) {
                HealthTextFieldRowView view = (HealthTextFieldRowView) o;
                view.onUpdate(observer);
            }
        }
    }
}
