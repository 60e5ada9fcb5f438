package co.pellavio.ontracktrackables.entities;

/**
 * One answer of a health form item. The id doubles as the radio button id; risk may be null.
 */
public class HealthOption {

    private Integer id;
    private String name;
    private Integer risk;

    public HealthOption(Integer id, String name, Integer risk) {
        this.id = id;
        this.name = name;
        this.risk = risk;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
