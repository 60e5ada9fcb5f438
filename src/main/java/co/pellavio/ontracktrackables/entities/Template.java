/*
 * Holds a named set of categories and flattens them into one list for display.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class Template {

    private String name;
    private ArrayList<Category> categories;

    public Template(String name, ArrayList<Category> categories) {
        this.name = name;
        this.categories = categories;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Walks the categories in order and emits each category, then each of its criteria followed
     * directly by that criteria's items. A category with two criteria of three items each yields
     * nine entries.
     */
    public ArrayList<Object> getListRepresentation() {
        ArrayList<Object> items = new ArrayList<>();
        for (Category category: categories) {
            items.add(category);
            for (Criteria criteria: category.getCriterias()) {
                items.add(criteria);
                items.addAll(criteria.getItems());
            }
        }

        return items;
    }

}
