/*
 * Runs the main methods of the util programs and checks the files and output they produce. These
 * programs work on a fixed data folder and on relative lda folders in the working directory.
 * captureOutput replaces System.out with a buffer while a program runs and restores it even if the
 * program throws; readObject deserializes a single object from a file. The tests cover the
 * servlet-to-cluster maps, a histogram of one million samples, loading per-context counts from a
 * stats text file, and a full clustering run over statistics converted from a serialized provider.
 */
package pt.ist.dap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

import pt.ist.dap.implementation.simple.SimpleContext;
import pt.ist.dap.implementation.simple.SimpleContextManager;
import pt.ist.dap.implementation.simple.SimpleContextProvider;
import pt.ist.dap.structure.DataReader;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;

/**
 * The programs of pt.ist.dap.util that work on fixed paths under /home/git/alchemist/tpcw/newData.
 */
public class ProgramsTest {

    /**
     * The tests write under this folder, so they need write access to it.
     */
    static final String DATA = "/home/git/alchemist/tpcw/newData/";

    static String captureOutput(Runnable program) {
        // Kept so the finally block can put the real stream back.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    static Object readObject(String path) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        }
    }

    @Test
    public void test2WritesServletToClusterMaps() throws Exception {
        String dir = DATA + "clustering/results/3clusters_lard/";
        // The name map is deleted first, so the assertions read a file that Test2 has just
        // written.
        new File(dir + "servletNameToClusterId.serialized").delete();
        Test2.main(new String[0]);
        HashMap<String, Integer> names = (HashMap<String, Integer>) readObject(dir + "servletNameToClusterId.serialized");
        HashMap<Integer, Integer> hashes = (HashMap<Integer, Integer>) readObject(dir + "hashCodesToClusterIds.serialized");
        assertEquals(14, names.size());
        assertEquals(Integer.valueOf(3), names.get("/TPCW_admin_response_servlet"));
        // Keyed by String.hashCode of the servlet name rather than by the name itself.
        assertEquals(Integer.valueOf(2), hashes.get("/TPCW_home_interaction".hashCode()));
    }

    @Test
    public void testHistogramCountsEverySample() {
        String out = captureOutput(() -> TestHistogram.main(new String[0]));
        int buckets = 0;
        long total = 0;
        for (String line : out.split("\n")) {
            // Only lines of the form "number, number" are buckets. Eleven of them summing to
            // 1000000 means every sample landed in a bucket.
            if (line.matches("\\d+, \\d+")) {
                buckets++;
                total += Long.parseLong(line.split(", ")[1]);
            }
        }
        assertEquals(11, buckets);
        assertEquals(1000000, total);
    }

    @Test
    public void test3LoadsEachContextWithItsOwnCounts() throws Exception {
        // Writes struct.data under base/ in the data folder, along with a stats text file, for
        // Test3 to load.
        StructureManager mng = new StructureManager(DATA + "base/", "struct.data");
        PClass item = new PClass("tpcw.Item");
        item.addPField("title", new PField("title", "java.lang.String", "tpcw.Item", true, false, false, 1.0));
        item.addPField("stock", new PField("stock", "int", "tpcw.Item", false, false, false, 1.0));
        mng.addPClass(item);
        mng.store();
        try (FileWriter w = new FileWriter(Util.ensureDirs(DATA + "statistics/stats.data"))) {
            // Each line is "class method", then ** and the class name, then * before each field
            // and its four counts. describe lists only title.
            w.write("\ntpcw_Shop buy**tpcw.Item*title 1 2 3 4*stock 5 6 7 8\ntpcw_Item describe**tpcw.Item*title 10 20 30 40\n");
        }

        String out = captureOutput(() -> Test3.main(new String[0]));

        String buy = null, describe = null;
        for (String line : out.split("\n")) {
            // Test3 prints each context on a line starting with class_method.
            if (line.startsWith("tpcw_Shop_buy")) buy = line;
            if (line.startsWith("tpcw_Item_describe")) describe = line;
        }
        assertTrue(buy.contains("*title 1 2 3 4") && buy.contains("*stock 5 6 7 8"));
        // describe never listed stock, but it still prints stock with four zeros because every
        // field of the structure is shown.
        assertTrue(describe.contains("*title 10 20 30 40") && describe.contains("*stock 0 0 0 0"));
    }

    @Test
    public void testClustersTheContextsOfConvertedStatistics() throws Exception {
        // six servlets reading three pairs of classes, converted as DataReader does for a host's statistics
        String[] classes = {"tpcw.Item", "tpcw.Author", "tpcw.Customer", "tpcw.Order", "tpcw.Address", "tpcw.Cart"};
        StructureManager mng = new StructureManager();
        for (String name : classes) {
            PClass cls = new PClass(name);
            cls.addPField("f", new PField("f", "int", name, false, false, false, 1.0));
            mng.addPClass(cls);
        }
        SimpleContextManager.setStructureManager(mng);
        SimpleContextProvider provider = new SimpleContextProvider(SimpleContext.class);
        // The default context reads tpcw.Cart, which makes it the seventh context after the six
        // servlets.
        provider.getDefaultContext().updateReadStatistics("tpcw.Cart", "f", 5);
        for (int servlet = 0; servlet < 6; servlet++) {
            // servlet / 2 * 2 gives 0 for servlets 0 and 1, 2 for 2 and 3, and 4 for 4 and 5. So
            // servlet 3 reads tpcw.Customer 33 times and tpcw.Order 20 times, and both servlets of
            // a pair read the same two classes.
            provider.findContext("servlet" + servlet).updateReadStatistics(classes[servlet / 2 * 2], "f", 30 + servlet);
            provider.findContext("servlet" + servlet).updateReadStatistics(classes[servlet / 2 * 2 + 1], "f", 20);
        }
        File serialized = File.createTempFile("provider", ".serialized");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serialized))) {
            out.writeObject(provider);
        }
        DataReader.convertDapStatsToLDA(serialized.getPath(), DATA + "clustering/");
        Files.copy(new File(DATA + "clustering/lda_tpcw.dat").toPath(), Util.ensureDirs("lda/input/lda.dat").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File results = new File(DATA + "clustering/results");
        // Removes earlier results folders whose names start with alpha, with their files, so the
        // count below sees only this run's results. When the folder is missing, listFiles returns
        // null and the loop gets an empty array.
        for (File old : results.listFiles() == null ? new File[0] : results.listFiles()) {
            if (old.getName().startsWith("alpha")) {
                for (File f : old.listFiles()) {
                    f.delete();
                }
                old.delete();
            }
        }

        String out = captureOutput(() -> pt.ist.dap.util.Test.main(new String[0]));

        assertTrue(out.contains("Test complete!"));
        assertTrue(new File("lda/results/alph_0.46_n_5_it_29/final.beta").isFile());
        // the placements of the runs of three clusters with a clear silhouette: in most of them (EM may end in a
        // local optimum) the servlets of a pair, which read the same classes, share a cluster that not all pairs share
        int runs = 0, paired = 0;
        for (File run : results.listFiles()) {
            if (!run.getName().startsWith("alpha0.46clusters3")) {
                continue;
            }
            runs++;
            // Each run folder maps method ids to cluster ids and to names. The 7 entries are six
            // servlets plus the default context.
            HashMap<Integer, Integer> clusters = (HashMap<Integer, Integer>) readObject(run + "/methodIdToClusterId.serialized");
            HashMap<Integer, String> methods = (HashMap<Integer, String>) readObject(run + "/methodIdToMethodName.serialized");
            assertEquals(7, clusters.size());
            HashMap<String, Integer> byName = new HashMap<String, Integer>();
            for (int id : clusters.keySet()) {
                byName.put(methods.get(id), clusters.get(id));
            }
            HashSet<Integer> pairClusters = new HashSet<Integer>();
            boolean together = true;
            for (int pair = 0; pair < 6; pair += 2) {
                // Context names appear doubled with an underscore, as in servlet0_servlet0.
                together &= byName.get("servlet" + pair + "_servlet" + pair).equals(byName.get("servlet" + (pair + 1) + "_servlet" + (pair + 1)));
                pairClusters.add(byName.get("servlet" + pair + "_servlet" + pair));
            }
            // A run counts as paired when both servlets of every pair share a cluster and the
            // pairs do not all share the same one.
            paired += together && pairClusters.size() > 1 ? 1 : 0;
        }
        // Requires a strict majority: with 5 runs, at least 3 must be paired.
        assertTrue(runs > 0 && paired * 2 > runs);
    }
}
