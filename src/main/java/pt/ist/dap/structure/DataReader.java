/*
 * Reads a serialized ContextProvider and turns the read counts of each context into a text file
 * with one line per context, of the form "count id:frequency ...". Class names get numeric ids the
 * first time they are seen. The method also writes a readable legend and serializes the name-to-id
 * maps for contexts and classes next to the text file. loadSerializedObject does all the reading
 * and returns null when anything fails.
 */
package pt.ist.dap.structure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.implementation.simple.SimpleContext;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

/*
 * reads data from the filesystem and converts it to a LDA complient
 * data format so that it can be parsed and processed by the LDA engine
 */

public class DataReader {

    /* reads a Serializable instance from "path" and returns it,
     * or null if it could not be read. */
    public static final Object loadSerializedObject(String path) {
        Log.debug("DataReader::loadSerializedObject @ " + path);
        Object res = null;
        FileInputStream fis = null;
        ObjectInputStream in = null;
        File file = null;
        try {
            file = new File(path);
            // File.length returns 0 for a missing file, so a bad path logs size 0 before the
            // FileInputStream constructor throws.
            Log.debug("file size is " + file.length());

            fis = new FileInputStream(path);
            in = new ObjectInputStream(fis);
            // Any failure leaves res null, and that null is what the caller gets.
            res = in.readObject();
        } catch (IOException ex) {
            Log.exception(ex, "DataReader::loadSerializedObject1");
        } catch (ClassNotFoundException ex) {
            Log.exception(ex, "DataReader::loadSerializedObject2");
        } catch (Exception ex) {
            Log.exception(ex, "DataReader::loadSerializedObject3");
        } finally {
            // Closing in also closes fis. fis is closed on its own as well because in stays null
            // when the ObjectInputStream constructor fails, for example on a bad stream header.
            try {
                if (in != null) {
                    in.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Log.exception(ex, "DataReader::loadSerializedObject3");
            }
        }
        return res;
    }

    /* converts a file with the stats in the DAP format to LDA format
     * (works at the class level, so it only retrieves information
     * regarding the access to "fields" not specific "objects") */
    public static final void convertDapStatsToLDA(String fromPath, String toPath) {
        System.out.println("DataReader::contertDapStatsToLDA " + fromPath + " " + toPath);
        ContextProvider ctxProvider = (ContextProvider) loadSerializedObject(fromPath);
        AbstractMap<ContextInfo, Context> contexts = ctxProvider.getContexts();
        Set<ContextInfo> infos = contexts.keySet();
        HashMap<String, Integer> classIds = new HashMap<String, Integer>();
        HashMap<String, Integer> contextIds = new HashMap<String, Integer>();
        List<PClass> classes = null;
        List<PField> fields = null;
        // These paths are plain concatenation, so toPath needs a trailing separator: "out/" gives
        // "out/lda_tpcw.dat", while "out" gives "outlda_tpcw.dat".
        String ldaInputFileName = toPath + "lda_tpcw.dat";
        String ldaContextIdsFileName = toPath + "lda_context_ids.serialized";
        String ldaDomainDataIdsFileName = toPath + "lda_domain_data_ids.serialized";

        // idCounter and ctxId are incremented before use, so both kinds of id start at 1.
        int idCounter = 0, ctxId = 0, id = 0;
        long frequency = 0;
        SimpleContext ctx = null;
        StructureManager mng = null;
        String ldaInput = "";
        for (ContextInfo inf : infos) {
            System.out.println("context " + inf);
            ctx = (SimpleContext) contexts.get(inf);
            classes = ctx.getStructureManager().getAllPClasses();
            ctxId++;
            // The key is the context's toString text, so two ContextInfo values with the same text
            // share one entry, which keeps the later id.
            contextIds.put(inf.toString(), ctxId);
            // Each line starts with the number of classes in that context, followed by one "
            // id:frequency" pair per class. For example, two classes with ids 1 and 3 and
            // frequencies 5 and 0 give "2 1:5 3:0".
            ldaInput += classes.size() + "";
            for (PClass cls : classes) {
                fields = cls.getAllPFields();
                // A class name keeps the id it got in the first context that contained it, so the
                // same class has the same id on every line.
                if (!classIds.containsKey(cls.getClassName())) {
                    idCounter++;
                    classIds.put(cls.getClassName(), idCounter);
                }
                id = classIds.get(cls.getClassName());
                // Reset for each class. Only read counts are summed, previous plus current, over
                // all fields; writes are not counted.
                frequency = 0;
                for (PField fld : fields) {
                    frequency += fld.getPrevReadCount() + fld.getCurrentReadCount();
                }
                System.out.println("\t" + cls.getClassName() + " " + frequency);
                ldaInput += " " + id + ":" + frequency;
            }
            ldaInput += "\n";
        }
        System.out.println(ldaInput);
        String legend = "";
        legend += "\n\nLegend:\n";
        legend += "\nContextIds:\n";
        Set<String> keySet = contextIds.keySet();
        for (String k : keySet) {
            legend += k + " - " + contextIds.get(k) + "\n";
        }
        legend += "\nClassIds:\n";
        keySet = classIds.keySet();
        for (String k : keySet) {
            legend += k + " - " + classIds.get(k) + "\n";
        }
        System.out.println(legend);
        File inputFile = Util.ensureDirs(ldaInputFileName);
        File legendFile = Util.ensureDirs(toPath + "lda_tpcw_legend.dat");
        FileWriter fw1 = null, fw2 = null;
        FileOutputStream fos1 = null, fos2 = null;
        ObjectOutputStream oos1 = null, oos2 = null;

        try {
            System.out.println("target " + inputFile + "\nlegend " + legendFile);
            fw1 = new FileWriter(inputFile);
            fw2 = new FileWriter(legendFile);
            fw1.write(ldaInput);
            fw2.write(legend);

            fos1 = new FileOutputStream(ldaContextIdsFileName);
            fos2 = new FileOutputStream(ldaDomainDataIdsFileName);
            oos1 = new ObjectOutputStream(fos1);
            oos2 = new ObjectOutputStream(fos2);
            // contextIds maps context text to its id and classIds maps class name to its id. Both
            // can be read back with loadSerializedObject.
            oos1.writeObject(contextIds);
            oos1.flush();
            oos2.writeObject(classIds);
            oos2.flush();
        } catch (IOException ex) {
            Log.exception(ex, "DataReader::convertDapStatsToLDA");
            ex.printStackTrace();
        } catch (Exception ex) {
            Log.exception(ex, "DataReader::convertDapStatsToLDA");
            ex.printStackTrace();
        } finally {
            try {
                if (fw1 != null) {
                    fw1.close();
                }
                if (fw2 != null) {
                    fw2.close();
                }
                // Closing each ObjectOutputStream also closes the FileOutputStream it wraps, which
                // is why fos1 and fos2 are not closed directly.
                if (oos1 != null) {
                    oos1.close();
                }
                if (oos2 != null) {
                    oos2.close();
                }
            } catch (IOException ex) {
                System.err.println("save_lda_model::exception - " + ex);
                ex.printStackTrace();
            }
        }
    }
}
