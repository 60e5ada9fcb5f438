package co.pellavio.ontracktrackables.entities;

import android.content.Context;

import org.joda.time.DateTime;

/**
 * An announcement for the user. It is kept among incidents so it sorts by date; it has no place,
 * image or abbreviation.
 */
public class Announcement extends Incident {

    private int id;
    private String title;
    private String message;
    private boolean read;

    public Announcement(int id, DateTime date, String title, String message, boolean read) {
        super(null, date, 0, 0, null);
        this.id = id;
        this.title = title;
        this.message = message;
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getFilteringValues(Context context) {
        return title + " " + message;
    }
}
