// Stand-in for the outside library type UpdateHandlerException: a failure while
// recalculating a structure table (the stand-in computes no chemistry).
package chemaxon.jchem.db;

/** Thrown by UpdateHandler.recalculateTable. */
public class UpdateHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
