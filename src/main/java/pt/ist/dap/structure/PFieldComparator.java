/*
 * Orders fields by ascending current read count alone, returning 0 for equal counts;
 * PClass.toCSVString sorts rows with it.
 */
package pt.ist.dap.structure;

import java.util.Comparator;

public class PFieldComparator implements Comparator<PField> {

    public int compare(PField o1, PField o2) {
        if (o1.getCurrentReadCount() == o2.getCurrentReadCount()) {
            return 0;
        } else if (o1.getCurrentReadCount() < o2.getCurrentReadCount()) {
            return -1;
        } else {
            return 1;
        }
    }
}
