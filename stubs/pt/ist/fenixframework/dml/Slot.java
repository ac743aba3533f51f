// Stand-in for Fenix Framework's DML slot (not served by any registry): only what DAP calls,
// and what a caller needs to build a model.
package pt.ist.fenixframework.dml;

public class Slot {

    private final String name;
    private final ValueType slotType;

    public Slot(String name, ValueType slotType) {
        this.name = name;
        this.slotType = slotType;
    }

    public String getName() {
        return name;
    }

    public ValueType getSlotType() {
        return slotType;
    }
}
