/*
 * Immutable pair linking a plate string to a total amount, with getters only.
 */
package co.pellavio.ontracktrackables.entities;

public class VehicleEarnings {
    private String plate;
    private double total;

    public VehicleEarnings(String plate, double total) {
        this.plate = plate;
        this.total = total;
    }

    public String getPlate() {
        return plate;
    }

    public double getTotal() {
        return total;
    }
}
