// Stand-in for the outside library type MolecularDescriptor: a descriptor
// recorded for a structure table; it holds its id only and computes no chemistry.
package chemaxon.descriptors;

/** A molecular descriptor, known by the id under which it is recorded for its table. */
public class MolecularDescriptor {

    private final String id;

    public MolecularDescriptor(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
