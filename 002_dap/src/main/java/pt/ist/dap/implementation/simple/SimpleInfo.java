package pt.ist.dap.implementation.simple;

import pt.ist.dap.context.ContextInfo;

public class SimpleInfo extends ContextInfo{
	private String className;
	private String methodName;
	private int hash;
	public SimpleInfo(String className, String methodName){
		super();
		this.className = className;
		this.methodName = methodName;
		hash = this.className.hashCode() + this.methodName.hashCode();
	} 
	/**
	 * returns the contextInfo's toString method in the form > className 
	 * methodeName <
	 * @return the class name and method name separated by a space
	 */
	public String toString(){
		return className + " " + methodName;
	}
	public int compareTo(ContextInfo u) {
		if(equals(u)) return 0;
		if(!(u instanceof SimpleInfo)) return -1;
		
		SimpleInfo inf= (SimpleInfo)u;
		String s1 = className + methodName;
		String s2 = inf.className + inf.methodName;
		
		return s1.compareTo(s2);
	}
	public String toCSVString(){
		String res = "";
		res += "Class: " + className
		   +  ",,"
		   + "Method: " + methodName;
		return res;	
	}
	public boolean equals(Object something) {
		if (this == something) 
			return true;
		if (!(something instanceof SimpleInfo))
			return false;
		SimpleInfo s = (SimpleInfo)something;
		return s.className.equals(className) && s.methodName.equals(methodName);
	}
	public int hashCode(){
		return hash;
	}
	
}
