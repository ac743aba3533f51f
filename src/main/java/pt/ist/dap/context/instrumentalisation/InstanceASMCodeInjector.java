/*
 * Command-line tool that rewrites selected compiled classes with ASM, passing each one through
 * InstanceAdapter and overwriting its class file. main reads seven arguments into static fields,
 * resolves a MethodValidator by name with DefaultMethodValidator as the fallback, and loads the
 * non-framework classes into a Javassist ClassPool. The ASM pass then works from a second listing
 * of the build folder and reads each chosen class by name from the classpath.
 */
package pt.ist.dap.context.instrumentalisation;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

import pt.ist.dap.context.instrumentalisation.asm.InstanceAdapter;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

/**
 * Tool that instruments the compiled classes of the target application using ASM
 */
public class InstanceASMCodeInjector {

    // ************************************************************************************************************
    // Internal Variables/Constants
    // ************************************************************************************************************

    private static final byte ARGLENGTH = 7;
    private static Util aux = new Util();
    private static String targetBuildDir;
    private static String targetDir;
    private static String structDir, structFile, codeGenClassName, methValClassName;
    private static Class genClass, methValClass;
    private static CodeGenerator gen;
    private static MethodValidator methVal;

    private static int modeFlag = 2;
    private static final int STATIONARY_FLAG = 1;
    private static final int PROFILE_FLAG = 2;

    // ************************************************************************************************************
    // Main
    // ************************************************************************************************************

    public static void main(String[] args) throws Throwable {

        // Any argument count other than seven prints the usage line and exits with status 1.
        if (args.length != ARGLENGTH) {
            System.err
                    .println("Usage: java InstanceCodeInjector <targetBuildDir> <targetDir> <structDir> <structFile> <codeGenClass> <methValClass> <modeFlag>");
            System.exit(1);
            return;
        }
        // The first four arguments get a trailing slash appended, e.g. "build" becomes "build/".
        targetBuildDir = args[0] + "/";
        targetDir = args[1] + "/";
        structDir = args[2] + "/";
        structFile = args[3] + "/";
		codeGenClassName = args[4];
        methValClassName = args[5];
        // A non-numeric seventh argument makes Integer.valueOf throw NumberFormatException, which
        // propagates out of main uncaught.
        modeFlag = Integer.valueOf(args[6]);

        Log.DEBUGMODE = true;
        Log.debug("InstanceCodeInjector::entering main (targetDir=" + targetDir + ")");
        Log.debug("$JAVA_HOME = " + System.getenv().get("JAVA_HOME") + " $HOME = " + System.getenv().get("HOME"));

        ClassPool pool = ClassPool.getDefault();

        // read each class file in the target directory, except from the ones in
        // the framework's own package
        CtClass[] classesToAnalyse = getClassesToAnalyse(pool, aux.getClassesInFolder(targetBuildDir));

        Log.debug("There are " + classesToAnalyse.length + " classes to work on.");

        // get the method validation class (or the default, if an error occurs)
        try {
            // Only ClassNotFoundException selects the fallback; the finally block then
            // instantiates whichever class was chosen through its no-argument constructor.
            methValClass = Class.forName(methValClassName);
        } catch (ClassNotFoundException ex) {
            methValClass = DefaultMethodValidator.class;
            Log.debug("InstanceCodeInjector::using default method validator " + methValClass);
        } finally {
            methVal = (MethodValidator) methValClass.newInstance();
        }

        Log.debug("CodeGeneratorClass: " + genClass + "\nMethodValidatorClass: " + methValClass);

        // Each listed name is printed and has "classes." removed, e.g. "classes.app.Foo" becomes
        // "app.Foo", the form ClassReader expects.
        List<String> rawClassList = aux.getClassesInFolder(targetBuildDir);
        List<String> classList = new LinkedList<>();

        for (String s : rawClassList) {
            System.out.println("cls: " + s);
            classList.add(s.replace("classes.", ""));
        }

        try {

            for (String cls : classList) {

                // Only names containing this substring, compared in lower case, are rewritten;
                // other classes stay untouched.
                if (cls.toLowerCase().contains("tpcw")) {

                    Log.debug("Working on class " + cls);

                    // ClassReader(String) fetches the bytes through the system class loader, so
                    // the class must be on this tool's classpath.
                    ClassReader cr = new ClassReader(cls);

                    // Passing the reader lets ASM copy unchanged methods as they are;
                    // COMPUTE_FRAMES makes ASM recompute stack map frames for code the adapter
                    // alters.
                    ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);

                    ClassVisitor visitor = new InstanceAdapter(cw);

                    cr.accept(visitor, 0);
                    byte[] b = cw.toByteArray();

                    System.out.println();

                    // The output path is relative to the working directory, e.g. app.Foo goes to
                    // ./classes/app/Foo.class, replacing that file.
                    String path = "./classes/" + cls.replace(".", "/") + ".class";
                    System.out.println("path is " + path);
                    FileOutputStream fos = new FileOutputStream(path);
                    fos.write(b);
                    fos.close();
                }
            }

        } catch (Exception ex) {

            // The first exception stops the whole loop; it is printed but not rethrown, so main
            // returns normally.
            System.out.println("Exception during asm code injection: " + ex);
            ex.printStackTrace();
        }
    }

    // ************************************************************************************************************
    // Methods: Code Instrumentation
    // ************************************************************************************************************

    /**
     * Functions to get all the classes
     */
    private static CtClass[] getClassesToAnalyse(ClassPool pool, List<String> classFilesList) {

        // Names containing the framework package are dropped, and the rest lose the "classes."
        // prefix, before the pool is asked for all of them at once.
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
            // If any name is not found, the whole lookup fails and the tool exits with status 1.
            result = pool.get(classFiles);
        } catch (NotFoundException ex) {
            Log.exception(ex, "InstanceCodeInjector::getClassesToAnalyse");
            System.exit(1);
        }

        return result;
    }
}
