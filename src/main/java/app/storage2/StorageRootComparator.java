/*
 * Orders storage roots by descending index, so the root with the highest index sorts first.
 */
package app.storage2;

import es.telsarix.gestionficheros.modelo.AlmacenConfiguracionMemoriasExternasSAF;

import java.util.Comparator;

public class StorageRootComparator implements Comparator<StorageRoot> {
    @Override
    public int compare(StorageRoot r1, StorageRoot r2) {
        // Indexes 5 and 2 give 2 - 5 = -3, so 5 comes first; the subtraction cannot overflow while
        // both indexes lie in setIndex's 0..999 range.
        return (r2.index - r1.index);
    }

    public StorageRootComparator(AlmacenConfiguracionMemoriasExternasSAF saf) {}
}
