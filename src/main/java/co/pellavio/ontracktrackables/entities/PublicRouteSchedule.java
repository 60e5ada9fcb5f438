/*
 * Pairs a route schedule with an IMEI string, both fixed at construction. The class only holds the
 * pair and performs no lookup or check.
 */
package co.pellavio.ontracktrackables.entities;

public class PublicRouteSchedule {

    private String originalImei;
    private RouteSchedule routeSchedule;

    public PublicRouteSchedule(String originalImei, RouteSchedule routeSchedule) {

        this.originalImei = originalImei;
        this.routeSchedule = routeSchedule;
    }

    public String getOriginalImei() {

        return originalImei;
    }

    public RouteSchedule getRouteSchedule() {

        return routeSchedule;
    }
}
