/*
 * Gathers a trackable's health data: the forms to fill in, completed forms, autodiagnostics,
 * comorbidity and temperature forms, a vaccination certificate, and summary values such as risk
 * and temperature. Each of the two constructors fills a different subset of fields, so which
 * getters return null depends on which one built the object. Getters return the stored lists
 * themselves.
 */
package co.pellavio.ontracktrackables.entities;

import java.util.ArrayList;

public class Health {

    private ArrayList<HealthForm> healthForms;
    private boolean filled;
    private int risk;
    private boolean secondCheckFilled;
    private double temperature;
    private ArrayList<CompletedHealthForm> completedHealthForms;
    private ArrayList<HealthForm> autodiagnostics;
    private HealthForm comorbidityForm;
    private HealthForm temperatureForm;
    private VaccinationCertificate vaccinationCertificate;

    /**
     * Full-data constructor: risk, secondCheckFilled and temperature keep their defaults of 0,
     * false and 0.0.
     */
    public Health(ArrayList<HealthForm> healthForms,
                  boolean filled, ArrayList<CompletedHealthForm> completedHealthForms,
                  ArrayList<HealthForm> autodiagnostics, HealthForm comorbidityForm, HealthForm temperatureForm,
                  VaccinationCertificate vaccinationCertificate) {

        this.healthForms = healthForms;
        this.filled = filled;
        this.completedHealthForms = completedHealthForms;
        this.autodiagnostics = autodiagnostics;
        this.comorbidityForm = comorbidityForm;
        this.temperatureForm = temperatureForm;
        this.vaccinationCertificate = vaccinationCertificate;
    }

    /**
     * Summary constructor: healthForms and completedHealthForms start as empty lists, while
     * autodiagnostics, comorbidityForm, temperatureForm and vaccinationCertificate stay null.
     */
    public Health(boolean filled, int risk, boolean secondCheckFilled, double temperature) {

        this.filled = filled;
        this.risk = risk;
        this.secondCheckFilled = secondCheckFilled;
        this.healthForms = new ArrayList<>();
        this.completedHealthForms = new ArrayList<>();
        this.temperature = temperature;
    }

    public ArrayList<HealthForm> getHealthForms() {
        return healthForms;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public int getRisk() {
        return risk;
    }

    public void setRisk(int risk) {
        this.risk = risk;
    }

    public boolean isSecondCheckFilled() {
        return secondCheckFilled;
    }

    public void setSecondCheckFilled(boolean secondCheckFilled) {
        this.secondCheckFilled = secondCheckFilled;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public ArrayList<CompletedHealthForm> getCompletedHealthForms() {
        return completedHealthForms;
    }

    public ArrayList<HealthForm> getAutodiagnostics() {
        return autodiagnostics;
    }

    public HealthForm getComorbidityForm() {
        return comorbidityForm;
    }

    public void setComorbidityForm(HealthForm comorbidityForm) {
        this.comorbidityForm = comorbidityForm;
    }

    public HealthForm getTemperatureForm() {
        return temperatureForm;
    }

    public VaccinationCertificate getVaccinationCertificate() {
        return vaccinationCertificate;
    }

    public void setVaccinationCertificate(VaccinationCertificate vaccinationCertificate) {
        this.vaccinationCertificate = vaccinationCertificate;
    }
}
