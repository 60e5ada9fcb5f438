/*
 * Holds one novelty category read-only: an id, a name and a type string. It sits alongside public
 * string codes, but nothing here links a category's type to those codes, so any matching is left
 * to callers.
 */
package co.pellavio.ontracktrackables.entities;

public class NoveltyCategory {

    public static final String ROUTE_CHANGE = "NT-RC";
    public static final String ROUTE_CHANGE_AS_ABSENCE = "NT-RCE";
    public static final String ROUTE_CHANGE_WITH_GUARDIAN = "NT-RCA";
    public static final String STOP_CHANGE = "NT-SC";
    public static final String STOP_CHANGE_WITH_GUARDIAN = "NT-SCA";
    public static final String BLOCKED = "NT-BLK";
    public static final String GUARDIAN_CHANGED = "NT-GC";
    public static final String REGULAR_ROUTE ="NT-AN";
    public static final String PICKED_UP = "NT-PG";
    public static final String DUAL_ROUTE = "NT-DR";
    public static final String ABSENCE = "NT-AB";

    private int id;
    private String name;
    private String noveltyType;

    /**
     * The constructor accepts any noveltyType string without checking it against the codes above,
     * and nothing can change the fields afterwards.
     */
    public NoveltyCategory(int id, String name, String noveltyType) {

        this.id = id;
        this.name = name;
        this.noveltyType = noveltyType;
    }

    public int getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public String getNoveltyType() {

        return noveltyType;
    }
}
