// Stand-in for the type of a Fenix Framework DML slot (not served by any registry): only what DAP calls,
// and what a caller needs to build a model.
package pt.ist.fenixframework.dml;

public class ValueType {

    private final String fullname;

    public ValueType(String fullname) {
        this.fullname = fullname;
    }

    public String getFullname() {
        return fullname;
    }
}
