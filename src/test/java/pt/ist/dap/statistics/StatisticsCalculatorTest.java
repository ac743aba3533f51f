/*
 * Checks StatisticsCalculator.doAll on two contexts: buy reads Item.title 3 times, Item.stock once
 * and Author.name 4 times, while search reads Item.stock 4 times, giving 12 reads in all. The
 * expected shares follow from these numbers: title is 3 of Item's 4 reads in buy, 0.75 locally,
 * and 3 of 12 globally. Author takes 4 of buy's 8 reads, 0.5, and search reads only Item, 1.0.
 */
package pt.ist.dap.statistics;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.implementation.simple.SimpleContext;
import pt.ist.dap.implementation.simple.SimpleContextManager;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;

public class StatisticsCalculatorTest {

    private static PClass pClass(String name, String... fields) {
        PClass cls = new PClass(name);
        for (String f : fields) {
            cls.addPField(f, new PField(f, "int", name, false, false, false, 1.0));
        }
        return cls;
    }

    @Test
    public void doAllComputesLocalAndGlobalRelativeReads() throws Exception {
        StructureManager mng = new StructureManager();
        mng.addPClass(pClass("tpcw.Item", "title", "stock"));
        mng.addPClass(pClass("tpcw.Author", "name"));
        // Set before the SimpleContext objects are made; the structures that doAll fills are then
        // read back from each context.
        SimpleContextManager.setStructureManager(mng);

        SimpleContext buy = new SimpleContext();
        buy.updateReadStatistics("tpcw.Item", "title", 3);
        buy.updateReadStatistics("tpcw.Item", "stock", 1);
        buy.updateReadStatistics("tpcw.Author", "name", 4);
        SimpleContext search = new SimpleContext();
        search.updateReadStatistics("tpcw.Item", "stock", 4);
        HashMap<ContextInfo, Context> contexts = new HashMap<ContextInfo, Context>();
        contexts.put(new SimpleInfo("Shop", "buy"), buy);
        contexts.put(new SimpleInfo("Shop", "search"), search);

        int[][] hist = StatisticsCalculator.doAll(contexts);

        PClass item = buy.getStructureManager().getPClass("tpcw.Item");
        // 3 title reads out of the 4 reads of tpcw.Item in buy gives 0.75.
        assertEquals(0.75, item.getPField("title").getLocalRelRead(), 1e-9);
        assertEquals(3.0 / 12, item.getPField("title").getGlobalRelRead(), 1e-9);
        assertEquals(3.0 / 12, item.getPField("title").getCurrentGlobalRelRead(), 1e-9);
        // search's 4 stock reads out of the 12 reads of both contexts.
        assertEquals(4.0 / 12, search.getStructureManager().getPClass("tpcw.Item").getPField("stock").getGlobalRelRead(), 1e-9);
        // the class's share of the context's reads
        assertEquals(0.5, buy.getLocalReadProb().get("tpcw.Author"), 1e-9);
        assertEquals(1.0, search.getLocalReadProb().get("tpcw.Item"), 1e-9);
        // every field of every context falls in one bucket of the combined histogram
        int fields = 0;
        // Sums the bucket counts of the first histogram row, hist[0].
        for (int count : hist[0]) {
            fields += count;
        }
        assertEquals(5, fields);
    }
}
