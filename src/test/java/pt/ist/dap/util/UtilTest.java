/*
 * Checks the class-listing, path and XML helpers of both Util classes against a temporary folder.
 * Class names must start from the given folder's own name however its path is spelled, and a
 * folder read as XML must yield null and a message on standard error.
 */
package pt.ist.dap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file helpers of pt.ist.dap.util and pt.ist.clustering that the injectors and the writers rest on.
 */
public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classesInAFolderAreNamedFromTheFolderHoweverItIsGiven() throws Exception {
        File classes = tmp.newFolder("build", "classes");
        new File(classes, "tpcw").mkdirs();
        new File(classes, "tpcw/Item.class").createNewFile();
        // Path of the classes folder relative to the working folder, the third spelling tried.
        String relative = new File("").getAbsoluteFile().toPath().relativize(classes.toPath()).toString();
        for (String folder : new String[] {classes.getPath(), classes.getPath() + "/", relative}) {
            // With tpcw/Item.class inside classes, each spelling must give classes.tpcw.Item.
            assertEquals(folder, Arrays.asList("classes.tpcw.Item"), Util.getClassesInFolder(folder));
            assertEquals(folder, Arrays.asList("classes.tpcw.Item"), pt.ist.clustering.Util.getClassesInFolder(folder));
        }
    }

    @Test
    public void aBareFileNameIsInTheWorkingFolderAndAnUnreadableXmlFileIsReported() throws Exception {
        assertEquals("lda.dat", pt.ist.clustering.Util.ensureDirs("lda.dat").getPath());

        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Standard error is captured to check the failure messages; the finally block restores it
        // even when an assertion fails.
        System.setErr(new PrintStream(bytes));
        try {
            // The temporary root is a folder, so it cannot be parsed as XML.
            assertNull(pt.ist.clustering.Util.getXmlDocument(tmp.getRoot().getPath()));
            assertNull(pt.ist.clustering.Util.getXmlElement(tmp.getRoot().getPath(), "context"));
        } finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().contains("Util::getXmlDocument"));
        assertTrue(bytes.toString().contains("Util::getXmlElement"));
    }
}
