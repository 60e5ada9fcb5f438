/*
 * Describes one permission entry (an id, an abbreviation string, a role and a numeric state), plus
 * public constants for the state values and for abbreviation codes. Organization.hasPermission
 * scans these entries, matching the abbreviation and requiring the state to equal ACTIVE.
 */
package co.pellavio.ontracktrackables.entities;

public class Permission {

    /**
     * Only ACTIVE is compared against in Organization.hasPermission, so any state other than 1
     * makes the entry count as not granted.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    public static final String ALL_ROUTES = "PE-AR";
    public static final String SCHEDULE_FILTER = "PE-RS";
    public static final String MAKE_PHONE_CALLS = "PE-MPC";
    public static final String MANUAL_MAP_MODE = "PE-MM";
    public static final String MARK_REMAINING_STUDENTS = "PE-MRS";
    public static final String MARKING_PRESENT_STUDENTS = "PE-MP";
    public static final String MARKING_LEAVING_STUDENTS = "PE-ML";
    public static final String EXTRA_PASSENGERS = "PE-EP";
    public static final String EMERGENCY_MODE = "PE-DN";
    public static final String CREATE_STREET_REPORT = "PE-SR";
    public static final String ALL_STREET_REPORTS = "PE-SRV";
    public static final String OPTION_FOR_SUPERVISION = "PE-OFS";
    public static final String ACCESS_TO_MAP = "PE-MA";
    public static final String ACCESS_TO_WAZE = "PE-WA";
    public static final String ACCESS_TO_REPORTS = "PE-RE";
    public static final String ACCESS_TO_INCIDENTES = "PE-EV";

    private int id;
    private String abbreviation;
    private String role;
    private int state;

    /**
     * The constructor takes any state value, including ones outside INACTIVE and ACTIVE, and the
     * fields never change afterwards.
     */
    public Permission(int id, String abbreviation, String role, int state) {

        this.id = id;
        this.abbreviation = abbreviation;
        this.role = role;
        this.state = state;
    }

    public int getId() {

        return id;
    }

    public String getAbbreviation() {

        return abbreviation;
    }

    public String getRole() {

        return role;
    }

    public int getState() {

        return state;
    }
}
