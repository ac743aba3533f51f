/*
 * Holds one profiled class's access data: a map from field name to PField, plus class-level
 * relative read values. Read and write updates go to the named PField, and unknown names are
 * printed and dropped. accumulatePrevData moves each field's current counts into its previous
 * totals. Reports built from the map sum those totals or list them. Equality and hashing use only
 * the class name, and ordering compares visitCount first. The copy constructor and clone both
 * duplicate every PField, so a copy can change without touching the source.
 */
package pt.ist.dap.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import pt.ist.dap.statistics.StatisticsCalculator;

public class PClass implements Comparable<PClass>, Serializable, Cloneable {

    private String className;
    /**
     * Ordering key for compareTo; only the constructors set it, starting at 0 or copying the
     * source's value.
     */
    private int visitCount;
    /**
     * Cached className.hashCode(). This is valid because className is set once per constructor,
     * which keeps hashCode consistent with equals, since equals compares only className.
     */
    private int hash;
    /**
     * Class-level relative read values, written together by updateRelReads; getLocalReadProb
     * returns localRelRead.
     */
    private double localRelRead = 0.0;
    private double prevLocalRelRead = 0.0;
    private double currentLocalRelRead = 0.0;
    /**
     * Keyed by the name passed to addPField. Iteration follows HashMap order, so every string
     * built from it is unordered except toCSVString, which sorts.
     */
    private HashMap<String, PField> allPFields;
    private static final long serialVersionUID = 7526471155622776147L;

    public PClass(String className) {
        this.className = className;
        this.visitCount = 0;
        this.allPFields = new HashMap<String, PField>();
        this.hash = this.className.hashCode();
    }

    /**
     * Deep copy: each PField is rebuilt through its copy constructor, so counts changed on the
     * copy leave the source untouched.
     */
    public PClass(PClass cls) {
        this.className = cls.className;
        this.visitCount = cls.visitCount;
        this.hash = cls.hash;
        this.localRelRead = cls.localRelRead;
        this.prevLocalRelRead = cls.prevLocalRelRead;
        this.currentLocalRelRead = cls.currentLocalRelRead;
        this.allPFields = new HashMap<String, PField>();
        Set<String> keys = cls.allPFields.keySet();

        for (String entry : keys) {
            allPFields.put(entry, new PField(cls.allPFields.get(entry)));
        }
    }

    /**
     * Backs clone(). The given map is not kept; each entry is cloned into a fresh map.
     */
    private PClass(String className, int visitCount, int hash, double localRelRead, double prevLocalRelRead, double currentLocalRelRead, HashMap<String, PField> allPFields) {
        this.className = className;
        this.visitCount = visitCount;
        this.hash = hash;
        this.localRelRead = localRelRead;
        this.prevLocalRelRead = prevLocalRelRead;
        this.currentLocalRelRead = currentLocalRelRead;
        this.allPFields = new HashMap<String, PField>();
        Set<String> keys = allPFields.keySet();

        for (String s : keys) {
            this.allPFields.put(s, (PField) allPFields.get(s).clone());
        }
    }

    /**
     * Returns the live PField, so updates through it change this class's statistics; a missing
     * name throws.
     */
    public PField getPField(String name) throws NoSuchPFieldException {
        if (allPFields.containsKey(name)) {
            return allPFields.get(name);
        } else {
            throw new NoSuchPFieldException("The composite attribute " + name + " cannot be found in " + className);
        }
    }

    /**
     * Absent names and primitive fields both throw, so callers get either a field whose
     * isComposite() is true or an exception.
     */
    public PField getCompositePField(String name) throws NoSuchPFieldException {
        PField f = allPFields.get(name);
        if (f == null || !f.isComposite()) {
            throw new NoSuchPFieldException("The composite attribute " + name + " cannot be found in " + className);
        }
        return f;
    }

    /**
     * Mirror of the composite lookup: absent names and composite fields both throw.
     */
    public PField getPrimitivePField(String name) throws NoSuchPFieldException {
        PField f = allPFields.get(name);
        if (f == null || f.isComposite()) {
            throw new NoSuchPFieldException("The primitive attribute " + name + " cannot be found in " + className);
        }
        return f;
    }

    public List<PField> getAllPFields() {
        return new ArrayList<PField>(allPFields.values());
    }

    /**
     * Replaces any field already under the same name. The key need not match field.getName(),
     * though StructureGenerator passes the same name for both.
     */
    public void addPField(String name, PField field) {
        allPFields.put(name, field);
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Maximum stored global histogram class over all fields. The result is 0 when there are no
     * fields or none has been computed, since PField returns 0 until its ranged getter runs.
     * Fields with classes 2, 7 and 4 give 7.
     */
    public int getGlobalHistClass() {
        int res = 0;
        List<PField> pfields = new ArrayList<PField>(allPFields.values());
        for (PField f : pfields) {
            int temp = f.getGlobalHistClass();
            if (temp > res) {
                res = temp;
            }
        }
        return res;
    }

    /**
     * Same maximum over local classes, which PField derives on each call from localRelRead; a
     * class with no fields yields 0.
     */
    public int getLocalHistClass() {
        int res = 0;
        List<PField> pfields = new ArrayList<PField>(allPFields.values());
        for (PField f : pfields) {
            int temp = f.getLocalHistClass();
            if (temp > res) {
                res = temp;
            }
        }
        return res;
    }

    /**
     * An unknown field name is printed and otherwise ignored, so a miss never reaches the caller;
     * updateWriteStatistics below behaves the same way.
     */
    public void updateReadStatistics(String fieldName, int times) {
        try {
            PField f = getPField(fieldName);
            f.updateReadStatistics(times);
        } catch (NoSuchPFieldException ex) {

            System.out.println("updateReadStatistics Field " + fieldName + " in "
                    + className + " not found!");
        }
    }

    public void updateWriteStatistics(String fieldName, int times) {

        try {
            PField f = getPField(fieldName);
            f.updateWriteStatistics(times);
        } catch (NoSuchPFieldException ex) {
            System.out.println("updateWriteStatistics Field " + fieldName
                    + " in " + className + " not found!");
        }

    }

    /**
     * Zeroes every field's current read and write counts after adding them to its previous totals.
     * Call it at the end of each round so that current counts cover only the new round.
     */
    public void accumulatePrevData() {

        List<PField> pfields = new ArrayList<PField>(allPFields.values());
        for (PField f : pfields) {
            f.accumulatePrevData();
        }
    }

    /**
     * Orders by visitCount, then by class name. The equals check returns 0 for the same name
     * whatever the visitCount, so ordering agrees with equals.
     */
    public int compareTo(PClass c) {

        if (equals(c)) {
            return 0;
        } else {
            if (this.visitCount > c.visitCount) {
                return 1;
            } else if (this.visitCount < c.visitCount) {
                return -1;
            } else {
                return this.className.compareTo(c.className);
            }
        }
    }

    @Override
    public boolean equals(Object something) {

        if (this == something) {
            return true;
        }
        if (!(something instanceof PClass)) {
            return false;
        }
        PClass c = (PClass) something;
        return c.className.equals(this.className);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        String result = "PClass of type " + className + " has " + "\n "
                + allPFields.size() + " fields";
        if (allPFields.size() > 0) {
            result += "\n fields:";
            for (PField f : allPFields.values()) {
                result += f.toString();
            }
        }
        return result;
    }

    /**
     * Emits class.field=total; for each field, where total is previous plus current reads. For
     * example, field x of A with 3 previous and 2 current reads gives A.x=5;.
     */
    public String getReadFrequenciesInfo() {
        String result = "";

        for (PField f : allPFields.values()) {
            result += className + "." + f.getName() + "=" + (f.getPrevReadCount() + f.getCurrentReadCount()) + ";";
        }
        return result;
    }

    public String getWriteFrequenciesInfo() {
        String result = "";
        for (PField f : allPFields.values()) {
            result += className + "." + f.getName() + "=" + (f.getPrevWriteCount() + f.getCurrentWriteCount()) + ";";
        }
        return result;
    }

    /**
     * Builds the class name line, a header, and one row per field sorted by ascending current read
     * count, then a ten-row histogram block.
     */
    public String toCSVString() {
        String result = "";

        result += className + "\n";

        List<PField> pfields = new ArrayList<PField>(allPFields.values());
        Collections.sort(pfields, new PFieldComparator());

        // The empty column after name matches the ,, that PField.toCSVString writes after the
        // field name.
        result += "className,name,,currentReadCount,prevReadCount,currentWriteCount,prevWriteCount,";
        result += "localRelRead,localHistClass,prevLocalRelRead,prevLocalHistClass,currentLocalRelRead,currentLocalHistClass,";
        result += "globalRelRead,globalHistClass,prevGlobalRelRead,prevGlobalHistClass,";
        result += "currentGlobalRelRead,currentGlobalHistClass,impact\n";

        for (PField f : pfields) {
            result += f.toCSVString();
        }

        result += "hist:\n";

        int[] lHist = StatisticsCalculator.generateLocalHistogram(this);
        int[] gHist = StatisticsCalculator.generatePartialGlobalHistogram(StatisticsCalculator.getMinGlobHistRange(),
                StatisticsCalculator.getMaxGlobHistRange(), this);

        // Row i+1 pairs the local and global histogram counts for bucket i, so both arrays must
        // have at least ten entries.
        for (int i = 0; i < 10; i++) {
            result += (i + 1) + "," + lHist[i] + "," + gHist[i] + "\n";
        }
        return result;
    }

    public String toLDAString() {
        String result = "\nPClass " + this.className + " has " + allPFields.size() + " fields:\n";

        if (allPFields.size() > 0) {
            for (PField f : allPFields.values()) {
                result += f.toLDAString();
            }
        }
        return result;
    }

    /**
     * Sums globalRelRead over all fields; a class with no fields gives 0.0.
     */
    public Double getGlobalReadProb() {

        List<PField> fields = getAllPFields();
        Double res = 0.0;

        for (PField f : fields) {
            res += f.getGlobalRelRead();
        }
        return res;
    }

    public double getLocalReadProb() {
        return localRelRead;
    }

    /**
     * Sets all three class-level values at once; getLocalReadProb later returns only the first.
     */
    public void updateRelReads(double lRR, double pLRR, double cLRR) {

        this.localRelRead = lRR;
        this.prevLocalRelRead = pLRR;
        this.currentLocalRelRead = cLRR;
    }

    @Override
    public Object clone() {

        // Passes the live map to the private constructor, which clones each field, so the result
        // shares no PField with this instance.
        return new PClass(className, visitCount, hash, localRelRead, prevLocalRelRead, currentLocalRelRead, allPFields);

    }
}
