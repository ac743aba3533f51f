/*
 * Writes a fixed, hand-chosen cluster assignment for fourteen servlet paths into one results
 * folder. Each path is put into two maps, keyed by the path and by its String.hashCode, and both
 * map to a cluster id from 1 to 3. A debug log lists every servlet with the cluster found through
 * the hash map, then both maps are serialized next to it.
 */
package pt.ist.dap.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Test2 {

    public static void main(String[] args)
    {
        // The two maps are two views of one assignment and are kept in step by putting both
        // entries for each name.
        HashMap<String, Integer> servletNamesToClusterIds = new HashMap<String, Integer>();
        HashMap<Integer, Integer> hashCodesToClusterIds = new HashMap<Integer, Integer>();

        String debug =  "";
        String s;

        // Fourteen paths follow: two go to cluster 2, one to cluster 3 and the other eleven to
        // cluster 1. Reusing s for both puts keeps the name and its hash in agreement.
        s = "/TPCW_shopping_cart_interaction";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_search_request_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_buy_request_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_home_interaction";
        servletNamesToClusterIds.put(s, 2);
        hashCodesToClusterIds.put(s.hashCode(), 2);

        s = "/TPCW_admin_request_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_customer_registration_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_best_sellers_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_order_display_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_buy_confirm_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_execute_search";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_product_detail_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        s = "/TPCW_new_products_servlet";
        servletNamesToClusterIds.put(s, 2);
        hashCodesToClusterIds.put(s.hashCode(), 2);

        s = "/TPCW_admin_response_servlet";
        servletNamesToClusterIds.put(s, 3);
        hashCodesToClusterIds.put(s.hashCode(), 3);

        s = "/TPCW_order_inquiry_servlet";
        servletNamesToClusterIds.put(s, 1);
        hashCodesToClusterIds.put(s.hashCode(), 1);

        String fromPath = "/home/git/alchemist/tpcw/newData/clustering/";
        String toPath = fromPath + "results/";

        // The log and both serialized files share this folder.
        String localPath = toPath + "3clusters_lard/";

        FileWriter fw1 = null;
        FileOutputStream fos1 = null;
        FileOutputStream fos2 = null;
        ObjectOutputStream oos1 = null;
        ObjectOutputStream oos2 = null;

        try
        {
            // The debug log is opened through the File returned here, and the serialized files by
            // path string in the same folder.
            File debugFile = Util.ensureDirs(localPath + "debug.log");
            System.out.println("writing to folder " + localPath);
            fw1 = new FileWriter(debugFile);

            // Each name is looked up through its hash, so the log also shows whether the hash map
            // agrees with the name map. HashMap order makes the line order arbitrary.
            for(String c : servletNamesToClusterIds.keySet())
                debug += "Servlet[" + c + "] in cluster[" + hashCodesToClusterIds.get(c.hashCode()) + "]\n";

            fw1.write(debug);

            // A reader can look clusters up by name from the first file, or by String.hashCode
            // from the second.
            fos1 = new FileOutputStream(localPath+"servletNameToClusterId.serialized");
            fos2 = new FileOutputStream(localPath+"hashCodesToClusterIds.serialized");

            oos1 = new ObjectOutputStream(fos1);
            oos2 = new ObjectOutputStream(fos2);

            oos1.writeObject(servletNamesToClusterIds);
            oos1.flush();

            oos2.writeObject(hashCodesToClusterIds);
            oos2.flush();
        }
        catch(IOException ex)
        {
            // Any failure is logged and printed, and the program still reaches the completion
            // message.
            Log.exception(ex, "save_clustering_results::exception");
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            Log.exception(ex, "save_clustering_results::exception");
            ex.printStackTrace();
        }

        finally
        {
            try
            {
                // Closing the ObjectOutputStreams also closes the FileOutputStreams beneath them.
                fw1.close();
                oos1.close();
                oos2.close();
            }
            catch(IOException ex)
            {
                System.err.println("save_clustering_results::exception - " + ex);
                ex.printStackTrace();
            }
        }

        System.out.println("Test complete!");

    }

}
