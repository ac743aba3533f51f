/*
 * Compiles the example shop into a temporary folder, runs each instrumentation program in a
 * separate JVM on the test classpath, and then runs the instrumented shop to check its output and
 * files. An ASM reader lists the calls and returns of a method in order, so the bytecode each
 * injector writes can be compared. Further tests check that a method whose context was left by a
 * throw is popped, that the javassist injectors stop when a generated body does not compile, and
 * which methods each validator accepts.
 */
package pt.ist.dap.context.instrumentalisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The instrumentation programs, run as the README says on the example application in examples/.
 */
public class InstrumentationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles the example application into dir/classes. */
    private File compileExample(File dir) {
        File classes = new File(dir, "classes");
        classes.mkdirs();
        // The test classpath is passed so the example's references to SimpleContextManager
        // resolve; paths are relative to the directory the tests run from.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.getPath(), "examples/tpcw/Item.java", "examples/tpcw/Shop.java");
        assertEquals(0, rc);
        return classes;
    }

    /** Runs a java program on the test classpath and the given folder, from dir, and returns what it printed. */
    private String java(File dir, File classes, String... args) throws Exception {
        return java(0, dir, classes, args);
    }

    /** The same, for a program that must end with the given exit code. */
    private String java(int exitCode, File dir, File classes, String... args) throws Exception {
        // The same JVM as the tests is used, with the given classes folder appended to the
        // classpath; args are the main class and its arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + classes.getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into the output so exception names can be asserted, and all output is
        // read before waitFor so a full pipe cannot block the child.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The output is the message, so a failure shows what the program printed.
        assertEquals(output, exitCode, process.waitFor());
        return output;
    }

    /** The calls, and the returns, of a method of a class file, in order. */
    private static List<String> calls(File classFile, final String method) throws Exception {
        final List<String> calls = new ArrayList<String>();
        new ClassReader(Files.readAllBytes(classFile.toPath())).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Returning null skips every other method; only calls and the return opcodes
                // IRETURN to RETURN are recorded.
                return !name.equals(method) ? null : new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        // Only the owner's simple name is kept, e.g.
                        // SimpleContextManager.addContextInfo.
                        calls.add(owner.substring(owner.lastIndexOf('/') + 1) + "." + name);
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                            calls.add("return");
                        }
                    }
                };
            }
        }, 0);
        return calls;
    }

    @Test
    public void pseudoStackContextMode2RecordsTheReadsOfEachContext() throws Exception {
        File dir = tmp.getRoot();
        File classes = compileExample(dir);
        java(dir, classes, "pt.ist.dap.context.instrumentalisation.PseudoStackContext", classes.getAbsolutePath(), "out",
                dir + "/dap/base", "struct.data", "pt.ist.dap.implementation.simple.SimpleCodeGenerator",
                "pt.ist.dap.context.instrumentalisation.DefaultMethodValidator", "2");
        // The structure file is written under dap/base.
        assertTrue(new File(dir, "dap/base/struct.data").isFile());

        // The instrumented classes in out are run with dap as Shop's folder; selling 3 of 10
        // copies leaves 7.
        String output = java(dir, new File(dir, "out"), "tpcw.Shop", dir + "/dap");
        assertTrue(output.contains("Data Access Patterns (7 left)"));
        String markov = new String(Files.readAllBytes(new File(dir, "dap/markov.csv").toPath()));
        assertTrue(markov.contains("Class: tpcw_Item,,Method: describe\n\n____"
                + "_____________________________\njava.lang.String,title,tpcw.Item\nint,stock,tpcw.Item,1"));
    }

    @Test
    public void stationaryCodeInjectorAnnouncesEachMethod() throws Exception {
        File dir = tmp.getRoot();
        File classes = compileExample(dir);
        java(dir, classes, "pt.ist.dap.context.instrumentalisation.StationaryCodeInjector", classes.getAbsolutePath(), "out",
                dir + "/dap/base", "struct.data", "pt.ist.dap.implementation.stationary.StationaryCodeGenerator",
                "pt.ist.dap.context.instrumentalisation.DefaultMethodValidator", "1");

        String output = java(dir, new File(dir, "out"), "tpcw.Shop", dir + "/dap");
        // buy announces itself before it calls sell and then describe, so the three lines come in
        // that order before the result.
        assertTrue(output.contains("beep! tpcw_Shop.buy\nbeep! tpcw_Item.sell\nbeep! tpcw_Item.describe\n"
                + "Data Access Patterns (7 left)"));
    }

    @Test
    public void asmInjectorsCallAtEntryAndBeforeEachReturn() throws Exception {
        // Each row gives the injector, its mode and the expected calls of Item.sell; in mode 2 the
        // last removeContextInfo comes after the return, in the exception handler placed at the
        // end of the method.
        String[][] runs = {
            {"StationaryASMCodeInjector", "1", "[StationaryContextManager.updateContextStatistics, return]"},
            {"StationaryASMCodeInjector", "2", "[SimpleInfo.<init>, SimpleContextManager.addContextInfo, "
                    + "SimpleContextManager.removeContextInfo, return, SimpleContextManager.removeContextInfo]"},
            {"InstanceASMCodeInjector", "2", "[InstanceContextManager.addContextInfo, InstanceContextManager.removeContextInfo, return, "
                    + "InstanceContextManager.removeContextInfo]"}};
        for (String[] run : runs) {
            // A new folder per run, so no injector sees classes another one has already rewritten.
            File dir = tmp.newFolder();
            File classes = compileExample(dir);
            java(dir, classes, "pt.ist.dap.context.instrumentalisation." + run[0], classes.getAbsolutePath(),
                    "out", "struct", "struct.data", "-", "-", run[1]);

            // The classes folder itself is read, since the expected calls are checked there.
            assertEquals(run[2], calls(new File(classes, "tpcw/Item.class"), "sell").toString());
            // Constructors are left untouched.
            assertEquals("[Object.<init>, return]", calls(new File(classes, "tpcw/Item.class"), "<init>").toString());
            assertTrue(java(dir, classes, "tpcw.Shop", dir + "/dap").contains("Data Access Patterns (7 left)"));
        }
    }

    @Test
    public void asmMode2LeavesTheContextOfAMethodThatThrows() throws Exception {
        File dir = tmp.getRoot();
        File source = new File(dir, "tpcw/Refund.java");
        source.getParentFile().mkdirs();
        // refund always throws, and it is called three times; if its context were not popped on
        // the throw, 4 contexts would remain instead of 1. Log.debug prints only while DEBUGMODE
        // is true.
        Files.write(source.toPath(), ("package tpcw;\n"
                + "public class Refund {\n"
                + "    public static void main(String[] args) {\n"
                + "        pt.ist.dap.implementation.simple.SimpleContextManager.setPath(args[0]);\n"
                + "        pt.ist.dap.implementation.simple.SimpleContextManager.init();\n"
                + "        for (int i = 0; i < 3; i++) {\n"
                + "            try { new Refund().refund(); } catch (IllegalStateException ex) { }\n"
                + "        }\n"
                + "        pt.ist.dap.util.Log.DEBUGMODE = true;\n"
                + "        pt.ist.dap.implementation.simple.SimpleContextManager.printContextInfo();\n"
                + "    }\n"
                + "    public int refund() { throw new IllegalStateException(\"already refunded\"); }\n"
                + "}\n").getBytes());
        File classes = new File(dir, "classes");
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.getPath(), source.getPath()));
        java(dir, classes, "pt.ist.dap.context.instrumentalisation.StationaryASMCodeInjector", classes.getAbsolutePath(),
                "out", "struct", "struct.data", "-", "-", "2");

        // only main's context is left once the three calls have thrown
        assertTrue(java(dir, classes, "tpcw.Refund", dir + "/dap").contains("there are currently 1 contextInfo's"));
    }

    /** A code generator with a typo: the bodies it gives do not compile. */
    public static class TypoCodeGenerator implements CodeGenerator {
        /**
         * retrun does not compile, so every body this generator gives fails.
         */
        public String getReturnVoidBody(String methodName, String baseClassName) {
            return "{ retrun; }";
        }

        public String getReturnNonVoidBody(String methodName, String baseClassName, String returnType) {
            return "{ retrun null; }";
        }
    }

    @Test
    public void javassistInjectorsStopWhenAGeneratedBodyDoesNotCompile() throws Exception {
        for (String injector : new String[] {"StationaryCodeInjector", "PseudoStackContext"}) {
            File dir = tmp.newFolder();
            File classes = compileExample(dir);
            // getName gives the nested class's binary name, which the child JVM can load; the
            // injector must end with exit code 1.
            String output = java(1, dir, classes, "pt.ist.dap.context.instrumentalisation." + injector, classes.getAbsolutePath(),
                    "out", dir + "/dap/base", "struct.data", TypoCodeGenerator.class.getName(),
                    "pt.ist.dap.context.instrumentalisation.DefaultMethodValidator", "1");
            assertTrue(output.contains("CannotCompileException"));
            // No instrumented class is written once a body fails to compile.
            assertTrue(!new File(dir, "out/tpcw/Item.class").exists());
        }
    }

    @Test
    public void methodValidatorsChooseTheMethodsTheyDescribe() throws Exception {
        // An in-memory class with eight empty public void methods for the validators to judge.
        CtClass cls = new ClassPool(true).makeClass("tpcw.Servlet");
        String[] names = {"getTitle", "setTitle", "doGet", "doGetAll", "queryBooks", "traversal", "traversalA", "run"};
        for (String name : names) {
            cls.addMethod(CtNewMethod.make("public void " + name + "() {}", cls));
        }
        MethodValidator[] validators = {new DefaultMethodValidator(), new ServletMethodValidator(), new TPCWMethodValidator(),
            new OO7MethodValidator(), new StationaryMethodValidator()};
        // The expected names are in TreeSet order, so the result does not depend on the order of
        // getDeclaredMethods.
        String[] chosen = {"[doGet, doGetAll, queryBooks, run, traversal, traversalA]", "[doGet, doGetAll]",
            "[doGet, doGetAll, traversalA]", "[queryBooks, traversalA]", "[doGet, queryBooks]"};
        for (int v = 0; v < validators.length; v++) {
            Set<String> valid = new TreeSet<String>();
            for (CtMethod method : cls.getDeclaredMethods()) {
                if (validators[v].isValid(cls, method)) {
                    valid.add(method.getName());
                }
            }
            assertEquals(chosen[v], valid.toString());
        }
    }
}
