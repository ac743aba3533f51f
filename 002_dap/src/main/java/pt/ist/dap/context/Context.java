package pt.ist.dap.context;

import java.io.Serializable;

/**
 * This class is meant to reflect the context propperly structured to support 
 * non-ubiquitous data analysis. It can be implemented using many different manners, 
 * like a simple stack of method executions with the methods own access statistics stored in each stack trace layer,
 * or a Markov Chain over the classes visited by the application, or a cube of multiple dimentions. All implementations 
 * of this class shall be coordinated by a respective implementation of ContextManager, since the Context only offers
 * the main methods that access its data and data structure.
 * 
 */
public abstract class Context implements Serializable
{
    /**
     * Method that updates the data access statistics of the context.
     * 
     * @param className The name of the class whose field read was executed
     * @param fieldName The name of the field that was read
     * @param times The number of times the field was read without the values being used
     */
    public abstract void updateReadStatistics( String className, String fieldName, int times );

    /**
     * Method that updates the data access statistics of the context.
     * 
     * @param className The name of the class whose field write was executed
     * @param fieldName The name of the field that was written
     * @param times The number of times the field was written without the values being used
     */
    public abstract void updateWriteStatistics( String className, String fieldName, int times );

    /**
     * This method returns the stored info. Some contexts may not reserve any information for what ever reason, therefore
     * calling this method might yield that nothing is returned.
     * 
     * @return String A representation of the context data and metadata
     */
    public abstract String getStoredInfo();

    /**
     * This methods returns a CSV representation of the context, to be viewed and analysed with 
     * a ready application for such purposes.
     * 
     * @return String a CSV representation of the context
     */
    public abstract String toCSVString();

    /**
     * This method calculates the number of local remote reads occurred in the last continuous sequence of executions.
     * 
     * @return The number of local remote reads
     */
    public abstract int calculateLocalRelReads();

    /**
     * This method calculates the number of local remote reads occurred in the previous to last continuous sequence of executions.
     * 
     * @return The number of local remote reads
     */
    public abstract int calculatePrevLocalRelReads();

    /**
     * This method calculates the number of local remote reads occurred in the current two sequences of executions.
     * 
     * @return The number of local remote reads.
     */
    public abstract int calculateCurrentLocalRelReads();

    /**
     * This method calculates the overall total number of remote reads in the last continuous sequence of executions.
     * 
     * @param totalReads The total number of local and remote reads executed by the system.
     */
    public abstract void calculateGlobalRelReads( int totalReads );

    /**
     * This method calculates the overall total number of remote reads in the previous to last continuous sequence of executions.
     * 
     * @param totalReads The total number of local and remote reads executed by the system.
     */
    public abstract void calculatePrevGlobalRelReads( int totalReads );

    /**
     * This method calculates the overall total number of remote reads in the current two sequences of executions.
     * 
     * @param totalReads The total number of local and remote reads executed by the system.
     */
    public abstract void calculateCurrentGlobalRelReads( int totalReads );

    /**
     * Generates a partial global histogram covering the range of (minRange - maxRange) from the last continuous sequence of executions, 
     * assuming the maximum relative reads for different objects are located uniformly 
     * across the specified range.
     * 
     * @param minRange The minimum percentage of relative reads to be taken into consideration for the histogram
     * @param maxRange The maximum percentage of relative reads to be taken into consideration for the histogram
     * @return A histogram resulting from the execution frequency of the different relative relative read percentages
     */
    public abstract int[] generatePartialGlobalHistogram( double minRange, double maxRange );

    /**
     * Generates a partial global histogram covering the range of (minRange - maxRange) from the previous to last continuous sequence of executions, 
     * assuming the maximum relative reads for different objects are located uniformly 
     * across the specified range.
     * 
     * @param minRange The minimum percentage of relative reads to be taken into consideration for the histogram
     * @param maxRange The maximum percentage of relative reads to be taken into consideration for the histogram
     * @return A histogram resulting from the execution frequency of the different relative relative read percentages
     */
    public abstract int[] generatePartialPrevGlobalHistogram( double minRange, double maxRange );

    /**
     * Generates a partial global histogram covering the range of (minRange - maxRange) from the current two sequences of executions, 
     * assuming the maximum relative reads for different objects are located uniformly 
     * across the specified range.
     * 
     * @param minRange The minimum percentage of relative reads to be taken into consideration for the histogram
     * @param maxRange The maximum percentage of relative reads to be taken into consideration for the histogram
     * @return A histogram resulting from the execution frequency of the different relative relative read percentages
     */
    public abstract int[] generatePartialCurrentGlobalHistogram( double minRange, double maxRange );

    /**
     * Accumulates the latest collected values into the (previous and current) accumulators (and clears the (last and other) collectors). 
     */
    public abstract void accumulatePrevData();
}
