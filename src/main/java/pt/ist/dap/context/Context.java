package pt.ist.dap.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe que define o conceito de uma AccessingContext.
 * 
 * 
 */
public abstract class Context implements Serializable, Cloneable {

    /**
     * Same value as ContextInfo's serialVersionUID; changing it makes previously serialized
     * contexts fail to deserialize.
     */
    private static final long serialVersionUID = 7526471155622776147L;

    /**
     * Reads and writes are recorded through separate methods keyed by class and field name;
     * InstanceContext adds overloads that also take an instance id.
     */
    public abstract void updateReadStatistics(String className, String fieldName, int number);

    public abstract void updateWriteStatistics(String className, String fieldName, int number);

    /**
     * These return text renderings of the same state; ContextInfo declares its own toCSVString as
     * well.
     */
    public abstract String getStoredInfo();

    public abstract String getReadFrequenciesInfo();

    public abstract String getWriteFrequenciesInfo();

    public abstract String toCSVString();

    public abstract String toLDAString();

    /**
     * Both histogram-class lookups take a field name; nothing here fixes the result for an unknown
     * field, so implementations decide it.
     */
    public abstract int getGlobalHistClass(String selectedField);

    public abstract int getLocalHistClass(String selectedField);

    // ************************************************************************************************************
    // Methods
    // ************************************************************************************************************

    /**
     * Method that calculates the global/application reads executed by/in this
     * context
     * 
     * @return total reads
     */
    public abstract long calculateReads();

    /**
     * Method that calculates the global/application reads executed previously by/in
     * this context
     * 
     * @return total reads
     */
    public abstract long calculatePrevReads();


    /**
     * Method that calculates the global/application reads executed currently by/in
     * this context
     * 
     * @return total reads
     */
    public abstract long calculateCurrentReads();

    /**
     * Method that calculates the local reads executed by/in this context
     */
    public abstract void calculateLocalRelReads();

    /**
     * Method that calculates the global/application reads executed by/in this
     * context
     * 
     * @param totalReads
     *            Total reads done globally
     */
    public abstract void calculateGlobalRelReads(long totalReads);

    /**
     * Method that calculates the global/application reads executed previously
     *  by/in this context
     * 
     * @param totalReads
     *            Previous total reads done globally
     */
    public abstract void calculatePrevGlobalRelReads(long totalReads);
    
    /**
     * Method that calculates the global/application reads executed currently
     *  by/in this context
     * 
     * @param totalReads
     *            Current Total reads done globally
     */
    public abstract void calculateCurrentGlobalRelReads(long totalReads);

    /**
     * Gets the global histogram (for all classes, all attributes)
     * 
     * @param lowerbound
     * @param upperbound
     * @return the global histogram (for all selected classes, all selected
     *         attributes)
     */
    public abstract int[] generatePartialGlobalHistogram(double lowerbound, double upperbound);
    
    /**
     * Gets the previous global histogram (for all classes, all attributes)
     * 
     * @param lowerbound
     * @param upperbound
     * @return the global histogram (for all selected classes, all selected
     *         attributes)
     */
    public abstract int[] generatePartialPrevGlobalHistogram(double lowerbound, double upperbound);
    
    /**
     * Gets the current global histogram (for all classes, all attributes)
     * 
     * @param lowerbound
     * @param upperbound
     * @return the global histogram (for all selected classes, all selected
     *         attributes)
     */
    public abstract int[] generatePartialCurrentGlobalHistogram(double lowerbound, double upperbound);

    /**
     * Steps the counters to the current data. Data is only accumulated at this
     * point in time in order to reflect last period's accesses.
     */
    public abstract void accumulatePrevData();

    /**
     * Gets the global probabilities of field access.
     * 
     * @param readProb
     *            map to fill with the read probabilities
     */
    public abstract void getGlobalReadProb(Map<String, Double> readProb);

    /**
     * Gets the global read probabilities per field
     * 
     * @param readProb
     *            map to fill with the read probabilities of each field
     */
    public abstract void getFieldGlobalReadProb(Map<String, HashMap<String, Double>> readProb);

    /**
     * Method that returns the local read probabilities of the current context
     * 
     * @return local read probabilities
     */
    public abstract HashMap<String, Double> getLocalReadProb();

    /**
     * Redeclared public and abstract so every subclass must provide its own public copy; the
     * return type stays Object, so callers still cast.
     */
    @Override
    public abstract Object clone();

}
