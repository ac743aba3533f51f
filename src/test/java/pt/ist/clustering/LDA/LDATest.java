/*
 * Exercises LDA estimation on a six-document corpus written to a temporary folder and on TestLDA's
 * generated input. The tests check cluster assignments, saved model files, reloading a saved
 * model, fixed versus estimated alpha, opt_alpha's stationary point, and the output of
 * TopicTermIdentifier.
 */
package pt.ist.clustering.LDA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.apache.commons.math3.special.Gamma;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pt.ist.clustering.TopicTermIdentifier;
import pt.ist.dap.util.TestLDA;

public class LDATest {

    // the settings file that ships with the code (the tests run from the repository root)
    static final String SETTINGS = "src/main/java/pt/ist/clustering/settings.txt";

    /**
     * Each test gets a fresh folder that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> testLDAInput() throws Exception {
        // generateInputData is private, so it is reached by reflection and called as a static
        // method.
        Method input = TestLDA.class.getDeclaredMethod("generateInputData");
        input.setAccessible(true);
        return (LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>) input.invoke(null);
    }

    private String corpus() throws IOException {
        File file = tmp.newFile("corpus.dat");
        try (FileWriter w = new FileWriter(file)) {
            // Each line is a document: its number of term:count pairs, then the pairs; documents 0
            // and 1, 2 and 3, and 4 and 5 share their terms.
            w.write("2 1:30 2:20\n3 1:25 2:30 6:1\n2 3:40 4:20\n2 3:30 4:30\n2 5:40 6:30\n2 5:30 6:20\n");
        }
        return file.getPath();
    }

    @Test
    public void testLDAPlacesEveryTransactionAndDataType() throws Exception {
        TestLDA.main(new String[0]);

        LDA_ExtendedResult result = LDA.generateOptimalLDAResult(testLDAInput());
        LinkedHashMap<Integer, Integer> transactions = result.getTransactionClusters();
        // The input has 7 transactions and 9 data items, so every one must be placed in a valid
        // cluster.
        assertEquals(7, transactions.size());
        for (int cluster : transactions.values()) {
            assertTrue(cluster >= 0 && cluster < result.nTopics);
        }
        int[][] data = result.getTop2DataPlacementClusters();
        assertEquals(9, data.length);
        for (int[] placement : data) {
            assertTrue(placement[0] >= 0 && placement[0] < result.nTopics);
        }
    }

    @Test
    public void generateOptimalLDAGivesTheClusterCountAndEachTransactionsCluster() throws Exception {
        LinkedHashMap<Integer, Integer> output = LDA.generateOptimalLDA(testLDAInput());
        // Key -1 holds the cluster count and keys 0 to 6 the transactions, so there are 8 entries.
        int clusters = output.get(-1);
        assertTrue(clusters >= 2 && clusters <= 4);
        assertEquals(8, output.size());
        for (int t = 0; t < 7; t++) {
            assertTrue(output.get(t) >= 0 && output.get(t) < clusters);
        }
    }

    @Test
    public void estimateClustersSavesEachRunsModel() throws Exception {
        String results = tmp.getRoot() + "/results";
        // Three runs of 3 topics with alpha 0.5, each saved in its own alph_0.5_n_3_it_i folder.
        LDA_Result[] runs = LDA.estimateClusters(0.5f, 3, SETTINGS, corpus(), "random", results, 3);

        assertEquals(3, runs.length);
        boolean paired = false;
        for (int i = 0; i < 3; i++) {
            String run = results + "/alph_0.5_n_3_it_" + i + "/final";
            // The beta file has one line per topic.
            assertEquals(3, Files.readAllLines(new File(run + ".beta").toPath()).size());
            assertTrue(Files.readAllLines(new File(run + ".other").toPath()).contains("num_terms 6"));
            Silhouette silhouette = runs[i].getLDASilhouette2AssociativeScalar();
            assertEquals(3, silhouette.nClusters);
            assertFalse(Double.isNaN(silhouette.value));
            // the three pairs of documents that read the same data end up together, but for a rare local optimum
            int[][] top = runs[i].getTop2Clusters();
            // paired is ORed over the runs, so one run that groups all three pairs is enough.
            paired |= top[0][0] == top[1][0] && top[2][0] == top[3][0] && top[4][0] == top[5][0];
        }
        assertTrue(paired);
    }

    @Test
    public void estimationStartsFromASavedModel() throws Exception {
        String input = corpus();
        LDA_Estimate.estimate(0.5f, 2, SETTINGS, input, "random", tmp.getRoot() + "/first");
        String saved = tmp.getRoot() + "/first/final";

        LDA_Model model = LDA_Model.load_lda_model(saved);
        String[] firstRow = Files.readAllLines(new File(saved + ".beta").toPath()).get(0).trim().split(" ");
        assertEquals(2, model.num_topics);
        assertEquals(6, model.num_terms);
        // The first beta row's last column must reload exactly, showing the saved text
        // round-trips.
        assertEquals(Double.parseDouble(firstRow[5]), model.log_prob_w[0][5], 0.0);

        // A type that is a path makes run_em start from that saved model; there are 6 documents,
        // so 6 var_gamma rows.
        LDA_Result result = LDA_Estimate.estimate(0.5f, 2, SETTINGS, input, saved, tmp.getRoot() + "/second");
        assertEquals(6, result.var_gamma.length);
        assertTrue(new File(tmp.getRoot() + "/second/final.beta").isFile());
    }

    @Test
    public void alphaIsEstimatedUnlessTheSettingsFixIt() throws Exception {
        String input = corpus();
        File fixed = tmp.newFile("fixed.txt");
        try (FileWriter w = new FileWriter(fixed)) {
            w.write("var max iter 20\nvar convergence 1e-6\nem max iter 100\nem convergence 1e-4\nalpha fixed\n");
        }
        // The fixed file turns alpha estimation off, so 0.3 survives exactly, while the shipped
        // settings let the M-step move it.
        LDA_Estimate.estimate(0.3f, 2, fixed.getPath(), input, "seeded", tmp.getRoot() + "/fixed");
        LDA_Estimate.estimate(0.3f, 2, SETTINGS, input, "seeded", tmp.getRoot() + "/estimated");

        assertEquals(0.3f, LDA_Model.load_lda_model(tmp.getRoot() + "/fixed/final").alpha, 0.0);
        assertNotEquals(0.3f, LDA_Model.load_lda_model(tmp.getRoot() + "/estimated/final").alpha, 1e-6);
    }

    @Test
    public void optAlphaFindsTheMaximumOfTheAlphaLikelihood() {
        int docs = 10, topics = 3;
        double ss = -40;
        double a = LDA_Alpha.opt_alpha(ss, docs, topics);
        // The same derivative opt_alpha drives to zero; the tolerance is looser than its 1e-5
        // threshold.
        double derivative = docs * (topics * Gamma.digamma(topics * a) - topics * Gamma.digamma(a)) + ss;
        assertEquals(0.0, derivative, 1e-4);
        assertTrue(a > 0);
    }

    @Test
    public void topicTermIdentifierPrintsTheTopTermsOfEachTopic() throws Exception {
        // TopicTermIdentifier reads ./resultsrcv1/final.beta and ./parsedTermIds.dat
        LDA_Estimate.estimate(0.5f, 2, SETTINGS, corpus(), "seeded", "resultsrcv1");
        String[] names = {"Item", "Author", "Customer", "Order", "Address", "Cart"};
        try (FileWriter w = new FileWriter("parsedTermIds.dat")) {
            for (int term = 0; term < names.length; term++) {
                w.write(term + ":" + names[term] + "\n");
            }
        }
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                // it reports every cell of its 20 x 386419 table that the file leaves empty
                if (!new String(b, off, Math.min(len, 5)).equals("ERROR")) {
                    super.write(b, off, len);
                }
            }
        };
        // Standard output is swapped for the filtered buffer and restored in finally even if main
        // throws.
        System.setOut(new PrintStream(bytes));
        try {
            TopicTermIdentifier.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = bytes.toString();
        assertTrue(printed.contains("Topic 1 length 7"));
        // The text between the first two topic headers.
        String topic1 = printed.substring(printed.indexOf("topic nr1"), printed.indexOf("topic nr2"));
        // the first term printed, with its name, is the most probable one of the topic
        String[] logBeta = Files.readAllLines(new File("resultsrcv1/final.beta").toPath()).get(0).trim().split(" ");
        int top = 0;
        // The index of the largest log probability in topic 0's row; on a tie the lower index
        // stays.
        for (int term = 1; term < logBeta.length; term++) {
            if (Double.parseDouble(logBeta[term]) > Double.parseDouble(logBeta[top])) top = term;
        }
        assertTrue(topic1.startsWith("topic nr1\n" + top + " " + names[top] + "\n"));
    }
}
