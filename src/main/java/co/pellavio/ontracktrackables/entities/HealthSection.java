/*
 * Mutable health section holding an id, a name and an ordered list of health items. The list
 * starts empty and grows through addHealthItem. getHealthItems hands out the live list, so changes
 * made through it alter this section.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class HealthSection {

    private int id;
    private String name;

    private ArrayList<HealthItem> healthItems;

    public HealthSection(int id, String name) {
        this.id = id;
        this.name = name;
        this.healthItems = new ArrayList<>();
    }

    /**
     * The int field is boxed on return, while setId unboxes its argument, so passing null to setId
     * throws NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public ArrayList<HealthItem> getHealthItems() {
        return healthItems;
    }

    public void setHealthItems(ArrayList<HealthItem> healthItems) {
        this.healthItems = healthItems;
    }

    public void addHealthItem(HealthItem item) {
        healthItems.add(item);
    }
}
