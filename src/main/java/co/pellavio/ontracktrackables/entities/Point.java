/*
 * Holds one immutable vertex: an order number with a latitude and longitude. RouteArea keeps these
 * in insertion order rather than sorting them by order.
 */
package co.pellavio.ontracktrackables.entities;

public class Point {

    private int order;
    private double latitude;
    private double longitude;

    public Point(int order, double latitude, double longitude) {

        this.order = order;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getOrder() {

        return order;
    }

    public double getLatitude() {

        return latitude;
    }

    public double getLongitude() {

        return longitude;
    }
}
