/*
 * Checked exception that carries another exception as its cause.
 */
package global.ontrack.utilsmodule.exceptions;

public class TimeOutException extends Exception {
    public TimeOutException(Exception e) {
        super(e);
    }
}
