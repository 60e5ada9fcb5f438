/*
 * Describes a tracking unit by IMEI, brand, model and image, with a GPS status code and a maximum
 * speed value. The constructor copies the IMEI into displayImei, and setImei later changes only
 * imei, so displayImei keeps the value given at construction.
 */
package co.pellavio.ontracktrackables.entities;

public class TrackingDevice {

    /**
     * The constructor's literal 0 equals UNDEFINED, and setStatus accepts any int without checking
     * it against these codes.
     */
    public final static int UNDEFINED = 0;
    public final static int GPS_OK = 1;
    public final static int GPS_NOT_WORKING = 2;

    private String imei;
    private String displayImei;
    private String brand;
    private String model;
    private String imageURL;
    private int status;
    private int maxSpeed;

    public TrackingDevice(String imei, String brand, String model, String imageURL, int maxSpeed) {
        this.imei = imei;
        this.displayImei = imei;
        this.brand = brand;
        this.model = model;
        this.imageURL = imageURL;
        this.status = 0;
        this.maxSpeed = maxSpeed;
    }

    public String getImei() {
        return imei;
    }

    public String getDisplayImei() {
        return displayImei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }
}
