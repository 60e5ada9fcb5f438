/*
 * Checked exception that carries another exception as its cause.
 */
package global.ontrack.utilsmodule.exceptions;

public class NetworkException extends Exception {
    public NetworkException(Exception e) {
        super(e);
    }
}
