package pt.ist.dap.context;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * This class is responsible to calculate the current context and of mangering
 * all the data for all the contexts.
 * 
 * 
 */
public abstract class ContextProvider implements Serializable, Cloneable, ContextInfoManager {

    /**
     * A fixed serialVersionUID keeps serialized providers readable after recompiling, as long as
     * the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 7526471155622776147L;

    /**
     * Inits the AccessingContextProvider to the default context
     */
    public abstract void init();

    public abstract void updateReadStatistics(String className, String fieldName, int number);

    public abstract void updateReadStatisticsFenix(String className, String fieldName, String id);

    public abstract void updateReadStatisticsWithoutContext(String className, String fieldName);

    public abstract void updateWriteStatistics(String className, String fieldName, int number);

    public abstract void updateWriteStatisticsWithoutContext(String className, String fieldName);

    public abstract void updateContextStatistics(String contextName);

    /**
     * Registers the passed contexts and returns its responding values.
     * 
     * @param contextInfo
     *            current contextInfo
     */
    public abstract Context getContext(ContextInfo contextInfo);

    public abstract Context findContext(String contextName);

    public abstract Context getCurrentContext();

    public abstract Context getDefaultContext();

    public abstract AbstractMap<ContextInfo, Context> getContexts();

    public abstract void addContext(ContextInfo contextInfo, Context context);

    public abstract boolean contains(ContextInfo msgID);

    /**
     * Redeclared public and abstract, so every subclass must supply its own copy instead of
     * inheriting Object's protected clone.
     */
    @Override
    public abstract Object clone();
}
