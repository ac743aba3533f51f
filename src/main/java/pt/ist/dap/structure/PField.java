/*
 * Records access statistics for one field of a profiled class. It holds the field's identity
 * (name, declared type name, owning class), shape flags and an impact weight. It also keeps read
 * and write counters split into current and previous rounds, and relative read values with their
 * histogram classes. Updates add to the current counters under the object lock and mark the field
 * fresh; the accumulate methods fold current into previous and clear the flag. Local histogram
 * classes are derived on each call, while global ones are computed by the ranged getters, stored,
 * and returned by the no-argument getters.
 */
package pt.ist.dap.structure;

import java.io.Serializable;
import java.util.Objects;

public class PField implements Comparable<PField>, Serializable, Cloneable {

    private String name;
    /**
     * Declared type name of the field; StructureGenerator passes the canonical type name. The
     * owning class is surroundingClassName.
     */
    private String className;
    private String surroundingClassName;
    private boolean composite;
    private boolean collection;
    private boolean array;
    /**
     * Weight supplied at construction. toString labels it criticality, and StructureGenerator
     * fills it from the Criticality annotation or uses 1.
     */
    private double impact;
    /**
     * Previous-round totals change only through accumulate or the setters; the current counters
     * hold what arrived since the last accumulate.
     */
    private long prevReadCount;
    private long prevWriteCount;
    private long currentReadCount;
    private long currentWriteCount;
    /**
     * Relative read values are never computed here. They arrive through setters and feed the
     * histogram getters and the CSV output.
     */
    private double localRelRead;
    private double prevLocalRelRead;
    private double currentLocalRelRead;
    private double globalRelRead;
    private double prevGlobalRelRead;
    private double currentGlobalRelRead;
    /**
     * True after any update since the last accumulate, and cleared by either accumulate half.
     */
    private boolean fresh;
    /**
     * Stored global ranks, 0 until the matching ranged getter runs.
     */
    private int globalHistClass;
    private int prevGlobalHistClass;
    private int currentGlobalHistClass;
    private static final long serialVersionUID = 7526471155622776147L;

    public PField(String name,
            String className,
            String surroundingClassName,
            boolean composite,
            boolean collection,
            boolean array,
            double impact) {
        this.name = name;
        this.className = className;
        this.surroundingClassName = surroundingClassName;
        this.composite = composite;
        this.collection = collection;
        this.array = array;
        this.currentReadCount = 0;
        this.currentWriteCount = 0;
        this.prevReadCount = 0;
        this.prevWriteCount = 0;
        this.localRelRead = 0;
        this.prevLocalRelRead = 0;
        this.currentLocalRelRead = 0;
        this.globalRelRead = 0;
        this.prevGlobalRelRead = 0;
        this.currentGlobalRelRead = 0;
        this.impact = impact;
        this.fresh = false;
        this.globalHistClass = 0;
        this.prevGlobalHistClass = 0;
        this.currentGlobalHistClass = 0;
    }

    /**
     * Copies every field. All of them are primitives or Strings, so the copy shares no mutable
     * state; clone() relies on this.
     */
    public PField(PField f) {
        this.name = f.name;
        this.className = f.className;
        this.surroundingClassName = f.surroundingClassName;
        this.composite = f.composite;
        this.collection = f.collection;
        this.array = f.array;
        this.currentReadCount = f.currentReadCount;
        this.currentWriteCount = f.currentWriteCount;
        this.prevReadCount = f.prevReadCount;
        this.prevWriteCount = f.prevWriteCount;
        this.localRelRead = f.localRelRead;
        this.prevLocalRelRead = f.prevLocalRelRead;
        this.currentLocalRelRead = f.currentLocalRelRead;
        this.globalRelRead = f.globalRelRead;
        this.prevGlobalRelRead = f.prevGlobalRelRead;
        this.currentGlobalRelRead = f.currentGlobalRelRead;
        this.impact = f.impact;
        this.fresh = f.fresh;
        this.globalHistClass = f.globalHistClass;
        this.prevGlobalHistClass = f.prevGlobalHistClass;
        this.currentGlobalHistClass = f.currentGlobalHistClass;
    }

    /**
     * Synchronized so concurrent increments on one field are not lost. x may be any int, and a
     * negative x lowers the count.
     */
    public synchronized void updateReadStatistics(int x) {
        currentReadCount += x;
        fresh = true;
    }

    public synchronized void updateWriteStatistics(int x) {
        currentWriteCount += x;
        fresh = true;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getSurroundingClassName() {
        return surroundingClassName;
    }

    public long getPrevReadCount() {
        return prevReadCount;
    }

    public void setPrevReadCount(long val) {
        prevReadCount = val;
    }

    public long getCurrentReadCount() {
        return currentReadCount;
    }

    public void setCurrentReadCount(long val) {
        currentReadCount = val;
    }

    public long getPrevWriteCount() {
        return prevWriteCount;
    }

    public void setPrevWriteCount(long val) {
        prevWriteCount = val;
    }

    public long getCurrentWriteCount() {
        return currentWriteCount;
    }

    public void setCurrentWriteCount(long val) {
        currentWriteCount = val;
    }

    public double getLocalRelRead() {
        return localRelRead;
    }

    public double getPrevLocalRelRead() {
        return prevLocalRelRead;
    }

    public double getCurrentLocalRelRead() {
        return currentLocalRelRead;
    }

    public double getGlobalRelRead() {
        return globalRelRead;
    }

    public double getPrevGlobalRelRead() {
        return prevGlobalRelRead;
    }

    public double getCurrentGlobalRelRead() {
        return currentGlobalRelRead;
    }

    public double getImpact() {
        return impact;
    }

    public void setImpact(double val) {
        impact = val;
    }

    public void setLocalRelRead(double val) {
        localRelRead = val;
    }

    public void setPrevLocalRelRead(double val) {
        prevLocalRelRead = val;
    }

    public void setCurrentLocalRelRead(double val) {
        currentLocalRelRead = val;
    }

    public void setGlobalRelRead(double val) {
        globalRelRead = val;
    }

    public void setPrevGlobalRelRead(double val) {
        prevGlobalRelRead = val;
    }

    public void setCurrentGlobalRelRead(double val) {
        currentGlobalRelRead = val;
    }

    public boolean isComposite() {
        return composite;
    }

    public boolean isCollection() {
        return collection;
    }

    public boolean isArray() {
        return array;
    }

    /**
     * Locks once per half, so an update from another thread can fall between folding reads and
     * folding writes.
     */
    public void accumulatePrevData() {
        accumulatePrevReads();
        accumulatePrevWrites();
    }

    /**
     * Example: previous 10 and current 4 become previous 14 and current 0.
     */
    public synchronized void accumulatePrevReads() {
        prevReadCount += currentReadCount;
        currentReadCount = 0;
        fresh = false;
    }

    public synchronized void accumulatePrevWrites() {
        prevWriteCount += currentWriteCount;
        currentWriteCount = 0;
        fresh = false;
    }

    /**
     * Orders by current reads plus writes, then by the text className+name; previous-round counts
     * do not affect the order.
     */
    public int compareTo(PField u) {
        if (equals(u)) {
            return 0;
        } else if ((currentReadCount + currentWriteCount) > (u.currentReadCount + u.currentWriteCount)) {
            return 1;
        } else if ((currentReadCount + currentWriteCount) < (u.currentReadCount + u.currentWriteCount)) {
            return -1;
        } else {
            String s1 = className + name;
            String s2 = u.className + u.name;

            return s1.compareTo(s2);
        }
    }

    @Override
    public boolean equals(Object something) {

        if (this == something) {
            return true;
        } else if (!(something instanceof PField)) {
            return false;
        } else {
            PField u = (PField) something;
            // surroundingClassName is compared with Objects.equals, so two null owners match; name
            // and className must be non-null.
            return u.name.equals(name) && u.className.equals(className) && Objects.equals(u.surroundingClassName, surroundingClassName);
        }
    }

    @Override
    public int hashCode() {
        // Concatenating the same three values that equals compares makes equal fields hash equal;
        // a null owner becomes the text null.
        String s = className + name + surroundingClassName;
        return s.hashCode();
    }

    @Override
    public String toString() {
        return "\n  PField " + name
                + " of type " + className + "\n     composite = " + composite
                + "\n     collection = " + collection + "\n     array = "
                + array + "\n     criticality = " + impact + "\n     c reads = " + currentReadCount + "\n     p reads = " + prevReadCount + "\n     c writes = " + currentWriteCount + "\n     p writes = " + prevWriteCount;
    }

    public String toCSVString() {
        String result = "";
        result += this.className + "," + name + ",,";
        // Column order must match the header written by PClass.toCSVString.
        result += currentReadCount + "," + prevReadCount + "," + currentWriteCount + "," + prevWriteCount + ","
                + localRelRead + "," + getLocalHistClass() + "," + prevLocalRelRead + "," + getPrevLocalHistClass() + ","
                + currentLocalRelRead + "," + getCurrentLocalHistClass() + ","
                + globalRelRead + "," + getGlobalHistClass() + "," + prevGlobalRelRead + "," + getPrevGlobalHistClass() + ","
                + currentGlobalRelRead + "," + getCurrentGlobalHistClass() + "," + impact;
        result += "\n";
        return result;
    }

    /**
     * Four columns: type name, field name, owning class, current reads.
     */
    public String toCSVStringMarkov() {
        String result = "";
        result += this.className + "," + name
                + "," + surroundingClassName + "," + currentReadCount;

        result += "\n";
        return result;
    }

    /**
     * Reports previous plus current reads.
     */
    public String toLDAString() {
        return "\t" + name + " of type " + className + " reads " + (currentReadCount + prevReadCount) + "\n";
    }

    /**
     * Gets the local (within an object) histogram class of this attribute, based on its local relative reading.
     */
    public int getLocalHistClass() {
        // Buckets [0,1] into 1 to 10 by truncating (r+0.1)/0.1: 0.37 gives 4.7, so 4, and 0.95
        // gives 10.5, so 10. The explicit cases keep 0 at 1 and pin exactly 1.0 to 10, which the
        // formula would put at 11.
        if (this.localRelRead == 0.0) {
            return 1;
        } else if (this.localRelRead == 1.0) {
            return 10;
        } else {
            return (int) ((this.localRelRead + 0.1) / 0.1);
        }
    }

    /**
     * Same bucketing, applied to prevLocalRelRead.
     */
    public int getPrevLocalHistClass() {
        if (this.prevLocalRelRead == 0.0) {
            return 1;
        } else if (this.prevLocalRelRead == 1.0) {
            return 10;
        } else {
            return (int) ((this.prevLocalRelRead + 0.1) / 0.1);
        }
    }

    /**
     * Same bucketing, applied to currentLocalRelRead.
     */
    public int getCurrentLocalHistClass() {
        if (this.currentLocalRelRead == 0.0) {
            return 1;
        } else if (this.currentLocalRelRead == 1.0) {
            return 10;
        } else {
            return (int) ((this.currentLocalRelRead + 0.1) / 0.1);
        }
    }

    /**
     * Gets the last computed global histogram class of this attribute
     * @return 0 if it has not been computed yet
     */
    public int getGlobalHistClass() {
        return this.globalHistClass;
    }

    public int getPrevGlobalHistClass() {
        return this.prevGlobalHistClass;
    }

    public int getCurrentGlobalHistClass() {
        return this.currentGlobalHistClass;
    }

    /**
     * Computes and stores the global histogram class of this attribute
     * for the given range, split into ten buckets.
     */
    public int getGlobalHistClass(double minRange, double maxRange) {
        int rank;
        // Values below minRange + delta go to rank 1; otherwise the distance from minRange is
        // rounded in steps of delta. With range 0 to 0.5, delta is 0.05: 0.03 gives 1, 0.22 gives
        // round(4.4) = 4, and 0.5 gives 10. Values above maxRange give ranks above 10.
        double delta = (maxRange - minRange) / 10;
        if (this.globalRelRead == 0.0) {
            int i = 0;
        }
        if (this.globalRelRead < minRange + delta) {
            rank = 1;
        } else {
            rank = (int) Math.round(((this.globalRelRead - minRange) / delta));
        }
        globalHistClass = rank;
        return rank;
    }

    public int getPrevGlobalHistClass(double minRange, double maxRange) {
        int rank;
        double delta = (maxRange - minRange) / 10;
        if (this.prevGlobalRelRead == 0.0) {
            int i = 0;
        }
        // A value exactly at minRange + delta takes the first branch here; rounding would also
        // give 1 for it.
        if (this.prevGlobalRelRead <= minRange + delta) {
            rank = 1;
        } else {
            rank = (int) Math.round(((this.prevGlobalRelRead - minRange) / delta));
        }
        prevGlobalHistClass = rank;
        return rank;
    }

    public int getCurrentGlobalHistClass(double minRange, double maxRange) {
        int rank;
        double delta = (maxRange - minRange) / 10;
        if (this.currentGlobalRelRead == 0.0) {
            int i = 0;
        }
        // Same scheme for currentGlobalRelRead, stored for getCurrentGlobalHistClass().
        if (this.currentGlobalRelRead <= minRange + delta) {
            rank = 1;
        } else {
            rank = (int) Math.round(((this.currentGlobalRelRead - minRange) / delta));
        }
        currentGlobalHistClass = rank;
        return rank;
    }

    @Override
    public Object clone() {

        // Delegates to the copy constructor, giving an independent object.
        return new PField(this);
    }
}
