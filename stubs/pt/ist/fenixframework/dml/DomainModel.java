// Stand-in for Fenix Framework's DML model (not served by any registry): only what DAP calls,
// and what a caller needs to build a model.
package pt.ist.fenixframework.dml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DomainModel {

    private final List<DomainClass> classes = new ArrayList<DomainClass>();

    public void addClass(DomainClass domClass) {
        classes.add(domClass);
    }

    public Iterator<DomainClass> getClasses() {
        return classes.iterator();
    }
}
