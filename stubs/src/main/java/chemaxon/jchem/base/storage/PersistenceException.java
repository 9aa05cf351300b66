// Stand-in for the outside library type PersistenceException: a storage
// error of the structure-table library that is not an SQL error.
package chemaxon.jchem.base.storage;

/** Thrown when stored structure-table data is missing or inconsistent. */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }
}
