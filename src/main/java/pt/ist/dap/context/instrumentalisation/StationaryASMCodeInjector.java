/*
 * Rewrites compiled classes with ASM, driven by seven command-line arguments that are stored in
 * static fields. It loads the classes of the build folder through Javassist's default pool, but
 * uses them only to log their count, then instantiates a method validator by name, falling back to
 * DefaultMethodValidator. For each class whose name contains "tpcw", it reads the bytes, passes
 * them through the StationaryAdapter or ProfileAdapter chosen by the mode flag, and writes the
 * result back under ./classes.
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

import pt.ist.dap.context.instrumentalisation.asm.ProfileAdapter;
import pt.ist.dap.context.instrumentalisation.asm.StationaryAdapter;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

public class StationaryASMCodeInjector {

    /**
     * Exact number of arguments main accepts; any other count prints the usage line and exits with
     * status 1.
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

    /**
     * Set from the seventh argument: 1 selects StationaryAdapter and 2 selects ProfileAdapter.
     */
    private static int modeFlag = 0;

    private static final int STATIONARY_FLAG = 1;
    private static final int PROFILE_FLAG = 2;

    public static void main(String[] args) throws Throwable {

        // Checking arguments
        if (args.length != ARGLENGTH) {
            System.err.println("Usage: java StationaryCodeInjector <targetBuildDir> <targetDir> "
                    + "<structDir> <structFile> <codeGenClass> <methValClass> <modeFlag>");
            System.exit(1);

            return;
        }

        // The directory arguments get a trailing slash so that file names can be appended to them
        // directly.
        targetBuildDir = args[0] + "/";
        targetDir = args[1] + "/";
        structDir = args[2] + "/";
        structFile = args[3] + "/";
        codeGenClassName = args[4];
        methValClassName = args[5];
        // Text that is not a number makes Integer.valueOf throw a NumberFormatException, which is
        // not caught here.
        modeFlag = Integer.valueOf(args[6]);

        Log.DEBUGMODE = true;
        Log.debug("StationaryCodeInjector::entering main (targetDir=" + targetDir + ")");
        Log.debug("$JAVA_HOME = " + System.getenv().get("JAVA_HOME") + " $HOME = " + System.getenv().get("HOME"));

        // Creating a pool for the classes to be analyzed with Javassist.
        ClassPool pool = ClassPool.getDefault();

        // Obtaining the classes to analyze
        CtClass[] classesToAnalyse = getClassesToAnalyse(pool, aux.getClassesInFolder(targetBuildDir));

        // Feedback
        Log.debug("There are " + classesToAnalyse.length + " classes to work on.");

        // Method validator, falling back to the default one.
        try {
            methValClass = Class.forName(methValClassName);
        } catch (ClassNotFoundException ex) {
            methValClass = DefaultMethodValidator.class;
            Log.debug("StationaryCodeInjector::using default method validator " + methValClass);
        } finally {
            // The finally block instantiates whichever class was chosen above, so the class needs
            // a public no-argument constructor and must implement MethodValidator, or the
            // exception leaves main.
            methVal = (MethodValidator) methValClass.newInstance();
        }

        // Feedback
        Log.debug("CodeGeneratorClass: " + genClass + "\n" + "MethodValidatorClass: " + methValClass);


        List<String> rawClassList = aux.getClassesInFolder(targetBuildDir);
        List<String> classList = new LinkedList<String>();

        for (String s : rawClassList) {
            System.out.println("cls: " + s);
            // Removes every occurrence of "classes." so that the name can be resolved on the
            // classpath, e.g. "classes.tpcw.Home" becomes "tpcw.Home".
            classList.add(s.replace("classes.", ""));
        }

        // testing asm
        try {

            for (String cls : classList) {
                // The match ignores case, so "TPCW_home" and "tpcw.Home" both pass; all other
                // classes are left untouched.
                if (cls.toLowerCase().contains("tpcw")) {
                    Log.debug("Working on class " + cls);
                    // The String constructor locates the class file by name through the system
                    // class loader, so the class must be on the classpath.
                    ClassReader cr = new ClassReader(cls);
                    // Passing the reader lets unchanged methods be copied as they are, and
                    // COMPUTE_FRAMES recomputes stack map frames and maximum sizes for the code
                    // that the adapters insert.
                    ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_FRAMES);

                    ClassVisitor visitor = null;
                    // the visitor chosen by the mode flag injects the code
                    if (modeFlag == STATIONARY_FLAG) {
                        visitor = new StationaryAdapter(cw);
                    } else if (modeFlag == PROFILE_FLAG) {
                        visitor = new ProfileAdapter(cw);
                    }

                    cr.accept(visitor, 0);

                    byte[] bytes = cw.toByteArray();
                    System.out.println();

                    // Package dots become directories relative to the working directory, e.g.
                    // "tpcw.Home" gives "./classes/tpcw/Home.class"; the directory must already
                    // exist.
                    String path = "./classes/" + cls.replace(".", "/") + ".class";
                    System.out.println("path is " + path);


                    FileOutputStream fos = new FileOutputStream(path);
                    fos.write(bytes);
                    fos.close();
                }
            }

        } catch (Exception ex) {
            System.out.println("Exception during asm test: " + ex);
            ex.printStackTrace();
        }

    }

    /**
     * Loads the given classes, leaving out the framework's own, from the pool; exits if one is not found.
     */
    private static CtClass[] getClassesToAnalyse(ClassPool pool, List<String> classFilesList) {

        List<String> correctList = new LinkedList<String>();
        String[] classFiles = new String[0];
        CtClass[] result = null;

        for (String s : classFilesList) {
            // Classes of the framework's own package are excluded by a plain substring match on
            // the name.
            if (!s.contains("pt.ist.dap")) {
                // replaceFirst takes a regular expression, so the dot in "classes." matches any
                // character.
                correctList.add(s.replaceFirst("classes.", ""));
            }
        }

        classFiles = correctList.toArray(classFiles);

        try {
            // Fetches every name at once; if any one of them is missing, NotFoundException is
            // thrown for the whole batch.
            result = pool.get(classFiles);
        } catch (NotFoundException ex) {
            Log.exception(ex, "StationaryCodeInjector::getClassesToAnalyse");
            System.exit(1);
        }

        return result;
    }
}
