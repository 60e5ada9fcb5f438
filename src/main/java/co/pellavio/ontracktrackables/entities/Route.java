/*
 * Describes a route with an id, name, code, integer type and attendance flag, plus a mutable list
 * of extra passengers, which is the only state changeable after construction.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class Route {

    public static final int PICK_UP = 0;
    public static final int DELIVERY = 1;

    private int id;
    private String name;
    private String code;
    private int type;
    private boolean hasAttendance;
    private ArrayList<ExtraPassenger> extraPassengers;

    public Route(int id, String name, String code, int type, boolean hasAttendance) {

        this.id = id;
        this.name = name;
        this.code = code;
        this.type = type;
        this.hasAttendance = hasAttendance;
        // Starting with an empty list means getExtraPassengers never returns null unless
        // setExtraPassengers is given null.
        this.extraPassengers = new ArrayList<>();
    }

    public int getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public String getCode() {

        return code;
    }

    public int getType() {

        return type;
    }

    public ArrayList<ExtraPassenger> getExtraPassengers() {

        return extraPassengers;
    }

    /**
     * Replaces the list reference itself rather than copying its contents.
     */
    public void setExtraPassengers(ArrayList<ExtraPassenger> extraPassengers) {

        this.extraPassengers = extraPassengers;
    }

    public boolean hasAttendance() {

        return hasAttendance;
    }
}
