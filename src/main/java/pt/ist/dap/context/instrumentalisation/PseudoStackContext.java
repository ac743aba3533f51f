/*
 * Command-line tool that instruments compiled application classes with Javassist, so each accepted
 * method's name is bound to a generated body. main parses seven arguments, picks a CodeGenerator
 * and a MethodValidator by class name, and loads the non-framework classes from the build folder
 * into a ClassPool. Each class then goes through instrument and, in mode 2, through structure
 * generation; mode 2 also hands all classes to InstrumentStats afterwards. Class files are written
 * to targetDir only after these phases, and the collected structures are stored last.
 */
package pt.ist.dap.context.instrumentalisation;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import pt.ist.dap.implementation.simple.SimpleCodeGenerator;
import pt.ist.dap.statistics.instrumentalisation.InstrumentStats;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.StructureGenerator;
import pt.ist.dap.structure.StructureManager;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

public class PseudoStackContext {

	// ************************************************************************************************************
	// Internal Variables/Constants
	// ************************************************************************************************************

	private static final byte ARGLENGTH = 7;
	private static Util aux = new Util();
	private static String targetBuildDir;
	private static String targetDir;
	private static String structDir, structFile, codeGenClassName,
			methValClassName;
	private static Class genClass, methValClass;
	private static CodeGenerator gen;
	private static MethodValidator methVal;

	private static int modeFlag = 0;
	private static boolean generateStructures = false;
	private static boolean instrumentContexts = true;
	private static boolean instrumentFieldAccesses = false;

	// ************************************************************************************************************
	// Main
	// ************************************************************************************************************

	public static void main(String[] args) throws Throwable {

		// Any argument count other than seven prints the usage line and exits with status 1.
		if (args.length != ARGLENGTH) {
			System.err
					.println("Usage: java PseudoStackContext <targetBuildDir> <targetDir> <structDir> <structFile> <codeGenClass> <methValClass> <modeFlag>");
			System.exit(1);
			return;
		}
		targetBuildDir = args[0] + "/";
		targetDir = args[1] + "/";
		structDir = args[2] + "/";
		structFile = args[3];
		codeGenClassName = args[4];
		methValClassName = args[5];
		modeFlag = Integer.valueOf(args[6]);
		// Mode 1 wraps methods only; mode 2 also builds structures and instruments field accesses;
		// any other value exits with status 1.
		if (modeFlag == 1) {
			instrumentContexts = true;
		} else if (modeFlag == 2) {
			instrumentContexts = true;
			generateStructures = true;
			instrumentFieldAccesses = true;
		} else {
			System.err
					.println("Error in the mode flag! Value supposed to be between 1 and 2.");
			System.exit(1);
		}

		Log.DEBUGMODE = true;
		Log.debug("PseudoStackContext::entering main (targetDir=" + targetDir
				+ ")");
		Log.debug("$JAVA_HOME = " + System.getenv().get("JAVA_HOME")
				+ " $HOME = " + System.getenv().get("HOME"));
		Log.debug("Saving structs to " + structDir + structFile + "...");

		ClassPool pool = ClassPool.getDefault();

		// read each class file in the target directory, except from the ones in
		// the framework's own package
		CtClass[] classesToAnalyse = getClassesToAnalyse(pool,
				aux.getClassesInFolder(targetBuildDir));
		Log.debug("There are " + classesToAnalyse.length
				+ " classes to work on.");

		// get the code generation and method validation classes
		// (or defaults, if an error occurs)
		try {
			// Only ClassNotFoundException selects the fallback class; the finally block
			// instantiates the chosen class through its no-argument constructor, and a failure
			// there propagates out of main.
			genClass = Class.forName(codeGenClassName);
		} catch (ClassNotFoundException ex) {
			genClass = SimpleCodeGenerator.class;
		} finally {
			gen = (CodeGenerator) genClass.newInstance();
		}

		try {
			methValClass = Class.forName(methValClassName);
		} catch (ClassNotFoundException ex) {
			methValClass = DefaultMethodValidator.class;
		} finally {
			methVal = (MethodValidator) methValClass.newInstance();
		}

		Log.debug("CodeGeneratorClass: " + genClass + "\nMethodValidatorClass: "
				+ methValClass);

		// Structures are collected here during the loop and saved to structDir plus structFile by
		// store() at the very end, even in mode 1, where none are added.
		StructureManager mng = new StructureManager(structDir, structFile);

		for (CtClass cls : classesToAnalyse) {
			System.out.println("PseudoStackContext: Analysing Class "
					+ cls.getName());
			try {
				instrument(cls, pool, gen, methVal);
				if (generateStructures) {
					// Class.forName loads the class reflectively by its name, so the class must
					// also be on this tool's classpath.
					PClass pCls = StructureGenerator.generatePClass(Class
							.forName(cls.getName()));

					mng.addPClass(pCls);
				}

			} catch (Error ex) {
				// a generated body that does not compile: stop before any class is written
				Log.exception(ex, "PseudoStackContext::main");
				throw ex;
			} catch (Throwable ex) {
				// Any other failure, such as a class that Class.forName cannot find, is logged and
				// the loop moves on; that class is still written below with the changes already
				// made.
				Log.exception(ex, "PseudoStackContext::main");
			}
		}

		// Runs after every class has been wrapped and before any file is written, so its changes
		// go into the same output.
		if (instrumentFieldAccesses) {
			InstrumentStats.instrument(classesToAnalyse);
		}

		// And finally, write all the files to the output folder
		for (CtClass cls : classesToAnalyse) {
			writeClassFile(cls, targetDir);
		}

		mng.store();
	}

	// ************************************************************************************************************
	// Methods: Code Instrumentation
	// ************************************************************************************************************

	/**
	 * Functions to get all the classes
	 */
	private static CtClass[] getClassesToAnalyse(ClassPool pool,
			List<String> classFilesList) {

		List<String> correctList = new LinkedList<String>();

		String[] classFiles = new String[0];

		CtClass[] result = null;

		// skip the framework's own classes
		for (String s : classFilesList) {
			if (!(s.contains("pt.ist.dap"))) {
				correctList.add(s.replaceFirst("classes.", ""));
			}
		}

		classFiles = correctList.toArray(classFiles);

		try {
			result = pool.get(classFiles);
		} catch (NotFoundException ex) {
			Log.exception(ex, "PseudoStackContext::getClassesToAnalyse");
			System.exit(1);
		}

		return result;
	}

	/**
	 * Keeps each accepted method's original body under a new name and adds a copy under the
	 * original name whose body comes from the generator; e.g. run in a.b.C becomes
	 * runa_b_C$originalMethod, next to a new run.
	 */
	private static void instrument(CtClass ctClass, ClassPool pool,
			CodeGenerator generator, MethodValidator validator) {

		String baseName = ctClass.getName();
		String simpleBaseName = ctClass.getSimpleName();

		// The array is taken before any change, so the copies added by addMethod are not visited
		// again.
		CtMethod methods[] = ctClass.getDeclaredMethods();

		Log.debug("PseudoStackContext::instrument - " + baseName + " "
				+ simpleBaseName);

		CtMethod newMethod;

		for (CtMethod method : methods) {

			if (validator.isValid(ctClass, method)) {

				Log.debug("ok " + method.getName());
				String simpleName = method.getName();

				try {

					// rename the original method to
					// methodName + className (dots as underscores) + $originalMethod
					method.setName(simpleName + baseName.replace('.', '_')
							+ "$originalMethod");

					// creates a copy of the method under the original name,
					// and generates an instrumented body for it
					newMethod = CtNewMethod.copy(method, simpleName, ctClass,
							null);

					String code = "";
					// getReturnType can throw NotFoundException, which restores the original name
					// below; getName yields names such as void, int or java.lang.String.
					final String returnType = method.getReturnType().getName();
					// Void methods get a body with no return value; the others also pass the
					// return type name so the generator can return the right type.
					if (returnType.contains("void")) {
						code = generator.getReturnVoidBody(simpleName,
								baseName.replace('.', '_'));
					} else {
						code = generator.getReturnNonVoidBody(simpleName,
								baseName.replace('.', '_'), returnType);
					}
					newMethod.setBody(code);

					ctClass.addMethod(newMethod);

				} catch (CannotCompileException ex) {
					// Compile failures become an Error, so main's Error branch aborts the whole
					// run.
					Log.exception(ex, "PseudoStackContext::instrument");
					ex.printStackTrace(System.out);
					throw new Error(ex);
				} catch (NotFoundException ex) {
					Log.exception(ex, "PseudoStackContext::instrument");
					// the method is left as it was
					method.setName(simpleName);
				} catch (Throwable ex) {
					// Any other failure also restores the name, leaving this method uninstrumented
					// while the loop goes on.
					Log.exception(ex, "PseudoStackContext::instrument");
					method.setName(simpleName);
				}
			}
		}
	}

	/**
	 * write the new class file on the desired location
	 */
	public static void writeClassFile(CtClass cls, String targetDir) {

		try {
			// writeFile places the class under targetDir in folders matching its package; compile
			// and IO errors are only logged, so the remaining classes are still written.
			cls.writeFile(targetDir);
		} catch (CannotCompileException ex) {
			Log.exception(ex, "PseudoStackContext::writeClassFile");
		} catch (IOException ex) {
			Log.exception(ex, "PseudoStackContext::writeClassFile");
		}
	}
}
