/*
 * Identifies a context by a pair of strings. equals compares both strings, and hashCode is
 * computed once from them, so equal keys always hash alike in the provider's maps.
 */
package pt.ist.dap.implementation.simple;

import pt.ist.dap.context.ContextInfo;

public class SimpleInfo extends ContextInfo {

    private String className;
    private String methodName;
    private int hash;
    
    public SimpleInfo(String className, String methodName) { 
	this.className = className; 
	this.methodName = methodName;
	// Both names must be non-null, or this line throws. The hash is the sum of the two string
	// hashes.
	hash = this.className.hashCode() + this.methodName.hashCode();
    }

    public int compareTo(ContextInfo u) {
	if (equals(u))  return 0;
	
	// Any ContextInfo that is not a SimpleInfo sorts before this one. Two SimpleInfo keys are
	// ordered by comparing their concatenated names.
	if (!(u instanceof SimpleInfo)) {
	    return -1;
        }
	SimpleInfo inf = (SimpleInfo)u;
	  
	String s1 = className + methodName,
	  s2 = inf.className + inf.methodName;
	  
	  return s1.compareTo(s2);

    }
    
    public String toString() {
	return className + "_" + methodName;
    }
    
    public String toCSVString() {
	String res = "";
	
	// "Class: A,,Method: m" keeps an empty column between the two fields.
	res += "Class: " + className + ",," + "Method: " + methodName;
	return res;
    }
    
    public boolean equals(Object something) {
	return something instanceof SimpleInfo && className.equals(((SimpleInfo) something).className) && methodName.equals(((SimpleInfo) something).methodName);
    }

    public int hashCode() {
	return hash;
    }
  
    public Object clone() {
	return new SimpleInfo(className, methodName);
    }
    
}
