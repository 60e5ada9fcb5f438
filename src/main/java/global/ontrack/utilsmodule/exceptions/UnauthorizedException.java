/*
 * Checked exception that carries another exception as its cause.
 */
package global.ontrack.utilsmodule.exceptions;

public class UnauthorizedException extends Exception {
    public UnauthorizedException(Exception e) {
        super(e);
    }
}
