/*
 * Instruments compiled classes with Javassist. main reads seven arguments, turns the mode flag
 * into three switches, loads the non-framework classes of the build folder into the default
 * ClassPool, and instantiates a code generator and a method validator by name, falling back to
 * SimpleCodeGenerator and DefaultMethodValidator. Each method the validator accepts is renamed,
 * and a copy with the same signature and a generator-supplied body takes its original name. In
 * mode 2 it also records a PClass per class and runs InstrumentStats over all classes. Class files
 * are written only after every class has been processed, and the structures are stored last.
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

/**
 * Instruments the classes of a build folder with Javassist and writes them to the target folder.
 */
public class StationaryCodeInjector {

    /**
     * Exact argument count; any other count prints the usage line and exits with status 1.
     */
    private static final byte ARGLENGTH = 7;

    private static Util aux = new Util();
    private static String targetBuildDir;
    private static String targetDir;
    private static String structDir;
    private static String structFile;
    private static String codeGenClassName;
    private static String methValClassName;

    private static Class genClass;
    private static Class methValClass;

    private static CodeGenerator gen;
    private static MethodValidator methVal;

    private static int modeFlag = 0;

    /**
     * The defaults match mode 1, so only mode 2 turns on structure generation and field-access
     * instrumentation.
     */
    private static boolean generateStructures = false;
    private static boolean instrumentContexts = true;
    private static boolean instrumentFieldAccesses = false;

    public static void main(String[] args) throws Throwable {

        // Checking arguments
        if (args.length != ARGLENGTH) {
            System.err.println("Usage: java StationaryCodeInjector <targetBuildDir> <targetDir> "
                    + "<structDir> <structFile> <codeGenClass> <methValClass> <modeFlag>");
            System.exit(1);

            return;
        }

        targetBuildDir = args[0] + "/";
        targetDir = args[1] + "/";
        structDir = args[2] + "/";
        // Unlike the directory arguments, the file name gets no slash, because StructureManager
        // receives the directory and the file separately.
        structFile = args[3];
        codeGenClassName = args[4];
        methValClassName = args[5];
        modeFlag = Integer.valueOf(args[6]);

        // sets values for the flags depending on the mode selected
        if (modeFlag == 1) {
            instrumentContexts = true;
        } else if (modeFlag == 2) {
            instrumentContexts = true;
            generateStructures = true;
            instrumentFieldAccesses = true;
        } else {
            System.err.println("Error in the mode flag! Value supposed to be between 1 and 2.");
            System.exit(1);
        }

        Log.DEBUGMODE = true;
        Log.debug("StationaryCodeInjector::entering main (targetDir=" + targetDir + ")");
        Log.debug("$JAVA_HOME = " + System.getenv().get("JAVA_HOME") + " $HOME = " + System.getenv().get("HOME"));
        Log.debug("Saving structs to " + structDir + structFile + "...");

        // Creating a pool for the classes to be analyzed with Javassist.
        ClassPool pool = ClassPool.getDefault();

        // Obtaining the classes to analyze
        CtClass[] classesToAnalyse = getClassesToAnalyse(pool, aux.getClassesInFolder(targetBuildDir));

        // Feedback
        Log.debug("There are " + classesToAnalyse.length + " classes to work on.");

        // Code Generator for the context aware code.
        try {
            genClass = Class.forName(codeGenClassName);
        } catch (ClassNotFoundException ex) {
            genClass = SimpleCodeGenerator.class;
            Log.debug("StationaryCodeInjector::using default code generator " + genClass);
        } finally {
            // Runs after either branch, so the chosen class needs a public no-argument constructor
            // and must implement CodeGenerator, or the exception leaves main.
            gen = (CodeGenerator) genClass.newInstance();
        }

        // Method validator to validate the methods for which we generate context aware code.
        try {
            methValClass = Class.forName(methValClassName);
        } catch (ClassNotFoundException ex) {
            methValClass = DefaultMethodValidator.class;
            Log.debug("StationaryCodeInjector::using default method validator " + methValClass);
        } finally {
            methVal = (MethodValidator) methValClass.newInstance();
        }

        // Feedback
        Log.debug("CodeGeneratorClass: " + genClass + "\n" + "MethodValidatorClass: " + methValClass);

        // Created in every mode, but filled and stored only when generateStructures is set.
        StructureManager mng = new StructureManager(structDir, structFile);


        // Instrumenting all classes
        for (CtClass cls : classesToAnalyse) {
            System.out.println("StationaryCodeInjector: Analysing Class " + cls.getName());
            try {
                instrument(cls, pool, gen, methVal);

                // always generates structures when instrumenting field accesses
                if (generateStructures) {
                    // Generating the class structures for the classes being instrumented.
                    PClass pCls = StructureGenerator.generatePClass(Class.forName(cls.getName()));
                    mng.addPClass(pCls);
                }

            } catch (Error ex) {
                // a generated body that does not compile: stop before any class is written
                Log.exception(ex, "StationaryCodeInjector::main");
                throw ex;
            } catch (Throwable ex) {
                Log.exception(ex, "StationaryCodeInjector::main");
            }
        }

        // Runs after the loop, so it sees the renamed methods and the added methods of every
        // class.
        if (instrumentFieldAccesses) {
            // Instrument all classes
            InstrumentStats.instrument(classesToAnalyse);
        }


        // Write all classes
        for (CtClass cls : classesToAnalyse) {
            // A failed write is logged inside writeClassFile and does not stop the remaining
            // classes.
            writeClassFile(cls, targetDir);
        }

        // finally writes the class structure
        if (generateStructures) {
            mng.store();
        }


    }

    /**
     * Loads the given classes, leaving out the framework's own, from the pool; exits if one is not found.
     */
    private static CtClass[] getClassesToAnalyse(ClassPool pool, List<String> classFilesList) {

        List<String> correctList = new LinkedList<>();
        String[] classFiles = new String[0];
        CtClass[] result = null;

        for (String s : classFilesList) {
            if (!s.contains("pt.ist.dap")) {
                // replaceFirst treats "classes." as a regular expression, so its dot matches any
                // character; only the first match is removed.
                correctList.add(s.replaceFirst("classes.", ""));
            }
        }

        classFiles = correctList.toArray(classFiles);

        try {
            // If any name is missing from the pool, the process exits with status 1.
            result = pool.get(classFiles);
        } catch (NotFoundException ex) {
            Log.exception(ex, "StationaryCodeInjector::getClassesToAnalyse");
            System.exit(1);
        }

        return result;
    }

    /**
     * Renames each valid method and adds a copy under the original name whose body comes from the generator.
     */
    private static void instrument(CtClass ctClass, ClassPool pool, CodeGenerator generator, MethodValidator validator) {



        // The qualified name, with dots turned into underscores, serves both as the suffix of the
        // renamed method and as the generator's class argument, e.g. "tpcw.Home" becomes
        // "tpcw_Home".
        String baseName = ctClass.getName();
        String simpleBaseName = ctClass.getSimpleName();

        // Only methods declared in this class are included, and the array is taken before any
        // method is added, so the added copies are never revisited.
        CtMethod[] methods = ctClass.getDeclaredMethods();

        Log.debug("StationaryCodeInjector::instrument - " + baseName + " " + simpleBaseName);

        for (CtMethod method : methods) {

            if (validator.isValid(ctClass, method)) {
                Log.debug("ok " + method.getName());

                String simpleName = method.getName();

                try {
                    // doGet in tpcw.Home becomes "doGettpcw_Home$originalMethod", which keeps the
                    // original bytecode reachable while the copy takes over the name "doGet".
                    method.setName(simpleName + baseName.replace('.', '_') + "$originalMethod");

                    // method with the generated body, under the original name
                    CtMethod newMethod = CtNewMethod.copy(method, simpleName, ctClass, null);

                    String code = "";

                    // getReturnType can throw NotFoundException when the return type is not in the
                    // pool; the handler below then restores the name.
                    String returnType = method.getReturnType().getName();
                    // The check is on the type name, so "void" selects the body that returns
                    // nothing; all other types are passed to the generator by name.
                    if (returnType.contains("void")) {
                        code = generator.getReturnVoidBody(simpleName, baseName.replace('.', '_'));
                    } else {
                        code = generator.getReturnNonVoidBody(simpleName, baseName.replace('.', '_'), returnType);
                    }

                    // setBody compiles the generated source, and a body that does not compile
                    // raises CannotCompileException.
                    newMethod.setBody(code);
                    ctClass.addMethod(newMethod);

                } catch (CannotCompileException ex) {
                    Log.exception(ex, "StationaryCodeInjector::instrument");
                    ex.printStackTrace(System.out);
                    // Wrapping the exception in Error makes main's catch (Error) rethrow it, so
                    // the run stops before any class file is written.
                    throw new Error(ex);
                } catch (NotFoundException ex) {
                    Log.exception(ex, "StationaryCodeInjector::instrument");
                    // the method is left as it was
                    method.setName(simpleName);
                } catch (Throwable ex) {
                    Log.exception(ex, "StationaryCodeInjector::instrument");
                    // Restoring the original name leaves the method as it was before this step.
                    method.setName(simpleName);
                }
            }
        }
    }

    /**
     * Writes the class into targetDir under its package subdirectories; a compile or I/O failure
     * is logged and not rethrown, so the caller continues.
     */
    public static void writeClassFile(CtClass cls, String targetDir) {

        try {
            cls.writeFile(targetDir);
        } catch (CannotCompileException ex) {
            Log.exception(ex, "StationaryCodeInjector::writeClassFile");
        } catch (IOException ex) {
            Log.exception(ex, "StationaryCodeInjector::writeClassFile");
        }
    }
}
