/*
 * Holds one context's read and write statistics in a private StructureManager of PClass entries.
 * An update goes to this context's PClass for the class. On the first update for a class, a PClass
 * from SimpleContextManager.getPClassCopy is updated and then added. The calculate*Reads methods
 * sum per-field counts into three cached totals, which calculateLocalRelReads passes to
 * StatisticsCalculator, so those sums must run first. The probability methods add per-class or
 * per-field values into caller maps, so results from several contexts accumulate.
 */
package pt.ist.dap.implementation.simple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.ist.dap.context.Context;
import pt.ist.dap.statistics.StatisticsCalculator;
import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;
import pt.ist.dap.util.Log;

/**
 * The Class SimpleContext.
 */
public class SimpleContext extends Context {

  /** The mng. */
  private StructureManager mng;

  /**
   * Cached totals that only the calculate*Reads methods set; they stay 0 until those methods run.
   */
  private long readCount = 0;

  private long prevReadCount = 0;

  private long currentReadCount = 0;

  private static final long serialVersionUID = 7526471155622776147L;

  public SimpleContext() {
    this.mng = new StructureManager();
  }

  /**
   * Used only by clone: the manager is cloned through its clone() and the three counters are
   * copied.
   */
  private SimpleContext(final StructureManager mng, final long readCount,
      final long prevReadCount, final long currentReadCount) {
    this.mng = (StructureManager) mng.clone();
    this.readCount = readCount;
    this.prevReadCount = prevReadCount;
    this.currentReadCount = currentReadCount;
  }

  @Override
  public void updateReadStatistics(final String className, final String fieldName, final int times) {
    PClass toUpdate;
    try {
      // The usual path updates the class already held here. On first sight of a class, the copy is
      // added only after it is updated. For example, a first read of Foo.bar with times 3 adds Foo
      // with bar updated by 3. A class unknown to SimpleContextManager is logged and the update is
      // dropped.
      toUpdate = mng.getPClass(className);
      toUpdate.updateReadStatistics(fieldName, times);
    } catch (NoSuchPClassException ex) {
      try {
        toUpdate = SimpleContextManager.getPClassCopy(className);
        toUpdate.updateReadStatistics(fieldName, times);
        mng.addPClass(toUpdate);
      } catch (NoSuchPClassException exc) {
        Log.exception(exc, "SimpleContext::updateReadStatistics");
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#updateWriteStatistics(java.lang.String,
   * java.lang.String, int)
   */
  @Override
  public void updateWriteStatistics(final String className, final String fieldName, final int times) {
    PClass toUpdate;
    try {
      // Same two-step lookup as reads: use this context's PClass, or else take a copy, update it,
      // then add it.
      toUpdate = mng.getPClass(className);
      toUpdate.updateWriteStatistics(fieldName, times);
    } catch (NoSuchPClassException ex) {
      try {
        toUpdate = SimpleContextManager.getPClassCopy(className);
        toUpdate.updateWriteStatistics(fieldName, times);
        mng.addPClass(toUpdate);
      } catch (NoSuchPClassException exc) {
        Log.exception(exc, "SimpleContext::updateWriteStatistics");
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getStoredInfo()
   */
  @Override
  public String getStoredInfo() {
    return mng.getStoredInfo();
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getReadFrequenciesInfo()
   */
  @Override
  public String getReadFrequenciesInfo() {
    return mng.getReadFrequenciesInfo();
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getWriteFrequenciesInfo()
   */
  @Override
  public String getWriteFrequenciesInfo() {
    return mng.getWriteFrequenciesInfo();
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#toCSVString()
   */
  @Override
  public String toCSVString() {
    return mng.toCSVString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#toLDAString()
   */
  @Override
  public String toLDAString() {
    return mng.toLDAString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return mng.toString();
  }

  /**
   * Gets the structure manager.
   * 
   * @return the structure manager
   */
  public StructureManager getStructureManager() {
    return mng;
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getGlobalHistClass(java.lang.String)
   */
  @Override
  public int getGlobalHistClass(String className) {
    PClass pClass = null;
    try {
      pClass = mng.getPClass(className);
    } catch (NoSuchPClassException ex) {
    }
    // -1 signals that the class has no entry in this context.
    if (pClass == null) {
      return -1;
    } else {
      return pClass.getGlobalHistClass();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getLocalHistClass(java.lang.String)
   */
  @Override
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

  @Override
  public long calculateReads() {
    List<PClass> classes = mng.getAllPClasses();
    long totalReads = 0;
    for (PClass cls : classes) {
      List<PField> pfields = cls.getAllPFields();
      for (PField f : pfields) {
        // Each field adds both its current and previous counts. Fields with (4 current, 1
        // previous) and (2, 0) give 7, which is also cached in readCount.
        totalReads += f.getCurrentReadCount();
        totalReads += f.getPrevReadCount();
      }
    }
    this.readCount = totalReads;
    return readCount;
  }

  @Override
  public long calculatePrevReads() {
    List<PClass> classes = mng.getAllPClasses();
    long totalReads = 0;
    for (PClass cls : classes) {
      List<PField> pfields = cls.getAllPFields();
      for (PField f : pfields) {
        totalReads += f.getPrevReadCount();
      }
    }
    this.prevReadCount = totalReads;
    return this.prevReadCount;
  }

  @Override
  public long calculateCurrentReads() {
    List<PClass> classes = mng.getAllPClasses();
    long totalReads = 0;
    for (PClass cls : classes) {
      List<PField> pfields = cls.getAllPFields();
      for (PField f : pfields) {
        totalReads += f.getCurrentReadCount();
      }
    }
    this.currentReadCount = totalReads;
    return this.currentReadCount;
  }

  @Override
  public void calculateLocalRelReads() {
    // Passes the cached totals, so calculateReads, calculatePrevReads and calculateCurrentReads
    // must run first. Otherwise zeros or stale values are used.
    StatisticsCalculator.calculateLocalRelReads(readCount, prevReadCount, currentReadCount, mng);
  }

  @Override
  public void calculateGlobalRelReads(final long totalReads) {
    StatisticsCalculator.calculateGlobalRelReads(totalReads, mng);
  }

  @Override
  public void calculatePrevGlobalRelReads(final long totalReads) {
    StatisticsCalculator.calculatePrevGlobalRelReads(totalReads, mng);
  }

  @Override
  public void calculateCurrentGlobalRelReads(final long totalReads) {
    StatisticsCalculator.calculateCurrentGlobalRelReads(totalReads, mng);
  }

  @Override
  public int[] generatePartialGlobalHistogram(final double minRange, final double maxRange) {
    return StatisticsCalculator.generatePartialGlobalHistogram(minRange, maxRange, this.mng);
  }

  @Override
  public int[] generatePartialPrevGlobalHistogram(final double minRange, final double maxRange) {
    return StatisticsCalculator.generatePartialPrevGlobalHistogram(minRange, maxRange, this.mng);
  }

  @Override
  public int[] generatePartialCurrentGlobalHistogram(final double minRange, final double maxRange) {
    return StatisticsCalculator.generatePartialCurrentGlobalHistogram(minRange, maxRange, this.mng);
  }

  @Override
  public void accumulatePrevData() {
    mng.accumulatePrevData();
  }

  @Override
  public void getGlobalReadProb(Map<String, Double> m) {
    // Adds into the caller's map, starting a missing class at 0.0, so calls across contexts sum
    // per class. If two contexts give Foo 0.25 and 0.5, the map ends with 0.75. Each class name is
    // also printed to standard output.
    List<PClass> pClasses = this.mng.getAllPClasses();
    for (PClass p : pClasses) {
      String name = p.getClassName();
      System.out.println("class " + name);
      if (m.get(name) == null) {
        m.put(name, 0.0);
      }
      m.put(name, m.get(name) + p.getGlobalReadProb());
    }
  }

  @Override
  public void getFieldGlobalReadProb(Map<String, HashMap<String, Double>> m) {
    // Builds a nested map per class name and per field name, and adds each field's
    // getGlobalRelRead to any value already there.
    List<PClass> pClasses = this.mng.getAllPClasses();
    for (PClass p : pClasses) {
      String name = p.getClassName();
      if (m.get(name) == null) {
        m.put(name, new HashMap<String, Double>());
      }
      for (PField f : p.getAllPFields()) {
        if (m.get(name).get(f.getName()) == null) {
          m.get(name).put(f.getName(), 0.0);
        }
        m.get(name).put(f.getName(),
            m.get(name).get(f.getName()) + f.getGlobalRelRead());
      }
    }
  }

  @Override
  public HashMap<String, Double> getLocalReadProb() {
    List<PClass> pClasses = this.mng.getAllPClasses();
    // Returns a fresh map with one entry per class name. A later class with the same name
    // overwrites the earlier value.
    HashMap<String, Double> res = new HashMap<String, Double>();
    for (PClass p : pClasses) {
      String name = p.getClassName();
      res.put(name, p.getLocalReadProb());
    }
    return res;
  }

  @Override
  public Object clone() {
    return new SimpleContext(this.mng, this.readCount, this.prevReadCount, this.currentReadCount);
  }

}
