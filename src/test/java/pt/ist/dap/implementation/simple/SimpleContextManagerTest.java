/*
 * Drives the static SimpleContextManager over a structure with one class, tpcw.Item, which has a
 * composite title field and a primitive stock field. The @Before method stores this structure in a
 * temporary folder before calling init. The tests cover several cases: reads made inside a pushed
 * context end up in a Markov context that survives a store and re-init, with a column-stochastic
 * matrix; each thread has its own context stack; contexts whose names hash alike stay separate; an
 * unreadable statistics file starts the counts afresh; and reads counted by context name feed a
 * global histogram in the CSV.
 */
package pt.ist.dap.implementation.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.ist.dap.context.Context;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;

public class SimpleContextManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;

    /**
     * Builds a structure that stores to struct.data in dir. title gets true as its fourth argument
     * and stock false, which StructureTest shows makes title composite and stock primitive.
     */
    static StructureManager itemStructure(String dir) {
        StructureManager mng = new StructureManager(dir, "struct.data");
        PClass item = new PClass("tpcw.Item");
        item.addPField("title", new PField("title", "java.lang.String", "tpcw.Item", true, false, false, 1.0));
        item.addPField("stock", new PField("stock", "int", "tpcw.Item", false, false, false, 1.0));
        mng.addPClass(item);
        return mng;
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    @Before
    public void init() {
        path = tmp.getRoot().getPath();
        // Stores the structure under base/ in the temporary folder before the manager is pointed
        // at that folder and initialised.
        itemStructure(path + "/base/").store();
        SimpleContextManager.setPath(path);
        SimpleContextManager.init();
    }

    @Test
    public void readsOnTheStackGoToAMarkovContextThatIsStoredAndReloaded() throws Exception {
        // init has created the statistics file, because none existed.
        assertTrue(new File(path + "/statistics/stats.data").isFile());

        SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "describe"));
        // Reads title and then stock. The 1 after the stock row in the Markov CSV below comes from
        // this order.
        SimpleContextManager.updateReadStatistics("tpcw.Item", "title", 1);
        SimpleContextManager.updateReadStatistics("tpcw.Item", "stock", 1);
        // Fetched before removeContextInfo, while describe is still on top of this thread's stack.
        Context ctx = SimpleContextManager.getCurrentContext(1);
        SimpleContextManager.removeContextInfo();
        assertTrue(ctx instanceof MarkovContext);

        SimpleContextManager.storeStats();
        // The re-init loads what storeStats wrote, so the CSV shows counts that survived the round
        // trip.
        SimpleContextManager.init();
        SimpleContextManager.writeMarkovToCSV(path + "/markov.csv");
        String markov = read(path + "/markov.csv");
        assertTrue(markov.contains("Class: tpcw_Item,,Method: describe"));
        assertTrue(markov.contains("java.lang.String,title,tpcw.Item\nint,stock,tpcw.Item,1"));

        SimpleContextManager.doMarkovChain();
        SimpleContextManager.writeMarkovMatrixToCSV(path + "/matrix.csv");
        // Row 0 is the header, and rows 2 and 3 hold the 2x2 matrix, one row per field. Each
        // column summed over those rows must give 1.
        String[] rows = read(path + "/matrix.csv").split("\n");
        assertEquals("Markov Matrix File", rows[0]);
        // the transition matrix stays column stochastic
        for (int column = 0; column < 2; column++) {
            double sum = 0;
            for (int row = 2; row < 4; row++) {
                sum += Double.parseDouble(rows[row].split(",")[column]);
            }
            assertEquals(1.0, sum, 1e-9);
        }
    }

    @Test
    public void eachThreadReadsIntoTheContextOnTopOfItsOwnStack() throws Exception {
        // entered opens once the seller has pushed sell. otherEntered opens once this thread has
        // pushed describe, so the seller reads only while both stacks have different tops.
        final CountDownLatch entered = new CountDownLatch(1), otherEntered = new CountDownLatch(1);
        Thread seller = new Thread(() -> {
            SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "sell"));
            entered.countDown();
            try {
                otherEntered.await();
            } catch (InterruptedException ex) {
                return;
            }
            SimpleContextManager.updateReadStatistics("tpcw.Item", "stock", 1);
            SimpleContextManager.updateReadStatistics("tpcw.Item", "title", 1);
            SimpleContextManager.removeContextInfo();
        });
        seller.start();
        entered.await();
        // this thread enters a context of its own while the seller is inside sell
        SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "describe"));
        otherEntered.countDown();
        seller.join();
        // This thread makes no reads, so describe gets no counts from it.
        SimpleContextManager.getCurrentContext(1);
        SimpleContextManager.removeContextInfo();

        SimpleContextManager.writeMarkovToCSV(path + "/markov.csv");
        // The seller read stock and then title, so here the 1 sits on the title row under sell.
        // This shows both reads went to the seller's own context.
        assertTrue(read(path + "/markov.csv").contains("Class: tpcw_Item,,Method: sell\n\n_________________________________\n"
                + "int,stock,tpcw.Item\njava.lang.String,title,tpcw.Item,1"));
    }

    @Test
    public void contextsWhoseNamesHashAlikeStayApart() throws Exception {
        // "Aa" and "BB" have the same hash code
        SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "Aa"));
        Context aa = SimpleContextManager.getCurrentContext(1);
        SimpleContextManager.removeContextInfo();
        SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "BB"));
        Context bb = SimpleContextManager.getCurrentContext(1);
        SimpleContextManager.removeContextInfo();
        assertTrue(aa != bb);
        // compareTo(null) returns -1 rather than throwing.
        assertEquals(-1, new SimpleInfo("tpcw_Item", "Aa").compareTo(null));
    }

    /**
     * Its name is patched inside the serialized bytes below so that the stream refers to a class
     * that cannot be found.
     */
    static class Discontinued implements Serializable {
    }

    @Test
    public void statisticsOfAClassNoLongerThereStartAnew() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            HashMap<String, Object> stored = new HashMap<String, Object>();
            stored.put("old", new Discontinued());
            out.writeObject(stored);
        }
        // the same stream, naming a class that is not on the classpath
        String stream = new String(bytes.toByteArray(), "ISO-8859-1").replace("$Discontinued", "$Discontinuer");
        Files.write(new File(path + "/statistics/stats.data").toPath(), stream.getBytes("ISO-8859-1"));

        // Three reads are counted before init and three after. The result is title=3, not 6, so
        // the earlier count is dropped along with the unreadable file.
        SimpleContextManager.updateReadStatisticsFenix("tpcw.Item", "title", 3, "buy");
        SimpleContextManager.init();
        // as for a missing file, the counts start from nothing
        SimpleContextManager.updateReadStatisticsFenix("tpcw.Item", "title", 3, "buy");
        assertTrue(SimpleContextManager.findContext("buy").getReadFrequenciesInfo().contains("tpcw.Item.title=3;"));
    }

    @Test
    public void fenixReadsCountInTheNamedContextAndTheCsvHasTheGlobalHistogram() throws Exception {
        // Counts are made by context name with no pushed context. Each named context lists every
        // field of tpcw.Item, with 0 for fields it never read.
        SimpleContextManager.updateReadStatisticsFenix("tpcw.Item", "title", 3, "buy");
        SimpleContextManager.updateReadStatisticsFenix("tpcw.Item", "stock", 5, "search");

        String buy = SimpleContextManager.findContext("buy").getReadFrequenciesInfo();
        String search = SimpleContextManager.findContext("search").getReadFrequenciesInfo();
        assertTrue(buy.contains("tpcw.Item.title=3;") && buy.contains("tpcw.Item.stock=0;"));
        assertTrue(search.contains("tpcw.Item.title=0;") && search.contains("tpcw.Item.stock=5;"));

        SimpleContextManager.writeStatisticsToCSV(path + "/csv/stats.csv");
        String csv = read(path + "/csv/stats.csv");
        assertTrue(csv.contains("Class: buy,,Method: buy"));
        List<String> lines = java.util.Arrays.asList(csv.split("\n"));
        // Sums the combined column of every non-empty row after the histogram header.
        int start = lines.indexOf("global hist:,combined,prev,current");
        int combined = 0;
        for (String line : lines.subList(start + 1, lines.size())) {
            if (!line.isEmpty()) {
                combined += Integer.parseInt(line.split(",")[1]);
            }
        }
        // two contexts with the two fields of tpcw.Item each
        assertEquals(4, combined);

        // a bare file name is written in the working folder
        try {
            // A bare name ends up in the working folder. The finally removes the file even when
            // the assertion fails.
            SimpleContextManager.writeStatisticsToCSV("dap-stats.csv");
            assertTrue(new File("dap-stats.csv").isFile());
        } finally {
            new File("dap-stats.csv").delete();
        }
    }
}
