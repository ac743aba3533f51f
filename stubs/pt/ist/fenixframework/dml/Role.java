// Stand-in for Fenix Framework's DML role (not served by any registry): only what DAP calls,
// and what a caller needs to build a model.
package pt.ist.fenixframework.dml;

public class Role {

    private final String name;
    private final DomainClass type;

    public Role(String name, DomainClass type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DomainClass getType() {
        return type;
    }
}
