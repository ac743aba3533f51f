/*
 * Tests the structure classes. PClass looks up composite and primitive fields separately and
 * throws exceptions naming the kind, the field and the class. StructureGenerator marks fields as
 * collections whether they are declared through an interface, a list class or a subclass of one.
 * DataReader.convertDapStatsToLDA turns a serialized provider into an LDA corpus plus serialized
 * id maps, written to a folder whose name contains a dot.
 */
package pt.ist.dap.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.ist.clustering.LDA.Corpus;
import pt.ist.clustering.LDA.LDA_Data;
import pt.ist.dap.implementation.simple.SimpleContext;
import pt.ist.dap.implementation.simple.SimpleContextManager;
import pt.ist.dap.implementation.simple.SimpleContextProvider;

public class StructureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compositeAndPrimitiveFieldsAreLookedUpApart() throws Exception {
        PClass item = new PClass("tpcw.Item");
        // The true fourth argument makes title composite, so the primitive lookup for it below
        // must throw.
        PField title = new PField("title", "java.lang.String", "tpcw.Item", true, false, false, 1.0);
        item.addPField("title", title);
        item.addPField("stock", new PField("stock", "int", "tpcw.Item", false, false, false, 1.0));
        assertSame(title, item.getCompositePField("title"));
        assertEquals("stock", item.getPrimitivePField("stock").getName());
        try {
            item.getPrimitivePField("title");
            fail();
        } catch (NoSuchPFieldException ex) {
            assertEquals("The primitive attribute title cannot be found in tpcw.Item", ex.getMessage());
        }
        try {
            item.getCompositePField("price");
            fail();
        } catch (NoSuchPFieldException ex) {
            assertEquals("The composite attribute price cannot be found in tpcw.Item", ex.getMessage());
        }
    }

    /**
     * Basket reaches collection status only through its superclass. In Order, lines is typed by
     * the Collection interface, notes by the list class itself, and customer by neither.
     */
    static class Basket extends ArrayList<String> {
    }

    static class Order {
        Collection<String> lines;
        Basket basket;
        ArrayList<String> notes;
        String customer;
    }

    @Test
    public void generatedStructuresMarkEveryKindOfCollection() throws Exception {
        PClass order = StructureGenerator.generatePClass(Order.class);
        assertTrue(order.getPField("lines").isCollection());
        assertTrue(order.getPField("basket").isCollection());
        assertTrue(order.getPField("notes").isCollection());
        assertTrue(!order.getPField("customer").isCollection());
    }

    @Test
    public void convertDapStatsToLDAWritesTheCorpusAndTheIdMaps() throws Exception {
        StructureManager mng = new StructureManager();
        for (String name : new String[] {"tpcw.Item", "tpcw.Author"}) {
            PClass cls = new PClass(name);
            cls.addPField("a", new PField("a", "int", name, false, false, false, 1.0));
            cls.addPField("b", new PField("b", "int", name, false, false, false, 1.0));
            mng.addPClass(cls);
        }
        SimpleContextManager.setStructureManager(mng);
        // The same buy context is returned on each findContext call, so tpcw.Item adds up to 2+5
        // reads.
        SimpleContextProvider provider = new SimpleContextProvider(SimpleContext.class);
        provider.findContext("buy").updateReadStatistics("tpcw.Item", "a", 2);
        provider.findContext("buy").updateReadStatistics("tpcw.Item", "b", 5);
        provider.findContext("buy").updateReadStatistics("tpcw.Author", "a", 1);
        String from = tmp.getRoot() + "/provider.serialized";
        // The serialized provider is the input file that the converter reads.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(from))) {
            out.writeObject(provider);
        }

        // a folder with a dot in its name
        String to = tmp.getRoot() + "/lda.v1/";
        DataReader.convertDapStatsToLDA(from, to);

        HashMap<String, Integer> contextIds;
        HashMap<String, Integer> classIds;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(to + "lda_context_ids.serialized"))) {
            contextIds = (HashMap<String, Integer>) in.readObject();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(to + "lda_domain_data_ids.serialized"))) {
            classIds = (HashMap<String, Integer>) in.readObject();
        }
        // Two context ids even though only buy was named, and one id for each class of the
        // structure.
        assertEquals(2, contextIds.size());
        assertEquals(2, classIds.size());
        assertTrue(new File(to + "lda_tpcw_legend.dat").isFile());

        Corpus corpus = LDA_Data.read_data(to + "lda_tpcw.dat");
        assertEquals(2, corpus.num_docs);
        // the buy context reads tpcw.Item 7 times and tpcw.Author once
        int buy = contextIds.get("buy_buy") - 1;
        // 2+5+1 reads in total, split as 7 for tpcw.Item and 1 for tpcw.Author.
        assertEquals(8, corpus.docs[buy].total);
        for (int n = 0; n < corpus.docs[buy].length; n++) {
            int classId = corpus.docs[buy].words[n] + 1;
            assertEquals(classId == classIds.get("tpcw.Item") ? 7 : 1, corpus.docs[buy].counts[n]);
        }
    }
}
