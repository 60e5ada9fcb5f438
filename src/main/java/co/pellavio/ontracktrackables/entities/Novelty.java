/*
 * Mutable form state for building a novelty: for each choice it keeps a list of options and the
 * selected value. It also holds dates, weekday flags, people, route and trackable picks, free text
 * and the terms acceptance. The constructor fills only the fixed option lists (date category,
 * periodicity, weeks 1 to 10, days 1 to 31); the category, dependency and route lists stay null
 * until set. Int selections start at -1 to mark that none is chosen, and the numeric object ids
 * carry names matching the fields.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Novelty {

    //Periodicity type
    public static final int WEEKLY = 0;
    /**
     * WEEKLY and MONTHLY share the values 0 and 1 with the two groups below, so a value only has
     * meaning next to the field it came from.
     */
    public static final int MONTHLY = 1;

    //Types of novelty categories
    public static final int TEMPORAL = 0;
    /**
     * TEMPORAL and PERMANENT equal the literals 0 and 1 that the constructor puts into
     * dateCategories; WEEKLY and MONTHLY likewise equal the periodicities entries.
     */
    public static final int PERMANENT = 1;

    //Dependency selection
    public static final int TRACKABLE = 0;
    public static final int ROUTE = 1;

    //Objects
    public static final int DATE = 10;
    /**
     * The object ids cover 2 to 18 with each value used once, though not in declaration order. A
     * new id must take an unused value, such as 19, so it does not collide with one here.
     */
    public static final int BEGIN_DATE = 11;
    public static final int END_DATE = 12;
    public static final int NOVELTY_CATEGORY = 2;
    public static final int DATE_CATEGORY = 9;
    public static final int DEPENDENCY = 3;
    public static final int PERIODICITY = 13;
    public static final int NUMBER_OF_WEEKS = 14;
    public static final int DAY = 15;
    public static final int PERSON_IN_CHARGE = 6;
    public static final int DETAIL = 16;
    public static final int PICK_UP_TIME = 8;
    public static final int ROUTE_DESTINATION = 4;
    public static final int STOP_ADDRESS = 5;
    //Used when the dependency is authorization pool
    public static final int PERSON_IN_CHARGE_ID = 7;
    //Validate terms and conditions
    public static final int TERMS_AND_CONDITIONS = 17;
    //Password for times that are out of schedule
    public static final int PASSWORD = 18;

    /**
     * Stays 0 until setId is called.
     */
    private int id;

    // Object used to select a date category: temporal or permanent
    private ArrayList<Integer> dateCategories;
    /**
     * -1 lies outside the option values 0 and 1, so it reads as no category chosen; the same holds
     * for the other int selections below, whose options start at 0 or 1.
     */
    private int selectedDateCategory = -1;
    private DateTime date;
    //Only for permanent novelties
    private ArrayList<Integer> periodicities;
    private int selectedPeriodicity = -1;

    //Only for monthly permanent novelties
    private ArrayList<Integer> numberOfWeeks;
    /**
     * -1 is outside the week options 1 to 10, marking none chosen.
     */
    private int selectedNumberOfWeeks = -1;

    //Only for monthly permanent novelties
    private ArrayList<Integer> days;
    /**
     * -1 is outside the day options 1 to 31.
     */
    private int selectedDay = -1;

    /**
     * Unlike the lists above, this list and the dependency and route lists are not created by the
     * constructor. They are null until their setters run, so iterating them earlier throws
     * NullPointerException.
     */
    private ArrayList<NoveltyCategory> noveltyCategories;
    private NoveltyCategory selectedNoveltyCategory;
    private DateTime beginDate;
    private DateTime endDate;

    //Only if no begin date or end date are required
    private boolean monday;
    /**
     * Like monday, each weekday flag defaults to false, so no weekday counts as chosen until its
     * setter is called.
     */
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    private ArrayList<NoveltyDependency> noveltyDependencies;
    private NoveltyDependency selectedDependency;
    private ArrayList<Route> noveltyRoutes;
    private Route selectedRoute;
    private Trackable selectedTrackable;

    private String personInCharge;
    //Used when the dependency is an authorization pool
    private String personInChargeId;
    private DateTime pickUpTime;
    private Route selectedDestinationRoute;
    private String stopAddress;
    private String detail;
    private String termsAndConditions;
    /**
     * Defaults to false until setAcceptedTermsAndConditions(true) is called.
     */
    private boolean acceptedTermsAndConditions;

    //Previously selected dependency
    private int selection;
    private String reason;

    /**
     * Fills the fixed option lists in order. For categories and periodicities, index and value
     * line up (index 0 holds 0), while weeks and days are offset by one (index 0 holds 1).
     */
    public Novelty() {
        dateCategories = new ArrayList<>();
        dateCategories.add(0);
        dateCategories.add(1);

        periodicities = new ArrayList<>();
        periodicities.add(0);
        periodicities.add(1);

        numberOfWeeks = new ArrayList<>();
        // Inclusive bounds give ten entries, 1 through 10.
        for (int i = 1; i <= 10; i++) {
            numberOfWeeks.add(i);
        }

        days = new ArrayList<>();
        // Inclusive bounds give 31 entries, 1 through 31, the same for every month since no month
        // is consulted here.
        for (int i = 1; i <= 31; i++) {
            days.add(i);
        }
    }

    public boolean isAcceptedTermsAndConditions() {
        return acceptedTermsAndConditions;
    }

    public void setAcceptedTermsAndConditions(boolean acceptedTermsAndConditions) {
        this.acceptedTermsAndConditions = acceptedTermsAndConditions;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(DateTime beginDate) {
        this.beginDate = beginDate;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    /**
     * Returns the live list, so edits by the caller change the options this object holds.
     */
    public ArrayList<Integer> getDateCategories() {
        return dateCategories;
    }

    /**
     * Replaces the constructor's list with the caller's own; later edits to that list show up
     * here, and null is accepted.
     */
    public void setDateCategories(ArrayList<Integer> dateCategories) {
        this.dateCategories = dateCategories;
    }

    public ArrayList<Integer> getDays() {
        return days;
    }

    public void setDays(ArrayList<Integer> days) {
        this.days = days;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public ArrayList<NoveltyCategory> getNoveltyCategories() {
        return noveltyCategories;
    }

    public void setNoveltyCategories(ArrayList<NoveltyCategory> noveltyCategories) {
        this.noveltyCategories = noveltyCategories;
    }

    public ArrayList<NoveltyDependency> getNoveltyDependencies() {
        return noveltyDependencies;
    }

    public void setNoveltyDependencies(ArrayList<NoveltyDependency> noveltyDependencies) {
        this.noveltyDependencies = noveltyDependencies;
    }

    public ArrayList<Route> getNoveltyRoutes() {
        return noveltyRoutes;
    }

    public void setNoveltyRoutes(ArrayList<Route> noveltyRoutes) {
        this.noveltyRoutes = noveltyRoutes;
    }

    public ArrayList<Integer> getNumberOfWeeks() {
        return numberOfWeeks;
    }

    public void setNumberOfWeeks(ArrayList<Integer> numberOfWeeks) {
        this.numberOfWeeks = numberOfWeeks;
    }

    public ArrayList<Integer> getPeriodicities() {
        return periodicities;
    }

    public void setPeriodicities(ArrayList<Integer> periodicities) {
        this.periodicities = periodicities;
    }

    public String getPersonInCharge() {
        return personInCharge;
    }

    public void setPersonInCharge(String personInCharge) {
        this.personInCharge = personInCharge;
    }

    public String getPersonInChargeId() {
        return personInChargeId;
    }

    public void setPersonInChargeId(String personInChargeId) {
        this.personInChargeId = personInChargeId;
    }

    public DateTime getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(DateTime pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public int getSelectedDateCategory() {
        return selectedDateCategory;
    }

    /**
     * No range check: any int is stored, including values outside dateCategories.
     */
    public void setSelectedDateCategory(int selectedDateCategory) {
        this.selectedDateCategory = selectedDateCategory;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }

    public NoveltyDependency getSelectedDependency() {
        return selectedDependency;
    }

    /**
     * Selected objects are stored as references; nothing here checks that they belong to the
     * matching option list.
     */
    public void setSelectedDependency(NoveltyDependency selectedDependency) {
        this.selectedDependency = selectedDependency;
    }

    public Route getSelectedDestinationRoute() {
        return selectedDestinationRoute;
    }

    public void setSelectedDestinationRoute(Route selectedDestinationRoute) {
        this.selectedDestinationRoute = selectedDestinationRoute;
    }

    public NoveltyCategory getSelectedNoveltyCategory() {
        return selectedNoveltyCategory;
    }

    public void setSelectedNoveltyCategory(NoveltyCategory selectedNoveltyCategory) {
        this.selectedNoveltyCategory = selectedNoveltyCategory;
    }

    public int getSelectedNumberOfWeeks() {
        return selectedNumberOfWeeks;
    }

    public void setSelectedNumberOfWeeks(int selectedNumberOfWeeks) {
        this.selectedNumberOfWeeks = selectedNumberOfWeeks;
    }

    public int getSelectedPeriodicity() {
        return selectedPeriodicity;
    }

    public void setSelectedPeriodicity(int selectedPeriodicity) {
        this.selectedPeriodicity = selectedPeriodicity;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Route selectedRoute) {
        this.selectedRoute = selectedRoute;
    }

    public Trackable getSelectedTrackable() {
        return selectedTrackable;
    }

    public void setSelectedTrackable(Trackable selectedTrackable) {
        this.selectedTrackable = selectedTrackable;
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Stored as given, with no link to selectedDependency; the two are set separately.
     */
    public void setSelection(int selection) {
        this.selection = selection;
    }

    public String getStopAddress() {
        return stopAddress;
    }

    public void setStopAddress(String stopAddress) {
        this.stopAddress = stopAddress;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    /**
     * The terms text is held apart from the accepted flag, so replacing the text leaves an earlier
     * acceptance in place.
     */
    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }
}
