package pt.ist.dap.context;

import java.io.Serializable;

/**
 *  This is the basic abstract class used to supply the basic operations that the
 *  representations of access execution context must support. This class is used
 *  to represent execution contexts, which can contain different information pertaining
 *  to that point in execution, like the invoking instance, the arguments used or the 
 *  different result types possible as results of an execution. This means that each 
 *  ContextInfo's identifier should represent a possibly execution context rather than 
 *  just an execution point.
 * 
 */
public abstract class ContextInfo implements Serializable, Comparable<ContextInfo>
{

    /**
     * This methods returns a CSV representation of the context info, to be viewed and analysed with 
     * a ready application for such purposes.
     * 
     * @return String a CSV representation of the context
     */
    public abstract String toCSVString();
}
