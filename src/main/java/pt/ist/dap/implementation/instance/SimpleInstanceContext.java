/*
 * Holds one context's field-access statistics as per-object class records inside an
 * InstanceStructureManager, building a record from a class template the first time an object is
 * seen. Read totals are summed over every field of every record and cached in three counters,
 * which the local relative-read calculation then uses, so the three calculate methods must run
 * before it. Other statistics and histograms are handed to StatisticsCalculator and the structure
 * manager. The probability methods add this context's figures into maps supplied by the caller.
 */
package pt.ist.dap.implementation.instance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.ist.dap.context.InstanceContext;
import pt.ist.dap.statistics.StatisticsCalculator;
import pt.ist.dap.structure.InstanceStructureManager;
import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.NoSuchPClassInstanceException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.util.Log;

public class SimpleInstanceContext extends InstanceContext {

    private InstanceStructureManager mng;
    /**
     * Cached totals, written only by the calculate methods and the constructors; a new context
     * holds zero in all three.
     */
    private long readCount;
    private long prevReadCount;
    private long currentReadCount;
    private static final long serialVersionUID = 7526471155622776147L;

    public SimpleInstanceContext() {
        this.readCount = 0;
        this.prevReadCount = 0;
        this.currentReadCount = 0;
        this.mng = new InstanceStructureManager();
    }

    /**
     * Clones the structure manager so the copy does not share the manager object with its source;
     * the counters are copied as plain values.
     */
    private SimpleInstanceContext(InstanceStructureManager mng, long readCount, long prevReadCount, long currentReadCount) {

        this.mng = (InstanceStructureManager) mng.clone();
        this.readCount = readCount;
        this.prevReadCount = prevReadCount;
        this.currentReadCount = currentReadCount;

    }

    /**
     * On a miss, takes a copy of the class template, records the read on it, and only then
     * registers it under objectId, so the first access is counted; if className has no template,
     * the access is logged and dropped.
     */
    public void updateReadStatistics(String className, String fieldName, int times, long objectId) {
        PClass toUpdate;
        try {
            toUpdate = mng.getPClassInstance(className, objectId);
            toUpdate.updateReadStatistics(fieldName, times);
        } catch (NoSuchPClassInstanceException ex) {
            //instance was not found in the current context PClass

            try {
                toUpdate = InstanceContextManager.getPClassCopy(className);
                toUpdate.updateReadStatistics(fieldName, times);
                mng.addPClassInstance(toUpdate, objectId);

            } catch (NoSuchPClassException exc) {
                Log.exception(exc, "InstanceContext::updateReadStatistics");
            }

        }
    }

    public void updateReadStatistics(String className, String fieldName, int times) {
    }

    /**
     * Follows the read path for writes, including the template copy on an object's first access.
     */
    public void updateWriteStatistics(String className, String fieldName, int times, long objectId) {
        PClass toUpdate;
        try {
            toUpdate = mng.getPClassInstance(className, objectId);
            toUpdate.updateWriteStatistics(fieldName, times);
        } catch (NoSuchPClassInstanceException ex) {
            //instance was not found in the current context PClass
            try {
                toUpdate = InstanceContextManager.getPClassCopy(className);
                toUpdate.updateWriteStatistics(fieldName, times);
                mng.addPClassInstance(toUpdate, objectId);

            } catch (NoSuchPClassException exc) {
                Log.exception(exc, "InstanceContext::updateWriteStatistics");

            }
        }

    }

    public void updateWriteStatistics(String className, String fieldName, int times) {

    }

    public String getStoredInfo() {
        return mng.getStoredInfo();
    }

    public String getReadFrequenciesInfo() {
        return mng.getReadFrequenciesInfo();
    }

    public String getWriteFrequenciesInfo() {
        return mng.getWriteFrequenciesInfo();
    }

    public String toCSVString() {
        return mng.toCSVString();
    }

    public String toLDAString() {
        return mng.toLDAString();
    }

    public String toString() {
        return mng.toString();
    }

    public InstanceStructureManager getInstanceStructureManager() {
        return mng;
    }

    /**
     * Returns -1 when mng has no class named className; otherwise returns that class's global
     * histogram class.
     */
    public int getGlobalHistClass(String className) {
        PClass pClass = null;
        try {
            pClass = mng.getPClass(className);
        } catch (NoSuchPClassException ex) {
        }

        if (pClass == null) {
            return -1;
        } else {
            return pClass.getGlobalHistClass();
        }
    }

    /**
     * Same -1 fallback as getGlobalHistClass, for the local histogram class.
     */
    public int getLocalHistClass(String className) {
        PClass pClass = null;
        try {
            pClass = mng.getPClass(className);
        } catch (NoSuchPClassException ex) {
        }

        if (pClass == null) {
            return -1;
        } else {
            return pClass.getLocalHistClass();
        }
    }

    /**
     * Example: fields with current/previous reads of 3/2 and 1/0 give 6. Unlike the other two
     * totals, readCount adds both counts, so over the same data it equals prevReadCount plus
     * currentReadCount.
     */
    public long calculateReads() {
        List<PClass> classes = mng.getAllPClasses();
        long totalReads = 0;
        List<PField> pfields;
        for (PClass cls : classes) {
            pfields = cls.getAllPFields();
            for (PField f : pfields) {
                //this field current reads are added to the total
                totalReads = totalReads + f.getCurrentReadCount();
                //this field previous reads are added to the total
                totalReads = totalReads + f.getPrevReadCount();
            }
        }
        readCount = totalReads;
        return readCount;
    }

    public long calculatePrevReads() {
        List<PClass> classes = mng.getAllPClasses();
        long totalReads = 0;
        List<PField> pfields;
        for (PClass cls : classes) {
            pfields = cls.getAllPFields();
            for (PField f : pfields) {
                //this field previous reads are added to the total
                totalReads = totalReads + f.getPrevReadCount();
            }
        }
        prevReadCount = totalReads;
        return prevReadCount;
    }

    public long calculateCurrentReads() {
        List<PClass> classes = mng.getAllPClasses();
        long totalReads = 0;
        List<PField> pfields;
        for (PClass cls : classes) {
            pfields = cls.getAllPFields();
            for (PField f : pfields) {
                //this field current reads are added to the total
                totalReads = totalReads + f.getCurrentReadCount();
            }
        }
        currentReadCount = totalReads;
        return currentReadCount;
    }

    /**
     * Uses the cached counters as they stand, so calculateReads, calculatePrevReads and
     * calculateCurrentReads must run first to give up-to-date values.
     */
    public void calculateLocalRelReads() {
        StatisticsCalculator.calculateLocalRelReads(readCount, prevReadCount, currentReadCount, mng);
    }

    /**
     * The global variants take the total as a parameter instead of reading this context's cached
     * counters.
     */
    public void calculateGlobalRelReads(long totalReads) {
        StatisticsCalculator.calculateGlobalRelReads(totalReads, mng);
    }

    public void calculatePrevGlobalRelReads(long totalReads) {
        StatisticsCalculator.calculatePrevGlobalRelReads(totalReads, mng);
    }

    public void calculateCurrentGlobalRelReads(long totalReads) {
        StatisticsCalculator.calculateCurrentGlobalRelReads(totalReads, mng);
    }

    public int[] generatePartialGlobalHistogram(double minRange, double maxRange) {
        return StatisticsCalculator.generatePartialGlobalHistogram(minRange, maxRange, mng);
    }

    public int[] generatePartialPrevGlobalHistogram(double minRange, double maxRange) {
        return StatisticsCalculator.generatePartialPrevGlobalHistogram(minRange, maxRange, mng);
    }

    public int[] generatePartialCurrentGlobalHistogram(double minRange, double maxRange) {
        return StatisticsCalculator.generatePartialCurrentGlobalHistogram(minRange, maxRange, mng);
    }

    public void accumulatePrevData() {
        mng.accumulatePrevData();
    }

    /**
     * Adds each class's global read probability onto whatever total the map already holds for that
     * name, starting from 0.0, so one map passed to several contexts collects their sum; for
     * example, 0.2 already present plus 0.1 gives 0.3. Each class name is also printed.
     */
    public void getGlobalReadProb(Map<String, Double> m) {

        List<PClass> pClasses = mng.getAllPClasses();
        for (PClass p : pClasses) {

            String name = p.getClassName();
            System.out.println("class " + name);
            if (m.get(name) == null) {
                m.put(name, 0.0);
            }
            m.put(name, m.get(name) + p.getGlobalReadProb());

        }
    }

    /**
     * Same accumulation one level down, keyed by class name and then field name, adding each
     * field's global relative read value.
     */
    public void getFieldGlobalReadProb(Map<String, HashMap<String, Double>> m) {

        List<PClass> pClasses = mng.getAllPClasses();
        for (PClass p : pClasses) {
            String name = p.getClassName();
            if (m.get(name) == null) {
                m.put(name, new HashMap<String, Double>());
            }

            for (PField f : p.getAllPFields()) {

                if (m.get(name).get(f.getName()) == null) {
                    m.get(name).put(f.getName(), 0.0);
                }

                m.get(name).put(f.getName(), m.get(name).get(f.getName()) + f.getGlobalRelRead());

            }
        }
    }

    /**
     * Builds a new map instead of accumulating; if two records share a class name, the later one
     * in the list overwrites the earlier.
     */
    public HashMap<String, Double> getLocalReadProb() {

        List<PClass> pClasses = mng.getAllPClasses();
        HashMap<String, Double> res = new HashMap<String, Double>();
        for (PClass p : pClasses) {
            String name = p.getClassName();
            res.put(name, p.getLocalReadProb());
        }
        return res;

    }

    /**
     * Copies through the private constructor, which clones the structure manager.
     */
    public Object clone() {
        return new SimpleInstanceContext(this.mng, this.readCount, this.prevReadCount, this.currentReadCount);
    }
}
