package pt.ist.dap.implementation.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
        itemStructure(path + "/base/").store();
        SimpleContextManager.setPath(path);
        SimpleContextManager.init();
    }

    @Test
    public void readsOnTheStackGoToAMarkovContextThatIsStoredAndReloaded() throws Exception {
        assertTrue(new File(path + "/statistics/stats.data").isFile());

        SimpleContextManager.addContextInfo(new SimpleInfo("tpcw_Item", "describe"));
        SimpleContextManager.updateReadStatistics("tpcw.Item", "title", 1);
        SimpleContextManager.updateReadStatistics("tpcw.Item", "stock", 1);
        Context ctx = SimpleContextManager.getCurrentContext(1);
        SimpleContextManager.removeContextInfo();
        assertTrue(ctx instanceof MarkovContext);

        SimpleContextManager.storeStats();
        SimpleContextManager.init();
        SimpleContextManager.writeMarkovToCSV(path + "/markov.csv");
        String markov = read(path + "/markov.csv");
        assertTrue(markov.contains("Class: tpcw_Item,,Method: describe"));
        assertTrue(markov.contains("java.lang.String,title,tpcw.Item\nint,stock,tpcw.Item,1"));

        SimpleContextManager.doMarkovChain();
        SimpleContextManager.writeMarkovMatrixToCSV(path + "/matrix.csv");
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
    public void fenixReadsCountInTheNamedContextAndTheCsvHasTheGlobalHistogram() throws Exception {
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
        int start = lines.indexOf("global hist:,combined,prev,current");
        int combined = 0;
        for (String line : lines.subList(start + 1, lines.size())) {
            if (!line.isEmpty()) {
                combined += Integer.parseInt(line.split(",")[1]);
            }
        }
        // two contexts with the two fields of tpcw.Item each
        assertEquals(4, combined);
    }
}
