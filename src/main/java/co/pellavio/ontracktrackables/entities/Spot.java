package co.pellavio.ontracktrackables.entities;

/**
 * A trackable's seat in the vehicle, as row and column labels.
 */
public class Spot {

    private String row;
    private String column;

    public Spot(String row, String column) {
        this.row = row;
        this.column = column;
    }

    public String getRow() {
        return row;
    }

    public String getColumn() {
        return column;
    }
}
