/*
 * Contract for adding and removing ContextInfo entries, reading the surrounding one, and producing
 * a debug string.
 */
package pt.ist.dap.context;

public interface ContextInfoManager {
	public void addContextInfo(ContextInfo contextInfo);
	public void removeContextInfo();
	public ContextInfo getSurroundingContextInfo();
	public String getDebug();
}
