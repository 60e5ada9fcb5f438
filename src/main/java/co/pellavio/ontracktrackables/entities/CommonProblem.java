/*
 * Holds one common problem entry: a title, a message, the name of a video and a type code. Values
 * are set in the constructor and only read afterward.
 */
package co.pellavio.ontracktrackables.entities;

public class CommonProblem {
    /**
     * Codes for the type field, which separate logistical problems from technical ones.
     */
    public static final int LOGISTICAL_ISSUE = 0;
    public static final int TECHNICAL_ISSUE = 1;

    private int id;
    private String title;
    private String message;
    private String videoName;
    private int type;

    public CommonProblem(int id, String title, String message, String videoName, int type) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.videoName = videoName;
        this.type = type;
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

    public String getVideoName() {
        return videoName;
    }
    public int getType() {
        return type;
    }
}
