/*
 * Context variant whose read and write statistics updates also take a long instance id, so
 * subclasses can count accesses per object; the inherited updates without an id stay abstract.
 */
package pt.ist.dap.context;

/**
 * Classe que define o conceito de uma AccessingContext.
 * 
 * 
 */
public abstract class InstanceContext extends Context {

    // ************************************************************************************************************
    // Methods
    // ************************************************************************************************************

    public abstract void updateReadStatistics(String className, String fieldName, int number, long instanceId);

    public abstract void updateWriteStatistics(String className, String fieldName, int number, long instanceId);

}
