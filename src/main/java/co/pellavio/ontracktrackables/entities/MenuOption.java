/*
 * Wraps a menu option type, meant to be one of the thirteen constants valued 0 to 12. The
 * constructor stores any int without checking its range, and the type cannot change afterwards.
 */
package co.pellavio.ontracktrackables.entities;

public class MenuOption {
    public static final int WAZE = 0;
    public static final int HELP = 1;
    public static final int REPORTS = 2;
    public static final int INCIDENTS = 3;
    public static final int MAP = 4;
    public static final int NOT_IN_VEHICLE = 5;
    public static final int OUT_OF_VEHICLE = 6;
    public static final int EMERGENCY_MODE = 7;
    public static final int EXTRA_PASSENGERS = 8;
    public static final int ANNOUNCEMENTS = 9;
    public static final int STREET_REPORT = 10;
    public static final int GO_TO_FIRST_STOP = 11;
    public static final int SHOW_SCANNER = 12;

    private int type;

    public MenuOption(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
