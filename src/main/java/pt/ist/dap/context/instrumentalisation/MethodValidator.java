package pt.ist.dap.context.instrumentalisation;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * cls is passed alongside the method, though the default validator decides on the method name
 * alone.
 */
public interface MethodValidator {

	/**
	 * 
	 * @param cls
	 * @param method The CtMethod to be validated.
	 * @return True if the method should be instrumented, false otherwise.
	 */
	public boolean isValid(CtClass cls, CtMethod method);
}
