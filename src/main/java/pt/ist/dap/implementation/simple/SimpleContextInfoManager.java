/*
 * Keeps a stack of ContextInfo entries with a SimpleInfo("default","default") at the bottom.
 * addContextInfo pushes and removeContextInfo pops, so calls must come in matching pairs.
 * getSurroundingContextInfo returns the top entry, which is the innermost active one.
 */
package pt.ist.dap.implementation.simple;

import java.util.Stack;

import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextInfoManager;

/**
 * 
 * The Class SimpleContextInfoManager.
 * 
 */
@Deprecated
public class SimpleContextInfoManager implements ContextInfoManager {

  /** The stack of informations. */
  private Stack<ContextInfo> stackInf;

  /**
   * Create a new stacks of infos.
   * 
   */
  public SimpleContextInfoManager() {
    this.stackInf = new Stack<ContextInfo>();
    stackInf.push(new SimpleInfo("default", "default"));
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.ContextInfoManager#addContextInfo(pt.ist.dap.context.ContextInfo)
   */
  public void addContextInfo(ContextInfo inf) {
    stackInf.push(inf);
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.ContextInfoManager#removeContextInfo()
   */
  public void removeContextInfo() {
    // After the constructor the stack holds one entry. A pop with no matching push removes the
    // default entry, and any later pop or peek throws EmptyStackException.
    stackInf.pop();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * pt.ist.dap.context.ContextInfoManager#getSurroundingContextInfo()
   */
  public ContextInfo getSurroundingContextInfo() {
    ContextInfo inf = stackInf.peek();
    return inf;
  }

  /*
   * (non-Javadoc)
   * 
   * @see pt.ist.dap.context.ContextInfoManager#getDebug()
   */
  public String getDebug() {
    return "SimpleContextInfoManager::getDebug - there are currently " + this.stackInf.size() + " context infos on the stack.";
  }
}
