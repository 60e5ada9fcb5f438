/*
 * Checked exception whose message names an entity and which copies the stack trace of the
 * exception that triggered it; the nested enum supplies entity display names through getValue.
 */
package global.ontrack.utilsmodule.exceptions;

public class WrongEntityFormatException extends Exception {

    public WrongEntityFormatException(Exception e, String entity) {
        // The message is a fixed prefix followed by the entity, so passing "Route" gives "Error
        // entidad: Route".
        super("Error entidad: " + entity);
        // The triggering exception is not set as the cause; only its stack trace is copied, so the
        // trace points to where that exception was thrown.
        this.setStackTrace(e.getStackTrace());
    }

    public enum WrongEntityFormatExceptionTypes {
        USER("User"),
        TRACKABLE("Trackable"),
        ORGANIZATION("Organization"),
        ROUTE_SCHEDULE("Route Schedule"),
        ROUTE("Route"),
        SCHEDULE("Schedule"),
        VEHICLE("Vehicle"),
        TRACKING_DEVICE("Tracking Device"),
        TRACKED_POINT("Tracked Point"),
        STATUS_IN_ROUTE("Status in Route"),
        NOVELTY("Novelty"),
        NOVELTY_CATEGORY("Novelty Category"),
        DEPENDENCY("Dependency"),
        NOTIFICATION("Notification"),
        INCIDENT("Incident"),
        REPORT("Report"),
        ANNOUNCEMENT("Announcement"),
        AREA("Area"),
        STATUS("Status"),
        DEVICE("Device"),
        DEVICE_NOVELTY("Device Novelty"),
        CURRENT_VERSION("Current version"),
        PERMISSION("Permission"),
        STOP("Stop"),
        TERMS_AND_CONDITIONS("Terms and Conditions"),
        PERSON("Person"),
        CHAT("Chat"),
        MESSAGE("Message"),
        ISSUE("Issue"),
        ISSUE_TICKET("Issue ticket"),
        GROUP("Group"),
        SECONDARY_CARETAKER("Secondary Caretaker"),
        SURVEY("Survey");

        private final String value;

        WrongEntityFormatExceptionTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
