/*
 * Displays a read-only dialog describing the novelty that OnTrackManager currently holds as
 * selected. onCreateDialog inflates one layout, reads the selected novelty once, and passes it to
 * four loaders. They fill in trackable and route, the category-specific rows, the date schedule,
 * and the free-text detail. Each loader sets text on its views and hides the rows and "plus" views
 * that do not apply. onStart dims the screen behind the window once it exists. Tapping the close
 * label clears the manager's selection and dismisses, so the dialog reads that shared selection on
 * creation and resets it on close.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * Acts as its own click listener and dispatches on each view's tag string rather than its id, so
 * any view tagged CLOSE takes the same close path. Several view fields are assigned only in some
 * branches of the loaders, so after creation they can still be null depending on the novelty's
 * category, date category and periodicity.
 */
public class NoveltyDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag stored on the close label and matched in onClick; a String switch case needs a
     * compile-time constant, which this static final field supplies.
     */
    private static final String CLOSE = "CLOSE";

    private EditText etDetail, etReason;
    /**
     * Container rows that the loaders show or hide; llNewRoute, llStopAddress, llPersonInCharge,
     * llPickUpTime and llReason are looked up for every novelty type, while the date containers
     * are looked up only on the paths that hide them.
     */
    private LinearLayout llNewRoute, llStopAddress, llPersonInCharge, llPickUpTime, llReason, llDetail, llWeekly, llMonthly, llPermanent,llDate, llDependency, llRoute;
    private TextView tvCategory, tvDate, tvDay, tvWeek, tvDependency, tvBeginDate, tvEndDate, tvPeriodicity, tvPickUpTime;
    private TextView tvNewRoute, tvStopAddress, tvPersonInCharge;
    private TextView tvCloseNovelty, tvRouteName, tvTrackableName, tvNoveltyType;
    private TextView tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday, tvSunday;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The transparent dialog theme lets the inflated layout supply whatever background the
        // dialog shows instead of the default AlertDialog frame.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null parent is passed because the AlertDialog takes ownership of the view through
        // setView, so no root layout parameters are applied at inflation time.
        View dialogView = inflater.inflate(R.layout.dialog_fragment_novelty, null);

        builder.setView(dialogView);

        // The selection must be set on the manager before this dialog is created, since every
        // loader dereferences the novelty and its selected sub-objects directly without null
        // checks.
        Novelty novelty = OnTrackManager.getInstance().getSelectedNovelty();

        // The four loaders look up disjoint view ids and only read the novelty, so running them in
        // a different order would give the same screen.
        loadInformation(dialogView, novelty);
        loadNovelty(dialogView, novelty);
        loadNoveltyDate(dialogView, novelty);
        loadDetail(dialogView, novelty);

        tvCloseNovelty = dialogView.findViewById(R.id.tv_close_novelty);
        tvCloseNovelty.setOnClickListener(this);
        // The tag, not the listener, tells onClick what to do; without it getTag() would return
        // null and the switch would throw.
        tvCloseNovelty.setTag(CLOSE);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are changed in onStart because the dialog and its window exist by
        // then, and values set here override what the transparent theme supplied.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A dim amount of 0.6 darkens content behind the dialog to 60 percent; it only takes
        // effect because FLAG_DIM_BEHIND is also set on the next line.
        windowParams.dimAmount = 0.6f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // getAttributes returns the current parameters, and they must be written back with
        // setAttributes for the dim settings to apply.
        window.setAttributes(windowParams);
    }

    /**
     * Fills the header with the trackable name and the route shown as name followed by code in
     * parentheses; for example, a route named North with code N1 appears as "North (N1)". The
     * companion plus views are hidden because this dialog is read-only.
     */
    private void loadInformation(View dialogView, Novelty novelty) {
        tvTrackableName = dialogView.findViewById(R.id.tv_trackable_name);
        tvTrackableName.setText(novelty.getSelectedTrackable().getName());

        TextView tvTrackableNamePlus =  dialogView.findViewById(R.id.tv_trackable_name_plus);
        tvTrackableNamePlus.setVisibility(View.GONE);

        tvRouteName = dialogView.findViewById(R.id.tv_route_name);
        tvRouteName.setText(novelty.getSelectedRoute().getName() + " (" + novelty.getSelectedRoute().getCode() + ")");

        TextView tvRouteNamePlus =  dialogView.findViewById(R.id.tv_route_name_plus);
        tvRouteNamePlus.setVisibility(View.GONE);
    }

    /**
     * Picks the rows to show from the selected category's novelty-type code, using an exact,
     * case-sensitive equals chain. Each branch fills the rows that apply among new route, stop
     * address, person in charge, pick-up time and reason, and hides the rest. A code that matches
     * no branch leaves all five rows at their layout default visibility.
     */
    private void loadNovelty(View dialogView, Novelty novelty) {
        tvNoveltyType = dialogView.findViewById(R.id.tv_novelty_type);
        tvNoveltyType.setText(novelty.getSelectedNoveltyCategory().getName());

        TextView tvNoveltyTypePlus =  dialogView.findViewById(R.id.tv_novelty_type_plus);
        tvNoveltyTypePlus.setVisibility(View.GONE);

        tvDependency = dialogView.findViewById(R.id.tv_dependency);
        tvDependency.setText(novelty.getSelectedDependency().getName());

        TextView tvDependencyPlus =  dialogView.findViewById(R.id.tv_dependency_plus);
        tvDependencyPlus.setVisibility(View.GONE);

        // The five rows are looked up before the chain so that every branch can hide the ones it
        // does not fill.
        llNewRoute = dialogView.findViewById(R.id.ll_new_route);
        llStopAddress = dialogView.findViewById(R.id.ll_stop_address);
        llPersonInCharge = dialogView.findViewById(R.id.ll_person_in_charge);
        llPickUpTime = dialogView.findViewById(R.id.ll_pick_up_time);
        // Looked up here for all types, and again in the NT-PG branch; both lookups use the same
        // id and return the same view.
        tvPickUpTime = dialogView.findViewById(R.id.tv_pick_up_time);
        llReason = dialogView.findViewById(R.id.ll_reason);

        // NT-AN, NT-AB and NT-BLK hide all five rows in exactly the same way, so for those codes
        // only the header, dependency, date and detail sections are shown.
        if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN")) {
            llNewRoute.setVisibility(View.GONE);
            llStopAddress.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-DR")) {
            llStopAddress.setVisibility(View.GONE);
            tvNewRoute = dialogView.findViewById(R.id.tv_new_route);
            tvNewRoute.setText(novelty.getSelectedDestinationRoute().getName() + " (" + novelty.getSelectedDestinationRoute().getCode() + ")");

            TextView tvNewRoutePlus =  dialogView.findViewById(R.id.tv_new_route_plus);
            tvNewRoutePlus.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-AB")) {
            llNewRoute.setVisibility(View.GONE);
            llStopAddress.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-BLK")) {
            llNewRoute.setVisibility(View.GONE);
            llStopAddress.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC")) {
            tvNewRoute = dialogView.findViewById(R.id.tv_new_route);
            tvNewRoute.setText(novelty.getSelectedDestinationRoute().getName() + " (" + novelty.getSelectedDestinationRoute().getCode() + ")");

            TextView tvNewRoutePlus =  dialogView.findViewById(R.id.tv_new_route_plus);
            tvNewRoutePlus.setVisibility(View.GONE);
            tvStopAddress = dialogView.findViewById(R.id.tv_stop_address);
            tvStopAddress.setText(novelty.getStopAddress());

            TextView tvStopAddressPlus =  dialogView.findViewById(R.id.tv_stop_address_plus);
            tvStopAddressPlus.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SC")) {
            tvStopAddress = dialogView.findViewById(R.id.tv_stop_address);
            tvStopAddress.setText(novelty.getStopAddress());

            TextView tvStopAddressPlus =  dialogView.findViewById(R.id.tv_stop_address_plus);
            tvStopAddressPlus.setVisibility(View.GONE);
            llNewRoute.setVisibility(View.GONE);
            llPersonInCharge.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        } else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-PG")){
            tvPersonInCharge = dialogView.findViewById(R.id.tv_person_in_charge);
            if(novelty.getPersonInCharge() != null ) {
                // Names and ids are paired by position only when both comma-separated lists have
                // the same count; otherwise, or when the id string is null, the raw names string
                // is shown as it stands. Java's split drops trailing empty strings, so "Ana,"
                // counts as one entry.
                if(novelty.getPersonInChargeId() != null &&
                        novelty.getPersonInCharge().split(",").length == novelty.getPersonInChargeId().split(",").length){
                    String personInCharge = "";
                    for(int i = 0; i < novelty.getPersonInCharge().split(",").length; i++){
                        // Each pass appends "name (id),". For example, names "Ana,Luis" with ids
                        // "11,22" build "Ana (11),Luis (22),". The string is re-split on every
                        // pass, so the loop's cost grows with the list length.
                        personInCharge += novelty.getPersonInCharge().split(",")[i] + " (" + novelty.getPersonInChargeId().split(",")[i] + "),";
                    }
                    // Drops the trailing comma added after the last pair, turning "Ana (11),Luis
                    // (22)," into "Ana (11),Luis (22)".
                    personInCharge = personInCharge.substring(0, personInCharge.length()-1);
                    tvPersonInCharge.setText(personInCharge);
                }
                else{
                    tvPersonInCharge.setText(novelty.getPersonInCharge());
                }
            }
            TextView tvPersonInChargePlus =  dialogView.findViewById(R.id.tv_person_in_charge_plus);
            tvPersonInChargePlus.setVisibility(View.GONE);
            tvPickUpTime = dialogView.findViewById(R.id.tv_pick_up_time);
            // withZoneRetainFields keeps the stored field values but treats them as UTC, then
            // withZone converts that instant to the device's default zone. Stored fields of 14:00
            // therefore show as 09:00 on a device at UTC-5 before Convertions formats them.
            tvPickUpTime.setText(Convertions.parseDateTimeFormat(novelty.getPickUpTime().withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.forID(TimeZone.getDefault().getID()))));

            TextView tvPickUpTimePlus =  dialogView.findViewById(R.id.tv_pick_up_time_plus);
            tvPickUpTimePlus.setVisibility(View.GONE);
            llNewRoute.setVisibility(View.GONE);
            llStopAddress.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        }else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-GC")){
            tvPersonInCharge = dialogView.findViewById(R.id.tv_person_in_charge);
            if(novelty.getPersonInCharge() != null ) {
                if(novelty.getPersonInChargeId() != null &&
                    novelty.getPersonInCharge().split(",").length == novelty.getPersonInChargeId().split(",").length){
                    String personInCharge = "";
                    for(int i = 0; i < novelty.getPersonInCharge().split(",").length; i++){
                        personInCharge += novelty.getPersonInCharge().split(",")[i] + " (" + novelty.getPersonInChargeId().split(",")[i] + "),";
                    }
                    personInCharge = personInCharge.substring(0, personInCharge.length()-1);
                    tvPersonInCharge.setText(personInCharge);
                }
                else{
                    tvPersonInCharge.setText(novelty.getPersonInCharge());
                }
            }
            TextView tvPersonInChargePlus =  dialogView.findViewById(R.id.tv_person_in_charge_plus);
            tvPersonInChargePlus.setVisibility(View.GONE);
            llNewRoute.setVisibility(View.GONE);
            llStopAddress.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);
            llReason.setVisibility(View.GONE);
        }else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA")){
            tvNewRoute = dialogView.findViewById(R.id.tv_new_route);
            tvNewRoute.setText(novelty.getSelectedDestinationRoute().getName() + " (" + novelty.getSelectedDestinationRoute().getCode() + ")");

            TextView tvNewRoutePlus =  dialogView.findViewById(R.id.tv_new_route_plus);
            tvNewRoutePlus.setVisibility(View.GONE);
            tvStopAddress = dialogView.findViewById(R.id.tv_stop_address);
            tvStopAddress.setText(novelty.getStopAddress());

            TextView tvStopAddressPlus =  dialogView.findViewById(R.id.tv_stop_address_plus);
            tvStopAddressPlus.setVisibility(View.GONE);
            etReason = dialogView.findViewById(R.id.et_reason);
            // Removing the key listener stops keyboard editing while the EditText still displays
            // its text, keeping the reason read-only.
            etReason.setKeyListener(null);
            etReason.setText(novelty.getReason());

            // Unlike NT-PG and NT-GC, this branch sets the row visibility explicitly: VISIBLE for
            // a non-null, non-empty names string and GONE otherwise.
            if(novelty.getPersonInCharge() != null && !novelty.getPersonInCharge().equals("")) {
                llPersonInCharge.setVisibility(View.VISIBLE);
                tvPersonInCharge = dialogView.findViewById(R.id.tv_person_in_charge);
                if(novelty.getPersonInCharge() != null ) {
                    if(novelty.getPersonInChargeId() != null &&
                        novelty.getPersonInCharge().split(",").length == novelty.getPersonInChargeId().split(",").length){
                        String personInCharge = "";
                        for(int i = 0; i < novelty.getPersonInCharge().split(",").length; i++){
                            personInCharge += novelty.getPersonInCharge().split(",")[i] + " (" + novelty.getPersonInChargeId().split(",")[i] + "),";
                        }
                        personInCharge = personInCharge.substring(0, personInCharge.length()-1);
                        tvPersonInCharge.setText(personInCharge);
                    }else{
                        tvPersonInCharge.setText(novelty.getPersonInCharge());
                    }
                }
                TextView tvPersonInChargePlus =  dialogView.findViewById(R.id.tv_person_in_charge_plus);
                tvPersonInChargePlus.setVisibility(View.GONE);
            } else {
                llPersonInCharge.setVisibility(View.GONE);
            }
            llPickUpTime.setVisibility(View.GONE);

        }else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")){
            tvNewRoute = dialogView.findViewById(R.id.tv_new_route);
            tvNewRoute.setText(novelty.getSelectedDestinationRoute().getName() + " (" + novelty.getSelectedDestinationRoute().getCode() + ")");

            TextView tvNewRoutePlus =  dialogView.findViewById(R.id.tv_new_route_plus);
            tvNewRoutePlus.setVisibility(View.GONE);
            etReason = dialogView.findViewById(R.id.et_reason);
            etReason.setKeyListener(null);
            etReason.setText(novelty.getReason());

            // Same presence rule as NT-RCA: a null or empty names string hides the whole
            // person-in-charge row instead of leaving an empty value.
            if(novelty.getPersonInCharge() != null && !novelty.getPersonInCharge().equals("")){
                llPersonInCharge.setVisibility(View.VISIBLE);
                tvPersonInCharge = dialogView.findViewById(R.id.tv_person_in_charge);
                if(novelty.getPersonInCharge() != null ) {
                    if(novelty.getPersonInChargeId() != null &&
                        novelty.getPersonInCharge().split(",").length == novelty.getPersonInChargeId().split(",").length){
                        String personInCharge = "";
                        for(int i = 0; i < novelty.getPersonInCharge().split(",").length; i++){
                            personInCharge += novelty.getPersonInCharge().split(",")[i] + " (" + novelty.getPersonInChargeId().split(",")[i] + "),";
                        }
                        personInCharge = personInCharge.substring(0, personInCharge.length()-1);
                        tvPersonInCharge.setText(personInCharge);
                    }else{
                        tvPersonInCharge.setText(novelty.getPersonInCharge());
                    }
                }
                TextView tvPersonInChargePlus =  dialogView.findViewById(R.id.tv_person_in_charge_plus);
                tvPersonInChargePlus.setVisibility(View.GONE);
            } else {
                llPersonInCharge.setVisibility(View.GONE);
            }
            llStopAddress.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);

        }else if(novelty.getSelectedNoveltyCategory().getNoveltyType().equals("NT-SCA")){
            tvStopAddress = dialogView.findViewById(R.id.tv_stop_address);
            tvStopAddress.setText(novelty.getStopAddress());

            TextView tvStopAddressPlus =  dialogView.findViewById(R.id.tv_stop_address_plus);
            tvStopAddressPlus.setVisibility(View.GONE);
            etReason = dialogView.findViewById(R.id.et_reason);
            etReason.setKeyListener(null);
            etReason.setText(novelty.getReason());

            if(novelty.getPersonInCharge() != null && !novelty.getPersonInCharge().equals("")){
                llPersonInCharge.setVisibility(View.VISIBLE);
                tvPersonInCharge = dialogView.findViewById(R.id.tv_person_in_charge);
                if(novelty.getPersonInCharge() != null ) {
                    if(novelty.getPersonInChargeId() != null &&
                        novelty.getPersonInCharge().split(",").length == novelty.getPersonInChargeId().split(",").length){
                        String personInCharge = "";
                        for(int i = 0; i < novelty.getPersonInCharge().split(",").length; i++){
                            personInCharge += novelty.getPersonInCharge().split(",")[i] + " (" + novelty.getPersonInChargeId().split(",")[i] + "),";
                        }
                        personInCharge = personInCharge.substring(0, personInCharge.length()-1);
                        tvPersonInCharge.setText(personInCharge);
                    }else{
                        tvPersonInCharge.setText(novelty.getPersonInCharge());
                    }
                }
                TextView tvPersonInChargePlus =  dialogView.findViewById(R.id.tv_person_in_charge_plus);
                tvPersonInChargePlus.setVisibility(View.GONE);
            } else {
                llPersonInCharge.setVisibility(View.GONE);
            }
            llNewRoute.setVisibility(View.GONE);
            llPickUpTime.setVisibility(View.GONE);

        }
    }

    /**
     * A date category of 0 means temporal, with a single date; any other value means permanent,
     * with a begin and end date plus periodicity. Within permanent, periodicity 0 is weekly, with
     * seven day chips and a week count, and any other value is monthly, with a day number. Each
     * path hides the sibling container it does not use.
     */
    private void loadNoveltyDate(View dialogView, Novelty novelty) {
        tvCategory = dialogView.findViewById(R.id.tv_category);
        // Uses the same 0 test as the branch below, so the label and the shown fields stay
        // consistent only while both conditions match.
        tvCategory.setText(getString(novelty.getSelectedDateCategory() == 0 ? R.string.novelty_temporal : R.string.novelty_permanent));

        TextView tvCategoryPlus =  dialogView.findViewById(R.id.tv_category_plus);
        tvCategoryPlus.setVisibility(View.GONE);

        llDate = dialogView.findViewById(R.id.ll_date);
        llPermanent = dialogView.findViewById(R.id.ll_permanent);


        // The temporal path hides llPermanent, while the permanent path at the end hides llDate,
        // so exactly one of the two containers remains.
        if(novelty.getSelectedDateCategory() == 0) {
            tvDate = dialogView.findViewById(R.id.tv_date);
            tvDate.setText(Convertions.parseDateDateFormatUserFriendly(novelty.getDate()));

            TextView tvDatePlus =  dialogView.findViewById(R.id.tv_date_plus);
            tvDatePlus.setVisibility(View.GONE);
            llPermanent.setVisibility(View.GONE);
        } else {
            tvBeginDate = dialogView.findViewById(R.id.tv_begin_date);
            // Begin and end dates go through the same Convertions formatter as the single temporal
            // date.
            tvBeginDate.setText(Convertions.parseDateDateFormatUserFriendly(novelty.getBeginDate()));

            TextView tvBeginDatePlus =  dialogView.findViewById(R.id.tv_begin_date_plus);
            tvBeginDatePlus.setVisibility(View.GONE);
            tvEndDate = dialogView.findViewById(R.id.tv_end_date);
            tvEndDate.setText(Convertions.parseDateDateFormatUserFriendly(novelty.getEndDate()));

            TextView tvEndDatePlus =  dialogView.findViewById(R.id.tv_end_date_plus);
            tvEndDatePlus.setVisibility(View.GONE);
            tvPeriodicity = dialogView.findViewById(R.id.tv_periodicity);
            // Uses the same 0 test as the weekly/monthly branch below, so the label always names
            // the container left visible.
            tvPeriodicity.setText(getString(novelty.getSelectedPeriodicity() == 0 ? R.string.novelty_weekly : R.string.novelty_monthly));

            TextView tvPeriodicityPlus =  dialogView.findViewById(R.id.tv_periodicity_plus);
            tvPeriodicityPlus.setVisibility(View.GONE);

            llWeekly = dialogView.findViewById(R.id.ll_weekly);
            llMonthly = dialogView.findViewById(R.id.ll_monthly);

            // Weekly: each of the seven day views is drawn selected, with a circle drawable and
            // white text, when its flag is true, and unselected, with a white background and dark
            // gray text, when false. The seven blocks differ only in the view and the flag they
            // read.
            if(novelty.getSelectedPeriodicity() == 0) {

                tvMonday = dialogView.findViewById(R.id.tv_monday);
                if(!novelty.isMonday()) {
                    tvMonday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvMonday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    // View.setBackground exists from API 16 (Jelly Bean); older devices fall back
                    // to the deprecated setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvMonday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvMonday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvMonday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvTuesday = dialogView.findViewById(R.id.tv_tuesday);
                if(!novelty.isTuesday()) {
                    tvTuesday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvTuesday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvTuesday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvTuesday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvTuesday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvWednesday = dialogView.findViewById(R.id.tv_wednesday);
                if(!novelty.isWednesday()) {
                    tvWednesday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvWednesday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvWednesday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvWednesday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvWednesday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvThursday = dialogView.findViewById(R.id.tv_thursday);
                if(!novelty.isThursday()) {
                    tvThursday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvThursday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvThursday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvThursday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvThursday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvFriday = dialogView.findViewById(R.id.tv_friday);
                if(!novelty.isFriday()) {
                    tvFriday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvFriday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvFriday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvFriday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvFriday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvSaturday = dialogView.findViewById(R.id.tv_saturday);
                if(!novelty.isSaturday()) {
                    tvSaturday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvSaturday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvSaturday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvSaturday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvSaturday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvSunday = dialogView.findViewById(R.id.tv_sunday);
                if(!novelty.isSunday()) {
                    tvSunday.setBackgroundColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                    tvSunday.setTextColor(ContextCompat.getColor(getActivity(),  R.color.gray_dark_text));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tvSunday.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    } else {
                        tvSunday.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.drawable_novelty_day_circle));
                    }
                    tvSunday.setTextColor(ContextCompat.getColor(getActivity(),  android.R.color.white));
                }

                tvWeek = dialogView.findViewById(R.id.tv_week);
                // The week count is passed as a string argument into the
                // new_novelty_activity_repeat format resource; for example, 2 is inserted as "2".
                tvWeek.setText(getString(R.string.new_novelty_activity_repeat, String.valueOf(novelty.getSelectedNumberOfWeeks())));

                TextView tvWeekPlus =  dialogView.findViewById(R.id.tv_week_plus);
                tvWeekPlus.setVisibility(View.GONE);
                // Only the monthly container is hidden here; the weekly container stays at its
                // layout visibility.
                llMonthly.setVisibility(View.GONE);

            } else {
                tvDay = dialogView.findViewById(R.id.tv_day);
                // Monthly: the selected day number is shown as plain text, for example 15 becomes
                // "15", and the weekly container is hidden.
                tvDay.setText(String.valueOf(novelty.getSelectedDay()));

                llWeekly.setVisibility(View.GONE);
            }
            // Runs for every permanent novelty whatever its periodicity, hiding the single-date
            // container that only temporal novelties use.
            llDate.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the free-text detail in a read-only EditText and hides its row when the text is empty.
     * It expects getDetail to be non-null, since isEmpty is called on it directly.
     */
    private void loadDetail(View dialogView, Novelty novelty) {
        llDetail = dialogView.findViewById(R.id.ll_detail);
        etDetail =  dialogView.findViewById(R.id.et_detail);
        // As with the reason field, removing the key listener keeps the text visible but not
        // editable.
        etDetail.setKeyListener(null);

        etDetail.setText(novelty.getDetail());

        if(novelty.getDetail().isEmpty())
            llDetail.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the tag string. Only the close label registers this listener in this class,
     * and any other tag value falls through without doing anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getTag().toString()) {
            case CLOSE:
                // The shared selection is cleared before dismissing, so the manager no longer
                // refers to the novelty that was on screen.
                OnTrackManager.getInstance().setSelectedNovelty(null);
                getDialog().dismiss();
                break;
        }
    }
}
