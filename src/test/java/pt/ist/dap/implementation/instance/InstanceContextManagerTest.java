/*
 * Exercises the static InstanceContextManager against a small domain model in which shop.Book and
 * shop.Author extend shop.Entity. Book has a title slot and an author role, and Entity has a
 * created slot. Before each test, init points the statistics at a temporary folder with a one-hour
 * writer interval. The tests then check three things: the class structure built from the model, a
 * restart with persistent data that starts the writer thread and produces a CSV report, and
 * per-object read and write counts that are stored, loaded and written as CSV. The manager is
 * static, so settings carry from one test to the next; the persistent test therefore re-inits with
 * a long interval before it ends.
 */
package pt.ist.dap.implementation.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.ist.dap.implementation.DAPConfig;
import pt.ist.dap.structure.PClass;
import pt.ist.fenixframework.dml.DomainClass;
import pt.ist.fenixframework.dml.DomainModel;
import pt.ist.fenixframework.dml.Role;
import pt.ist.fenixframework.dml.Slot;
import pt.ist.fenixframework.dml.ValueType;

public class InstanceContextManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DAPConfig config;

    @Before
    public void init() {
        // Entity is only added as a superclass, never to the model itself, yet its created slot
        // must still appear in Book and Author.
        DomainClass entity = new DomainClass("shop.Entity", null);
        entity.addSlot(new Slot("created", new ValueType("long")));
        DomainClass author = new DomainClass("shop.Author", entity);
        DomainClass book = new DomainClass("shop.Book", entity);
        book.addSlot(new Slot("title", new ValueType("java.lang.String")));
        book.addRoleSlot(new Role("author", author));
        DomainModel model = new DomainModel();
        model.addClass(book);
        model.addClass(author);

        config = new DAPConfig();
        config.path = tmp.getRoot().getPath();
        config.DAP_ENABLED = true;
        // With a one-hour interval, the writer thread produces no report while a test runs.
        config.sleepIntervalInSecs = 3600;
        InstanceContextManager.init(config, model);
    }

    @Test
    public void initBuildsTheStructureFromTheModelAndTakesTheConfig() throws Exception {
        PClass book = InstanceContextManager.getPClassCopy("shop.Book");
        // Three fields: title, author and the inherited created. Author only inherits created,
        // which is why the count checked below is 1.
        assertEquals(3, book.getAllPFields().size());
        assertEquals("java.lang.String", book.getPrimitivePField("title").getClassName());
        assertEquals("shop.Author", book.getCompositePField("author").getClassName());
        assertEquals("long", book.getPField("created").getClassName());
        assertEquals(1, InstanceContextManager.getPClassCopy("shop.Author").getAllPFields().size());
        assertEquals(config.path, InstanceContextManager.getPath());
        assertTrue(InstanceContextManager.getDapStatus());
        assertEquals(3600, InstanceContextManager.getDapThreadSleepInterval());
    }

    @Test
    public void persistentDataStartsOneWriterAndCreatesTheMissingStatistics() throws Exception {
        // A fresh folder, so the stats file checked below can only have come from this init.
        config.path = tmp.newFolder("persistent").getPath();
        config.DAP_PERSISTENT_DATA = true;
        config.sleepIntervalInSecs = 1;
        InstanceContextManager.init(config, new DomainModel());

        // init creates the statistics file when it is missing.
        assertTrue(new File(config.path + "/statistics/stats.data").isFile());
        int writers = 0;
        // Counts DapThread instances across the whole JVM. Exactly one may be alive, even though
        // init has already run in earlier tests.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            writers += thread instanceof InstanceContextManager.DapThread ? 1 : 0;
        }
        assertEquals(1, writers);

        // the first report comes after the configured second, not after the minute the class starts with
        File[] reports = {};
        // Polls every 100 ms, for about five seconds at most, for a file ending in .raw_data.csv.
        for (int i = 0; i < 50 && reports.length == 0; i++) {
            Thread.sleep(100);
            reports = new File(config.path).listFiles((dir, name) -> name.endsWith(".raw_data.csv"));
        }
        assertTrue(reports.length > 0);
        // back to a long interval, so that no later report moves another test's counts
        config.sleepIntervalInSecs = 3600;
        InstanceContextManager.init(config, new DomainModel());
    }

    @Test
    public void perObjectCountsAreStoredLoadedAndWrittenAsCsv() throws Exception {
        // Inside the shop_Shop buy context, the object with the long 7 is read twice and written
        // once on title, and the object with 8 is read once.
        InstanceContextManager.addContextInfo("shop_Shop", "buy");
        InstanceContextManager.updateReadStatistics("shop.Book", "title", 2, 7L);
        InstanceContextManager.updateWriteStatistics("shop.Book", "title", 1, 7L);
        InstanceContextManager.updateReadStatistics("shop.Book", "title", 1, 8L);
        InstanceContextManager.removeContextInfo();

        InstanceContextManager.storeStats();
        String stats = new String(Files.readAllBytes(new File(config.path + "/statistics/stats.data").toPath()));
        // In the stored format, a context line is followed by *** and the class name, then **
        // before each object's long value and * before each field with its four counts.
        assertTrue(stats.contains("\nshop_Shop buy***shop.Book**"));
        // For 7 the counts read 0 2 0 1, and for 8 they read 0 1 0 0. So the second number carries
        // the reads and the fourth the writes of this period.
        assertTrue(stats.contains("**7*") && stats.contains("*title 0 2 0 1"));
        assertTrue(stats.contains("**8*") && stats.contains("*title 0 1 0 0"));

        // loaded back, the counts of the last period become the previous ones
        InstanceContextManager.loadStats();
        File csvDir = tmp.newFolder("csv");
        // The argument is used as a folder prefix, hence the trailing separator. Exactly one
        // report must appear inside csvDir.
        InstanceContextManager.writeRawDataToCSV(csvDir + "/");
        File[] csv = csvDir.listFiles();
        assertEquals(1, csv.length);
        assertTrue(csv[0].getName().endsWith(".raw_data.csv"));
        String raw = new String(Files.readAllBytes(csv[0].toPath()));
        assertTrue(raw.contains("Class: shop_Shop,,Method: buy"));
        // Each CSV block starts with the long value and class, followed by rows of type, field and
        // the four counts separated by commas.
        assertTrue(raw.contains("\n7 shop.Book\n") && raw.contains("java.lang.String,title,,0,2,0,1,"));
        assertTrue(raw.contains("\n8 shop.Book\n") && raw.contains("java.lang.String,title,,0,1,0,0,"));
    }
}
