/*
 * Defines what a health form can be filled in for: something with health data, a name and a form.
 */
package co.pellavio.ontracktrackables.entities;

public interface HealthFormTarget {
    Health getHealth();
    String getName();
    HealthForm getHealthForm();
}
