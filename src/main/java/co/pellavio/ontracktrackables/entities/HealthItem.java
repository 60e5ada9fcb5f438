/*
 * Holds one question of a health form: its mode, input type, optional value limits, the options it
 * offers and the answer given so far. The fields are boxed types, so any of them may hold null.
 * HealthForm reads mode to decide whether the answer is the typed value (mode 0) or the selected
 * option (mode 1).
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class HealthItem {

    private Integer id;
    private String name;
    private Integer mode;
    private Integer inputType;
    /**
     * The answer for option items; HealthForm writes it to JSON as fk_option.
     */
    private Integer selectedOption;
    private Integer requiredHealthItem;
    private Integer requiredHealthOption;
    private Double minValue;
    private Double maxValue;
    /**
     * The answer for typed items; the constructor does not set it, so it starts null, and
     * HealthForm.clear sets it back to null.
     */
    private String value;
    private ArrayList<HealthOption> healthOptions;

    public HealthItem(Integer id, String name, Integer mode, Integer inputType,
                      Integer selectedOption, Integer requiredHealthItem, Integer requiredHealthOption,
                      Double minValue, Double maxValue) {
        this.id = id;
        this.name = name;
        this.mode = mode;
        this.inputType = inputType;
        this.selectedOption = selectedOption;
        this.requiredHealthItem = requiredHealthItem;
        this.requiredHealthOption = requiredHealthOption;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Starts empty and grows through addOption; setHealthOptions replaces the whole list
        // instead.
        healthOptions = new ArrayList<>();
    }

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

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Integer getInputType() {
        return inputType;
    }

    public void setInputType(Integer inputType) {
        this.inputType = inputType;
    }

    public Integer getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(Integer selectedOption) {
        this.selectedOption = selectedOption;
    }

    public Integer getRequiredHealthItem() {
        return requiredHealthItem;
    }

    public void setRequiredHealthItem(Integer requiredHealthItem) {
        this.requiredHealthItem = requiredHealthItem;
    }

    public Integer getRequiredHealthOption() {
        return requiredHealthOption;
    }

    public void setRequiredHealthOption(Integer requiredHealthOption) {
        this.requiredHealthOption = requiredHealthOption;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public ArrayList<HealthOption> getHealthOptions() {
        return healthOptions;
    }

    public void setHealthOptions(ArrayList<HealthOption> healthOptions) {
        this.healthOptions = healthOptions;
    }

    public void addOption(HealthOption healthOption){
        healthOptions.add(healthOption);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
