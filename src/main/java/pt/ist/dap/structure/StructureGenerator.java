/*
 * Builds a PClass from a Java class by reflection, creating one PField for each field declared
 * directly on that class; inherited fields are not included. Each field's impact comes from a
 * Criticality annotation when present, and is 1 otherwise. Primitive types are non-composite. All
 * other types, arrays included, are composite and are then tested against java.util.Collection by
 * walking their superclasses and interfaces.
 */
package pt.ist.dap.structure;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import pt.ist.dap.annotation.Criticality;
import pt.ist.dap.util.Log;

public class StructureGenerator {

    public static PClass generatePClass(Class cls) {

        PClass result = new PClass(cls.getName());

        for (Field f : cls.getDeclaredFields()) {

            Class fieldType = f.getType();

            // all fields have a criticality, be it the user-assigned annotation @Criticality or 1.0 if the field has not been assigned a value via the Criticality annotation.
            double criticality = 1;

            for (Annotation annotation : f.getDeclaredAnnotations()) {
                if (annotation instanceof pt.ist.dap.annotation.Criticality) {
                    Criticality crt = (Criticality) annotation;
                    criticality = crt.val();
                }
            }

            boolean collection = false;

            boolean array = fieldType.isArray();
            // Boxed numbers, Strings and arrays all count as composite, since only primitive types
            // report isPrimitive.
            boolean composite = !fieldType.isPrimitive();
            if (composite) {
                try {
                    // A Class.forName failure is logged and leaves collection false.
                    collection = isSubClassOf(fieldType,
                            Class.forName("java.util.Collection"));
                } catch (ClassNotFoundException ex) {
                    Log.exception(ex, "StructureGenerator::generatePClass");
                }
            }

            // The field name serves as both map key and PField name, so getPField lookups by
            // declared name succeed.
            result.addPField(f.getName(),
                    new PField(f.getName(),
                    f.getType().getCanonicalName(),
                    cls.getName(),
                    composite,
                    collection,
                    array,
                    criticality));
        }

        return result;
    }

    /**
     * Depth-first search: checks identity, climbs the superclass chain, then recurses into each
     * directly implemented interface and stops at the first match. Interfaces and primitives have
     * no superclass, so only their interfaces are searched. For HashMap the chain ends at Object
     * and none of its interfaces lead to Collection, giving false.
     */
    public static boolean isSubClassOf(Class cls, Class sup) {

        if (cls.equals(sup)) {
            return true;
        }

        if (cls.equals(Object.class)) {
            return false;
        }

        boolean result = false;

        Class supC = cls.getSuperclass();

        if (supC != null && isSubClassOf(supC, sup)) {
            return true;
        }

        Class[] interfaces = cls.getInterfaces();

        for (Class inter : interfaces) {
            if (inter.equals(sup)) {
                result = true;
            } else {
                result = isSubClassOf(inter, sup);
            }
            if (result) {
                break;
            }
        }
        return result;
    }
}
