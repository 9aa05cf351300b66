// Stand-in for the outside library type RecalculationException: a failure while
// regenerating chemical-terms columns (the stand-in computes no chemistry).
package chemaxon.jchem.db;

/** Thrown when a column cannot be regenerated, e.g. it has no chemical-terms definition. */
public class RecalculationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RecalculationException(String message) {
        super(message);
    }
}
