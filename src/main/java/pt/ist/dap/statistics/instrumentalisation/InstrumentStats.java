package pt.ist.dap.statistics.instrumentalisation;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

import pt.ist.dap.util.Log;

/*
 * Statistics through instrumentalization is implemented by adding static methods to the
 * classes in the domain model that replace the non-static member access to fields
 * (reads and writes) by a call to those methods.
 * Each generated method reports the access to SimpleContextManager before performing
 * the original read or write.
 */

public class InstrumentStats {
    /* Prepended to the field name to build the static method that substitutes any read
     * of that field.
     * For instance:
     *      Field definition - public String name;
     * Method that replaces the read - public static String staticReader_name(Object target)
     * Call to the replacing method - Student.staticReader_name(student);
     */
    private static String staticReaderPrefix = "staticReader_";
    
    /* Prepended to the field name to build the static method that substitutes any write
     * of that field.
     * For instance:
     *      Field definition - public String name;
     * Method that replaces the write - public static void staticWriter_name(Object target, String value)
     * Call to the replacing method - Student.staticWriter_name(student, value);
     */
    private static String staticWriterPrefix = "staticWriter_";
    
    /**
     * For each class, accessors are added first, then every read and write of each declared field
     * is redirected to them, then the accessors are rebuilt. The cost grows with classes × fields
     * × classes, since every field pass converts every class again.
     */
    public static void instrument(CtClass[] classes) {
        for (CtClass cls : classes) {
            System.out.println("InstrumentStats::" + cls.getName());
            // These first accessors are the targets the converters redirect to; their own bodies
            // get rewritten by the same converters, which is why they are rebuilt at the end.
            insertStaticReadMethods(cls, false);
            insertStaticWriteMethods(cls, false);
            for (CtField f : cls.getDeclaredFields()) {
                CodeConverter readCnv = new CodeConverter();
                CodeConverter writeCnv = new CodeConverter();
                readCnv.replaceFieldRead(f, cls, staticReaderPrefix + f.getName());
                writeCnv.replaceFieldWrite(f, cls, staticWriterPrefix + f.getName());
                // Every class in the array is converted, not only cls, so accesses to cls's fields
                // from other instrumented classes are also routed through cls's accessors and
                // counted.
                for (CtClass cls2 : classes) {
                    applyCodeConverters(readCnv, writeCnv, cls2);
                }
            }
            // the generated accessors were rewritten by the converters too, so they are recreated
            insertStaticReadMethods(cls, true);
            insertStaticWriteMethods(cls, true);
        }
    }
    
    /* applies reader and writer CodeConverters to the cls CtClass; the constructors
     * are removed before the conversion and added back afterwards, so they are
     * left untouched.
     */
    public static void applyCodeConverters(CodeConverter reader, CodeConverter writer, CtClass cls) {
        // With the constructors taken out during conversion, field assignments inside constructors
        // keep direct access and are not counted. If a removal fails, that constructor stays in
        // the class and is converted along with the methods.
        CtConstructor[] constructors = cls.getDeclaredConstructors();
        for (CtConstructor c : constructors) {
            try {
                cls.removeConstructor(c);
            } catch (NotFoundException ex) {
                Log.exception(ex, "InstrumentStats::applyCodeConverters");
            }
        }
        try {
            // Reads are converted before writes in one try block, so a compile failure in the read
            // pass also skips the write pass for this class.
            cls.instrument(reader);
            cls.instrument(writer);
        } catch (CannotCompileException ex) {
            Log.exception(ex, "InstrumentStats::applyCodeConverters");
        }
        // Constructors are added back even when the conversion failed, so the class never loses
        // them.
        for (CtConstructor c : constructors) {
            try {
                cls.addConstructor(c);
            } catch (CannotCompileException ex) {
                Log.exception(ex, "InstrumentStats::applyCodeConverters");
            }
        }
    }

    /* inserts a static method for read operations on each declared field
     * (removing the previous one first when restore is set)
     * TO INSERT THE FOLLOWING METHOD:
     *   public static String staticReader_fieldName(Object target) {
     *      ...updateReadStatistics(...);
     *      Student temp = (Student)target;
     *      return temp.fieldName;
     *   }  
     * WHICH REPLACES THE FOLLOWING INSTANCE READ OPERATION:
     *   String name = student.fieldName;
     *   ...
     *   String name = Student.staticReader_fieldName(student);
     */
    public static void insertStaticReadMethods(CtClass cls, boolean restore) {
        // The variables are reused across fields; methodBody is reset for each field because it is
        // built with +=.
        String methodName = "", methodBody = "", fieldName = "", fieldType = "";
        String className = cls.getName();
        for (CtField f : cls.getDeclaredFields()) {
            methodBody = "";
            try {
                fieldName = f.getName();
                fieldType = f.getType().getName();
                methodName = staticReaderPrefix + fieldName;
                if (restore) {
                    // The reader takes a single Object parameter, so it is looked up by that
                    // signature. If no reader exists yet, NotFoundException is logged and no new
                    // reader is added for this field.
                    CtClass[] args = new CtClass[]{ClassPool.getDefault().get("java.lang.Object")};
                    cls.removeMethod(cls.getDeclaredMethod(methodName, args));
                }
                // Each call counts exactly one read, with the class and field names baked in as
                // string literals. A target of another type fails the cast with ClassCastException
                // at run time.
                methodBody += "public static " + fieldType + " " + methodName + "(Object target) {" +
                        "pt.ist.dap.implementation.simple.SimpleContextManager.updateReadStatistics(\"" + className + 
                        "\",\"" + fieldName + "\",1);" +
                        className + " temp = (" + className + ")target;" +
                        "return temp." + fieldName + ";" +
                        "}";
                // A compile failure is logged and the loop goes on with the next field.
                CtMethod newMethod = CtNewMethod.make(methodBody, cls);
                cls.addMethod(newMethod);
            } catch (NotFoundException ex) {
                Log.exception(ex, "InstrumentStats::insertStaticReadMethods");
            } catch (CannotCompileException ex) {
                Log.exception(ex, "InstrumentStats::insertStaticReadMethods");
            }
        }
    }

    /* inserts a static method for write operations on each declared field
     * (removing the previous one first when restore is set)
     * TO INSERT THE FOLLOWING METHOD:
     *   public static void staticWriter_fieldName(Object target, String value) {
     *      ...updateWriteStatistics(...);
     *      Student temp = (Student)target;
     *      temp.fieldName = value;
     *   }  
     * WHICH REPLACES THE FOLLOWING INSTANCE WRITE OPERATION:
     *   student.fieldName = name;
     *   ...
     *   Student.staticWriter_fieldName(student, name);
     */
    public static void insertStaticWriteMethods(CtClass cls, boolean restore) {
        String methodName = "", methodBody = "", fieldName = "", fieldType = "";
        String className = cls.getName();
        for (CtField f : cls.getDeclaredFields()) {
            methodBody = "";
            try {
                fieldName = f.getName();
                fieldType = f.getType().getName();
                methodName = staticWriterPrefix + fieldName;
                if (restore) {
                    // The writer is looked up as (Object, fieldType), so the field type must be
                    // resolvable from the default ClassPool.
                    CtClass[] args = new CtClass[]{ClassPool.getDefault().get("java.lang.Object"),
                                                    ClassPool.getDefault().get(fieldType)};
                    cls.removeMethod(cls.getDeclaredMethod(methodName, args));
                }
                // Each call counts exactly one write before assigning; the same cast rule as the
                // reader applies to target.
                methodBody += "public static void " + methodName + "(Object target," + fieldType + " value) {" +
                        "pt.ist.dap.implementation.simple.SimpleContextManager.updateWriteStatistics(\"" + className + 
                        "\",\"" + fieldName + "\",1);" +
                        className + " temp = (" + className + ")target;" +
                        "temp." + fieldName + " = value;" +
                        "}";
                CtMethod newMethod = CtNewMethod.make(methodBody, cls);
                cls.addMethod(newMethod);
            } catch (NotFoundException ex) {
                Log.exception(ex, "InstrumentStats::insertStaticReadMethods");
            } catch (CannotCompileException ex) {
                Log.exception(ex, "InstrumentStats::insertStaticReadMethods");
            }
        }
    }
}
