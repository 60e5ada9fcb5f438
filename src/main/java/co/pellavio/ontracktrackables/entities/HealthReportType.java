/*
 * Immutable record of a health report type: an int id, a name and a boxed target type that can be
 * null, whose two named values are 0 for student and 1 for vehicle.
 */
package co.pellavio.ontracktrackables.entities;

public class HealthReportType {

    //Assigned type
    public static final int TARGET_TYPE_STUDENT = 0;
    public static final int TARGET_TYPE_VEHICLE = 1;

    private int id;
    private String name;
    //Target type: could be student or vehicle
    private Integer targetType;

    public HealthReportType(int id, String name, Integer targetType) {
        this.id = id;
        this.name = name;
        this.targetType = targetType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getTargetType() {
        return targetType;
    }
}
