/*
 * Pairs a Notification with the title and message text to show for it; all three are fixed at
 * construction and exposed only through getters.
 */
package co.pellavio.ontracktrackables.entities;

public class ShowableNotification {

    private Notification notification;

    private String title;
    private String message;

    public ShowableNotification(Notification notification, String title, String message) {
        this.notification = notification;
        this.title = title;
        this.message = message;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
