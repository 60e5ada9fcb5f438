/*
 * Pairs a checklist category's name with its criteria; getCriterias returns the very list given to
 * the constructor, so changes to it show through.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

/**
 * A named group of criteria in a checklist template.
 */
public class Category {

    private String name;
    private ArrayList<Criteria> criterias;

    public Category(String name, ArrayList<Criteria> criterias) {
        this.name = name;
        this.criterias = criterias;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Criteria> getCriterias() {
        return criterias;
    }
}
