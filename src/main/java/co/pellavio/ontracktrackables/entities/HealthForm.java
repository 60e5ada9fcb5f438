/*
 * Describes a health form made of sections of items and serializes the answers given to it.
 * getJSONCompletedHealthForm reads the form of the health form target currently selected in
 * OnTrackManager, writes one JSON object per section, and records any numeric typed value as the
 * last temperature. clear resets typed answers so the form can be filled in again.
 */
package co.pellavio.ontracktrackables.entities;

import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthForm {
    /**
     * Codes for the type field, one per kind of person or object a form can target.
     */
    public final static int TYPE_STUDENT = 0;
    public final static int TYPE_DRIVER = 1;
    public final static int TYPE_ASSISTANT = 2;
    public final static int TYPE_VEHICLE = 3;
    public final static int TYPE_PROFESSOR = 4;
    public final static int TYPE_STAFF = 5;
    public final static int TYPE_SECOND_CHECK = 6;
    public final static int TYPE_GUEST = 7;
    public final static int TYPE_EMPLOYEE = 8;

    private int id;
    private String name;
    private int type;
    /**
     * Kept as an int, and isDaily treats only the value 1 as daily.
     */
    private int daily;
    private ArrayList<HealthSection> healthSections;

    public HealthForm(int id, int type, int daily, String name) {
        this.id = id;
        this.type = type;
        this.daily = daily;
        this.name = name;
        healthSections = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public boolean isDaily() {
        return daily == 1;
    }

    public int getDaily() {
        return daily;
    }

    public String getName() {
        return name;
    }

    public ArrayList<HealthSection> getHealthSections() {
        return healthSections;
    }

    public void addSection(HealthSection healthSection){
        healthSections.add(healthSection);
    }

    /**
     * Serializes the selected target's form, not necessarily this one. Example output:
     * {"sections":[{"items":[{"value":"37.5"},{"fk_option":4}]}]}. A section with no answered
     * items still appears, with an empty items array. Returns null if building the JSON fails.
     */
    public String getJSONCompletedHealthForm(){
        try {
            HealthForm healthForm = OnTrackManager.getInstance()
                    .getSelectedHealthFormTarget().getHealthForm();

            JSONObject jsonHealthForm = new JSONObject();
            JSONArray jsonSections = new JSONArray();
            for(int i = 0; i < healthForm.getHealthSections().size(); i++){
                JSONObject jsonSection = new JSONObject();
                JSONArray jsonItems = new JSONArray();

                ArrayList<HealthItem> healthItems = healthForm.getHealthSections()
                        .get(i).getHealthItems();

                for(int j = 0; j < healthItems.size(); j++){
                    JSONObject jsonItem = new JSONObject();
                    HealthItem healthItem = healthItems.get(j);

                    // mode 0 holds a typed value, mode 1 a selected option
                    if(healthItem.getMode() == 0){
                        if(healthItem.getValue() == null || healthItem.getValue().equals(""))
                            continue;
                        jsonItem.put("value", healthItem.getValue());
                        jsonItems.put(jsonItem);
                        // Every typed value that parses as a double, for example "37.5", becomes
                        // the last temperature, so later numeric items overwrite earlier ones.
                        // Non-numeric text is ignored here.
                        try {
                            OnTrackManager.getInstance().setLastTemperature(
                                    Double.parseDouble(healthItem.getValue()));
                        }catch (Exception e){ }
                    }else if(healthItem.getMode() == 1){
                        jsonItem.put("fk_option", healthItem.getSelectedOption());
                        jsonItems.put(jsonItem);
                    }
                }
                jsonSection.put("items", jsonItems);
                jsonSections.put(jsonSection);
            }
            jsonHealthForm.put("sections", jsonSections);
            return jsonHealthForm.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears only typed values; selected options stay as they were.
     */
    public void clear(){
        for(HealthSection healthSection : healthSections)
            for(HealthItem healthItem : healthSection.getHealthItems())
                if(healthItem.getMode() == 0)
                    healthItem.setValue(null);
    }
}
