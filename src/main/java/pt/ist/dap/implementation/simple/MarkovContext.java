/*
 * Records the order in which fields are read, as counts of transitions from each field to the
 * field read right after it. The map stats takes the previously read PField to a map, keyed by
 * "Class.field", of successor PFields whose read counts grow each time that pair occurs. The field
 * last carries the previous read between calls, so the first read only sets it. toCSVString prints
 * each predecessor line followed by its successors. updateMarkovChainMatrix passes every recorded
 * pair to SimpleContextManager.updateMarkovMatrix.
 */
package pt.ist.dap.implementation.simple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pt.ist.dap.context.Context;
import pt.ist.dap.structure.NoSuchPFieldException;
import pt.ist.dap.structure.PField;
import pt.ist.dap.util.Log;

/**
 * The Class MarkovContext.
 */
public class MarkovContext extends Context {

  /** The stats. */
  private HashMap<PField, HashMap<String, PField>> stats;

  /** The last field read. */
  private PField last = null;

  private static final long serialVersionUID = 7526471155622776147L;

  /**
   * Instantiates a new markov context.
   */
  public MarkovContext() {
    this.stats = new HashMap<PField, HashMap<String, PField>>();
  }


  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#updateReadStatistics(java.lang.String,
   * java.lang.String, int)
   */
  @Override
  public void updateReadStatistics(final String className, final String fieldName, final int times) {
    try {
      // The current field is fetched from SimpleContextManager on each call. If the field is
      // unknown, the exception skips the update of last, so the next successful read is linked to
      // the earlier field.
      PField current = SimpleContextManager.getPFieldCopy(className, fieldName);
      if (last != null) {
        HashMap<String, PField> fields;
        // Looking up last as a key depends on PField's equals and hashCode, because last is the
        // object fetched on the previous call. A new successor map is put back at the end of the
        // block, so the first transition from a field is registered.
        if (stats.containsKey(last)) {
          fields = stats.get(last);
        } else {
          fields = new HashMap<String, PField>();
        }
        // Each call counts one transition and ignores times. After reads of A.x and then B.y,
        // stats has key A.x with an entry "B.y" whose PField had its read count updated once.
        PField f = fields.get(className + "." + fieldName);
        if (f != null) {
          f.updateReadStatistics(1);
          // FIXME remove duplicates???
        } else {
          current.updateReadStatistics(1);
          fields.put(className + "." + fieldName, current);
        }

        stats.put(last, fields);
      }
      // last moves forward on every successful call, including the first one, which records no
      // transition.
      last = current;
    } catch (NoSuchPFieldException ex) {
      Log.exception(ex, "MarkovContext::updateReadStatistics");
    } catch (Exception ex) {
      Log.exception(ex, "MarkovContext::updateReadStatistics");
      ex.printStackTrace();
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
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getStoredInfo()
   */
  @Override
  public String getStoredInfo() {
    return "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#toCSVString()
   */
  @Override
  public String toCSVString() {
    // The output is a separator line, then for each predecessor a "class,name,surroundingClass"
    // line followed by each successor's toCSVStringMarkov(), then a closing separator. The order
    // follows HashMap iteration, not the order of the reads.
    String result = "";
    result += "\n_________________________________\n";
    PField f1;
    PField f2;
    Set<PField> keys = stats.keySet();
    for (Iterator<PField> i = keys.iterator(); i.hasNext();) {
      f1 = i.next();
      result +=
          f1.getClassName() + "," + f1.getName() + "," + f1.getSurroundingClassName() + "\n";
      HashMap<String, PField> vals = stats.get(f1);
      for (Iterator<PField> i2 = vals.values().iterator(); i2.hasNext();) {
        f2 = i2.next();
        result += f2.toCSVStringMarkov();
      }
    }
    result += "\n_________________________________\n";

    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#toLDAString()
   */
  @Override
  public String toLDAString() {
    throw new Error("MarkovContext::toLDAString not implemented yet!");
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getGlobalHistClass(java.lang.String)
   */
  @Override
  public int getGlobalHistClass(String className) {
    Log.debug("FIXME:not implemented yet!");
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.Context#getLocalHistClass(java.lang.String)
   */
  @Override
  public int getLocalHistClass(String className) {
    Log.debug("FIXME:not implemented yet!");
    return 0;
  }


  /**
   * This context adds nothing to read totals, because the counting methods return 0 and the
   * histogram methods return null.
   */
  @Override
  public long calculateReads() {
    Log.debug("MarkovContext::calculateLocalRelReads not supposed to be invoked");
    return 0;
  }

  @Override
  public long calculatePrevReads() {
    Log.debug("MarkovContext::calculatePrevLocalRelReads not supposed to be invoked");
    return 0;
  }

  @Override
  public long calculateCurrentReads() {
    Log.debug("MarkovContext::calculateCurrentLocalRelReads not supposed to be invoked");
    return 0;
  }

  @Override
  public void calculateLocalRelReads() {
    Log.debug("MarkovContext::calculateLocalRelReads not supposed to be invoked");
  }

  @Override
  public void calculateGlobalRelReads(final long totalReads) {
    Log.debug("MarkovContext::calculateGlobalRelReads not supposed to be invoked");
  }

  @Override
  public void calculatePrevGlobalRelReads(final long totalReads) {
    Log.debug("MarkovContext::calculatePrevGlobalRelReads not supposed to be invoked");
  }

  @Override
  public void calculateCurrentGlobalRelReads(final long totalReads) {
    Log.debug("MarkovContext::calculateCurrentGlobalRelReads not supposed to be invoked");
  }

  @Override
  public int[] generatePartialGlobalHistogram(final double minRange, final double maxRange) {
    Log.debug("MarkovContext::generatePartialGlobalHistogram not supposed to be invoked");
    return null;
  }

  @Override
  public int[] generatePartialPrevGlobalHistogram(final double minRange, final double maxRange) {
    Log.debug("MarkovContext::generatePartialPrevGlobalHistogram not supposed to be invoked");
    return null;
  }

  @Override
  public int[] generatePartialCurrentGlobalHistogram(final double minRange, final double maxRange) {
    Log.debug("MarkovContext::generatePartialCurrentGlobalHistogram not supposed to be invoked");
    return null;
  }

  @Override
  public void accumulatePrevData() {

  }

  /**
   * Makes one updateMarkovMatrix call per recorded pair, which is the sum of all successor-map
   * sizes. stats is not cleared here, so a second call sends the same pairs again.
   */
  public void updateMarkovChainMatrix() {
    Set<PField> keys = stats.keySet();
    PField k;
    HashMap<String, PField> fields;
    for (Iterator<PField> i = keys.iterator(); i.hasNext();) {
      k = i.next();
      fields = stats.get(k);
      for (Iterator<PField> i2 = fields.values().iterator(); i2.hasNext();) {
        PField p = i2.next();
        SimpleContextManager.updateMarkovMatrix(k, p);
      }
    }
  }

  @Override
  public String getReadFrequenciesInfo() {
    return "FIXME - MarkovChainContext::getReadFrequenciesInfo() not implemented yet";
  }

  @Override
  public String getWriteFrequenciesInfo() {
    return "FIXME - MarkovChainContext::getWriteFrequenciesInfo() not implemented yet";
  }

  @Override
  public void getGlobalReadProb(Map<String, Double> m) {
    Log.debug("FIXME - MarkovChainContext::getGlobalReadProb() not implemented yet!");
  }

  @Override
  public void getFieldGlobalReadProb(Map<String, HashMap<String, Double>> m) {
    Log.debug("FIXME - MarkovChainContext::getFieldGlobalReadProb() not implemented yet!");
  }

  @Override
  public HashMap<String, Double> getLocalReadProb() {
    Log.debug("FIXME - MarkovChainContext::getLocalReadProb() not implemented yet!");
    return null;
  }

  @Override
  public Object clone() {
    throw new Error("MarkovContext::clone not yet implemented");
  }
}
