/*
 * Checked exception that Operations.stringToDate throws, with the parse failure as its cause.
 */
package global.ontrack.utilsmodule.exceptions;

public class DateException extends Exception {
    public DateException(Exception e) {
        super(e);
    }
}
