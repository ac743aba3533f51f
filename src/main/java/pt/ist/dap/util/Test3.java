/*
 * Round-trips per-context field access statistics through a text file. A base StructureManager is
 * loaded first; the stats file is then parsed into a ContextProvider, written back out, and parsed
 * again so the result can be printed. Each line holds one context as "class method", followed by
 * "**"-separated classes, each followed by "*"-separated fields with four counters. The loader
 * resolves class names against the base structure and sets counters and managers reflectively,
 * through two helpers that read or write private fields by name.
 */
package pt.ist.dap.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.implementation.simple.SimpleContext;
import pt.ist.dap.implementation.simple.SimpleContextProvider;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;

public class Test3 {

    /**
     * These fields are joined into the fixed stats location path + statsPath + statsFileName,
     * which both the loader and the store use.
     */
    private static String path = "/home/git/alchemist/tpcw/newData";
    private static String structPath = "/base/";
    private static String statsPath = "/statistics/";
    private static String structFileName = "struct.data";
    private static String statsFileName = "stats.data";

    public static void main(String[] args)
    {
        // The base structure supplies, by name, the PClass objects that the loader fills with
        // counters.
        StructureManager sMng = new StructureManager(path + structPath, structFileName);
        sMng.load();

        String output = "";

        try
        {
            ContextProvider ctxProvider = loadStatsTextFormat(sMng);

            System.out.println("stats object loaded from persistence is " + ctxProvider);

            // Rewrites the file just read, so the second load below parses exactly what the store
            // produced.
            storeStatsTextFormat(ctxProvider);

            AbstractMap<ContextInfo, Context> parsedPayload = loadStatsTextFormat(sMng).getContexts();

            //goes through the map and prints the repective context info and data on the fields
            output = "";
            // Printing here uses ContextInfo's own string form, not the class and method pair that
            // the store writes.
            for(ContextInfo inf : parsedPayload.keySet())
            {
                output += "\n" + inf;

                SimpleContext sCtx = (SimpleContext) parsedPayload.get(inf);
                StructureManager mng = sCtx.getStructureManager();

                //get all classes in each context
                for(PClass pCls : mng.getAllPClasses())
                {
                    //get the class name
                    output += "**" + pCls.getClassName();

                    //for each PField in the PClass get the name and the statistics
                    for(PField pFld : pCls.getAllPFields())
                        output += "*" + pFld.getName() + " " +
                            pFld.getPrevReadCount() + " " +
                            pFld.getCurrentReadCount() + " " +
                            pFld.getPrevWriteCount() + " " +
                            pFld.getCurrentWriteCount() + "";

                    //end of the fields loop
                }
                //end of the pclass loop
            }
            //end of the context loop

            System.out.println("Parsed results are:\n" + output);
        }
        catch(Exception ex)
        {
            // Any failure is logged, and main still prints its completion message.
            Log.exception(ex, "test3");
        }

        System.out.println("Test complete!");
    }

    // ======================================================================= //
    // == SAVES DATA CREATED BY ALCHEMIST - TEXT FORMAT                     == //
    // ======================================================================= //
    public static final void storeStatsTextFormat(ContextProvider ctxProvider)
    {
        // Builds one line per context; for example, class A, method m and class P with field x
        // counters 1, 2, 0, 3 give "A m**P*x 1 2 0 3". Each line starts with a newline, so the
        // file begins with a blank line.
        try
        {
            String output = "";

            AbstractMap<ContextInfo, Context> payload = ctxProvider.getContexts();

            //goes through the map and prints the repective context info and data on the fields
            for(ContextInfo inf : payload.keySet())
            {
                //get the current servlet and method
                output += "\n" +
                    getFieldValue(inf, SimpleInfo.class, "className") + " " +
                    getFieldValue(inf, SimpleInfo.class, "methodName");

                // Every value must be a SimpleContext; otherwise the cast throws, the catch below
                // logs it, and no file is written.
                SimpleContext sCtx = (SimpleContext) payload.get(inf);
                StructureManager mng = sCtx.getStructureManager();

                //get all classes in each context
                for(PClass pCls : mng.getAllPClasses())
                {
                    //get the class name
                    output += "**" + pCls.getClassName();

                    //for each PField in the PClass get the name and the statistics
                    for(PField pFld : pCls.getAllPFields())
                        output += "*" + pFld.getName() + " " +
                            pFld.getPrevReadCount() + " " +
                            pFld.getCurrentReadCount() + " " +
                            pFld.getPrevWriteCount() + " " +
                            pFld.getCurrentWriteCount() + "";

                    //end of the fields loop
                }
                //end of the pclass loop
            }
            //end of the context loop

            Calendar now = Calendar.getInstance();

            // The timestamp pattern has no spaces and sorts in time order, so the archive copies
            // sort by name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

            String pathToStoreStats = path + statsPath + statsFileName;
            // The same text goes to the fixed file that the loader reads and to a timestamped
            // archive copy.
            String timeStampStats = path + statsPath + "stats" + formatter.format(now.getTime()) + ".dat";
            System.out.println("storing stats at " + pathToStoreStats);
            FileWriter f;
            FileWriter f2;
            BufferedWriter out;
            BufferedWriter out2;

            f = new FileWriter(Util.ensureDirs(pathToStoreStats));
            f2 = new FileWriter(Util.ensureDirs(timeStampStats));
            out = new BufferedWriter(f);
            out2 = new BufferedWriter(f2);

            out.write(output);
            out2.write(output);

            // Closing the BufferedWriters flushes the buffered text; the FileWriter closes
            // afterwards act on already-closed streams.
            out.close();
            out2.close();
            f.close();
            f2.close();
        }
        catch(IOException ex)
        {
            Log.exception(ex, "StoreStatsTextFormat");
        }
        catch(Exception ex)
        {
            Log.exception(ex, "StoreStatsTextFormat");
        }
    }

    // ======================================================================= //
    // == LOADS DATA CREATED BY ALCHEMIST - TEXT FORMAT                     == //
    // ======================================================================= //
    public static ContextProvider loadStatsTextFormat(StructureManager mng)
    {
        // Parses the fixed stats file into a new provider, one context per non-blank line. The
        // format is the one storeStatsTextFormat writes.
        FileReader fr = null;
        BufferedReader br = null;
        ContextProvider res = new SimpleContextProvider(null);

        try
        {
            // A missing file raises FileNotFoundException, an IOException, which is logged; the
            // empty provider is then returned.
            fr = new FileReader(path + statsPath + statsFileName);
            br = new BufferedReader(fr);

            for(String line = br.readLine(); line != null; line = br.readLine())
            {
                // Skips blank lines, including the leading one the store writes.
                if(line.length() != 0)
                {
                    //separates the context from the respect pclass
                    String[] splitLine = line.split("\\*\\*");

                    //pclass name where the context was
                    String[] ctxName = splitLine[0].split(" ");

                    // The header must be "class method" separated by a space; without a space,
                    // ctxName[1] throws, and the catch returns only the contexts parsed so far.
                    ContextInfo ctxInf = new SimpleInfo(ctxName[0], ctxName[1]);
                    Context ctx = new SimpleContext();
                    // Each context gets its own manager, which holds only the classes listed on
                    // its line.
                    StructureManager ctxStrMng = new StructureManager();

                    //for each pclass
                    for(int i = 1; i < splitLine.length; i++)
                    {
                        String pClassData = splitLine[i];
                        //separates the pclass from the respective pfields
                        String[] pClassTokens = pClassData.split("\\*");
                        // The class is fetched by name from the base manager, and the counters
                        // below are set on the returned object.
                        PClass pClass = mng.getPClassCopy(pClassTokens[0]);

                        //for each pfield
                        for(int j = 1; j < pClassTokens.length; j++)
                        {
                            //separates the pfield name from the rcount and wcount
                            String[] pFieldData = pClassTokens[j].split(" ");

                            //gets the field name and loads the statistics
                            String pFieldName = pFieldData[0];
                            // The field name is the first space-separated token of each "*"
                            // segment, so field names cannot contain spaces or "*".
                            PField pField = pClass.getPField(pFieldName);

                            // The counter order is previous read, current read, previous write,
                            // current write, matching the store. A non-numeric token throws
                            // NumberFormatException and ends the load.
                            long pRead = Long.parseLong(pFieldData[1]);
                            long cRead = Long.parseLong(pFieldData[2]);
                            long pWrite = Long.parseLong(pFieldData[3]);
                            long cWrite = Long.parseLong(pFieldData[4]);

                            // Counters are written reflectively by private field name, so a
                            // renamed field in PField only produces a logged error and leaves the
                            // value unchanged.
                            setFieldValue(pField, PField.class, "prevReadCount", pRead);
                            setFieldValue(pField, PField.class, "currentReadCount", cRead);
                            setFieldValue(pField, PField.class, "prevWriteCount", pWrite);
                            setFieldValue(pField, PField.class, "currentWriteCount", cWrite);
                        }
                        //end for each pfield

                        ctxStrMng.addPClass(pClass);
                    }
                    //end for each pclass

                    setFieldValue(ctx, SimpleContext.class, "mng", ctxStrMng);

                    res.addContext(ctxInf, ctx);
                }
            }
            br.close();
        }
        catch(IOException ex)
        {
            Log.exception(ex, "ContextManager::loadStatsTextFormat");
        }
        catch(Exception ex)
        {
            Log.exception(ex, "ContextManager::loadStatsTextFormat");
        }

        // Returns every context added before any failure.
        return res;
    }

    // ======================================================================= //
    // == READS THE DATA CREATED BY ALCHEMIST - TEXT FORMAT                 == //
    // == TURNS THE INFORMATION INTO A CONTEXT                              == //
    // ======================================================================= //
    private static ContextProvider parseTextOutput(String in, StructureManager mng)
    {
        // Applies the same line format as loadStatsTextFormat, but to an in-memory string split on
        // "\n" instead of a file.
        ContextProvider res = new SimpleContextProvider(null);

        try
        {
            for(String line : in.split("\n"))
            {
                if(line.length() != 0)
                {
                    //separates the context from the respect pclass
                    String[] splitLine = line.split("\\*\\*");

                    //pclass name where the context was
                    String[] ctxName = splitLine[0].split(" ");

                    ContextInfo ctxInf = new SimpleInfo(ctxName[0], ctxName[1]);
                    Context ctx = new SimpleContext();
                    StructureManager ctxStrMng = new StructureManager();

                    //for each pclass
                    for(int i = 1; i < splitLine.length; i++)
                    {
                        String pClassData = splitLine[i];
                        //separates the pclass from the respective pfields
                        String[] pClassTokens = pClassData.split("\\*");
                        PClass pClass = mng.getPClassCopy(pClassTokens[0]);

                        //for each pfield
                        for(int j = 1; j < pClassTokens.length; j++)
                        {
                            //separates the pfield name from the rcount and wcount
                            String[] pFieldData = pClassTokens[j].split(" ");

                            //gets the field name and loads the statistics
                            String pFieldName = pFieldData[0];
                            PField pField = pClass.getPField(pFieldName);

                            long pRead = Long.parseLong(pFieldData[1]);
                            long cRead = Long.parseLong(pFieldData[2]);
                            long pWrite = Long.parseLong(pFieldData[3]);
                            long cWrite = Long.parseLong(pFieldData[4]);

                            setFieldValue(pField, PField.class, "prevReadCount", pRead);
                            setFieldValue(pField, PField.class, "currentReadCount", cRead);
                            setFieldValue(pField, PField.class, "prevWriteCount", pWrite);
                            setFieldValue(pField, PField.class, "currentWriteCount", cWrite);
                        }
                        //end for each pfield

                        ctxStrMng.addPClass(pClass);
                    }
                    //end for each pclass

                    setFieldValue(ctx, SimpleContext.class, "mng", ctxStrMng);

                    res.addContext(ctxInf, ctx);
                }
            }
        }
        catch(Exception ex)
        {
            Log.exception(ex, "parseTextIntoContextProvider");
        }

        return res;
    }

    /**
     * Sets a field declared directly on instanceType; getDeclaredField does not see inherited
     * fields. Any failure is logged and swallowed, leaving the field unchanged.
     */
    private static void setFieldValue(Object instance, Class instanceType, String fieldName, Object value)
    {
        try
        {
            Field f = instanceType.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(instance, value);
        }
        catch(NoSuchFieldException ex)
        {
            Log.exception(ex, "setFieldValue");
        }
        catch(IllegalAccessException ex)
        {
            Log.exception(ex, "setFieldValue");
        }
        catch(Exception ex)
        {
            Log.exception(ex, "setFieldValue");
        }
    }

    /**
     * Reads a field declared directly on instanceType, or returns null on any failure, so callers
     * that concatenate the result show "null".
     */
    public static Object getFieldValue(Object instance, Class instanceType, String fieldName)
    {
        Object res = null;

        try
        {
            Field f = instanceType.getDeclaredField(fieldName);
            f.setAccessible(true);
            res =  f.get(instance);
        }
        catch(NoSuchFieldException ex)
        {
            Log.exception(ex, "setFieldValue");
        }
        catch(IllegalAccessException ex)
        {
            Log.exception(ex, "setFieldValue");
        }
        catch(Exception ex)
        {
            Log.exception(ex, "setFieldValue");
        }

        return res;
    }
}
