/*
 * Holds a named area as Points in insertion order, plus a fenced flag that starts false, and tests
 * whether a coordinate lies inside the polygon.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class RouteArea {

    private int id;
    private String name;
    private int type;
    private ArrayList<Point> points;

    private boolean fenced;

    public RouteArea(int id, String name, int type) {

        this.id =id;
        this.name = name;
        this.type = type;
        this.points = new ArrayList<Point>();
    }

    public int getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public int getType() {

        return type;
    }

    public ArrayList<Point> getPoints() {

        return points;
    }

    public void addPoint(Point point) {

        this.points.add(point);
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }

    /**
     * Even-odd ray cast with latitude as y: each edge that straddles the query latitude flips
     * result if the query longitude is below the edge's longitude at that latitude. next starts at
     * the last point to close the polygon, and no points gives false. For square
     * (0,0),(0,10),(10,10),(10,0) and query (5,5), the edges cross at longitudes 0 and 10, so one
     * flip returns true.
     */
    public boolean pointInsideArea(double latitude, double longitude) {

        int next = points.size()-1;
        boolean result = false;

        for(int current=0; current<points.size(); current++) {

            if ((points.get(current).getLatitude() > latitude) != (points.get(next).getLatitude() > latitude)
                    && (longitude < (points.get(next).getLongitude() - points.get(current).getLongitude()) * (latitude-points.get(current).getLatitude()) / (points.get(next).getLatitude()-points.get(current).getLatitude()) + points.get(current).getLongitude()))
                result = !result;

            next = current;
        }

        return result;
    }
}
