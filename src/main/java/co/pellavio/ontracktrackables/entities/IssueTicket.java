/*
 * Immutable support ticket holding a detail, an answer, a status, creation and answer dates, and
 * the id of the issue it concerns. getTitle resolves that issue id to a title through the shared
 * OnTrackManager list of common problems.
 */
package co.pellavio.ontracktrackables.entities;

import co.pellavio.ontracktrackables.managers.OnTrackManager;

import org.joda.time.DateTime;

public class IssueTicket {

    /**
     * Values for status; the constructor stores any int it is given without checking it against
     * these two.
     */
    public final static int PENDING = 0;
    public final static int SOLVED = 1;

    private int id;
    private String detail;
    private String answer;
    private int status;
    private DateTime creationDate;
    private DateTime answerDate;
    private int issueId;

    public IssueTicket(int id, String detail, String answer, int status, DateTime creationDate, DateTime answerDate, int issueId) {
        this.id = id;
        this.detail = detail;
        this.answer = answer;
        this.status = status;
        this.creationDate = creationDate;
        this.answerDate = answerDate;
        this.issueId = issueId;
    }

    public int getId() {
        return id;
    }

    public String getDetail() {
        return detail;
    }

    public String getAnswer() {
        return answer;
    }

    public int getStatus() {
        return status;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public DateTime getAnswerDate() {
        return answerDate;
    }

    public int getIssueId() {
        return issueId;
    }

    /**
     * Linear scan that returns the title of the first common problem whose id equals issueId. With
     * no match, or an empty list, the result is null, so callers must handle a missing title.
     */
    public String getTitle() {
        for (CommonProblem commonProblem : OnTrackManager.getInstance().getCommonProblems()) {
            if (commonProblem.getId() == issueId)
                return commonProblem.getTitle();
        }

        return null;
    }
}
