// Stand-in for Fenix Framework's DML domain class (not served by any registry): only what DAP calls,
// and what a caller needs to build a model.
package pt.ist.fenixframework.dml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DomainClass {

    private final String fullName;
    private final DomainClass superclass;
    private final List<Slot> slots = new ArrayList<Slot>();
    private final List<Role> roleSlots = new ArrayList<Role>();

    public DomainClass(String fullName, DomainClass superclass) {
        this.fullName = fullName;
        this.superclass = superclass;
    }

    public void addSlot(Slot slot) {
        slots.add(slot);
    }

    public void addRoleSlot(Role role) {
        roleSlots.add(role);
    }

    public String getFullName() {
        return fullName;
    }

    public DomainClass getSuperclass() {
        return superclass;
    }

    public Iterator<Slot> getSlots() {
        return slots.iterator();
    }

    public List<Role> getRoleSlotsList() {
        return roleSlots;
    }
}
