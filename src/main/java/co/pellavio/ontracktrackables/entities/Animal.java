/*
 * Adds a species string to the shared Trackable fields. The constructor forwards its parameters to
 * Trackable and passes fixed values for three more.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Animal extends Trackable {
    private String specie;

    public Animal(String id, String name, String specie, String imageURL,
                  ArrayList<Caretaker> caretakers, int trackableType, DateTime lastReportDate,
                  Novelty lastNovelty, int parentTrackablesQuantity, double latitude,
                  double longitude, String address, ArrayList<SecondaryCaretaker> secondaryCaretakers,
                  boolean needsPermission, Spot spot, String situation, int track,
                  Health health, boolean hasGateCompleteLastStatus) {

        // The three arguments after health are always 0, 0 and false for an animal; the other
        // parameters are forwarded in the order they arrive.
        super(id, name, imageURL, caretakers, trackableType, lastReportDate, lastNovelty,
                parentTrackablesQuantity, latitude, longitude, address,secondaryCaretakers ,
                needsPermission, spot, situation, track, health, 0, 0, false, hasGateCompleteLastStatus);
        this.specie = specie;
    }

    public String getSpecie() {
        return specie;
    }

}
