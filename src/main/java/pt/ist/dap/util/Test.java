/*
 * Runs a sweep of LDA clusterings and saves the good ones. It loads a method-key-to-id map and,
 * for each alpha and each cluster count, runs a number of LDA estimations, then prints each run's
 * silhouette and the mean per configuration. It then builds an id-to-name map and, for each run
 * that passes the silhouette and cluster-count filter, writes a debug log and four serialized maps
 * to that run's own folder. The silhouettes computed in the second pass are reused to filter the
 * third.
 */
package pt.ist.dap.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import pt.ist.clustering.LDA.LDA;
import pt.ist.clustering.LDA.LDA_Result;
import pt.ist.clustering.LDA.Silhouette;
import pt.ist.dap.structure.DataReader;

public class Test {

    public static void main(String[] args) {

        System.out.println("Starting test!");

        // All inputs are read from this folder, and all outputs go to its results subfolder.
        String fromPath = "/home/git/alchemist/tpcw/newData/clustering/";

        // Maps each method key to an integer id; it is inverted later so that the rows of each
        // placement matrix can be named.
        HashMap<String, Integer> methodIds = (HashMap<String, Integer>) DataReader.loadSerializedObject(fromPath + "lda_context_ids.serialized");
        HashMap<String, Integer> domainDataIds = (HashMap<String, Integer>) DataReader.loadSerializedObject(fromPath + "lda_domain_data_ids.serialized");

        // Cluster counts run from min to max inclusive, so the second dimension holds max-min+1 =
        // 4 entries for counts 2, 3, 4 and 5. Index i or c stands for count i+min throughout.
        int min = 2;
        int max = 5;

        // With alphas = 1 only alpha 0.46 is tried; index a gives minAlpha + a*alphaStep, so a = 2
        // would give 0.56.
        int alphas = 1;
        float minAlpha = 0.46f;
        float alphaStep = 0.05f;
        // Number of runs per configuration; it sizes the silhouette array, while later loops take
        // the run count from results[0][0].length, so the two must agree.
        int times = 30;

        // The run dimension is left null here and is filled by the array each estimation returns.
        LDA_Result[][][] results = new LDA_Result[alphas][max-min+1][];
        Silhouette[][][] silhouettes = new Silhouette[alphas][max-min+1][times];

        for(int a = 0; a < alphas; a++)
        {
            float currentAlpha = minAlpha + a * alphaStep;
            
            // Alphas above 1 end the sweep.
            if(currentAlpha > 1) break;

            for(int i = 0; i < max-min+1; i++)
            {
                System.out.println("a " + currentAlpha + " c " + (i + min));
                // Estimates clusters for this alpha and count from the settings file and input
                // data, passing the string "random" and the results folder, and repeats this
                // "times" times.
                results[a][i] = LDA.estimateClusters(
                                currentAlpha, i + min,
                                "./src/main/java/pt/ist/clustering/settings.txt",
                                "./lda/input/lda.dat",
                                "random",
                                "./lda/results",
                                times);
            }
        }

        Silhouette sil = null;

        for(int a = 0; a < results.length; a++)
        {
            for(int c = 0; c < results[0].length; c++)
            {
                // These are sums over the runs, divided by the run count afterwards; for example,
                // three runs with 2, 3 and 3 effective clusters average 2.67.
                double effectiveClustering = 0;
                double averageSilhouette = 0;

                for(int i = 0; i < results[0][0].length; i++)
                {
                    // Each silhouette is stored in silhouettes so the saving pass can filter on it
                    // without recomputing it.
                    sil = results[a][c][i].getLDASilhouette2AssociativeScalar();
                    System.out.print("alph " + (minAlpha + a * alphaStep) + " sz " + (c + min));
                    System.out.println(" slh " + sil.value + " cls " + sil.nClusters + " eff " + sil.effectiveClusters);
                    silhouettes[a][c][i] = sil;
                    effectiveClustering += sil.effectiveClusters;
                    averageSilhouette += sil.value;
                }

                effectiveClustering /= results[0][0].length;
                averageSilhouette /= results[0][0].length;
                System.out.println(" silh " + averageSilhouette + " effClusters = " + effectiveClustering);
            }
        }

        // Inverts the id map and strips the servlet doGet suffix from each name. If two keys share
        // an id, the last one iterated wins.
        HashMap<Integer, String> reverseMethodIds = new HashMap<Integer, String>();

        for(String s : methodIds.keySet())
        {
            int id = methodIds.get(s).intValue();

            //TPCW-specific
            System.out.println("method " + s.replace("_servlet_doGet", "") + " has id " + id);

            reverseMethodIds.put(id, s.replace("_servlet_doGet", ""));
        }

        String toPath = fromPath + "results/";

        for(int a = 0; a < results.length; a++)
        {
            for(int c = 0; c < results[0].length; c++)
            {
                int counter = 0;

                for(int i = 0; i < results[0][0].length; i++)
                {
                    // A run is saved only if its silhouette is above 0.30 and its effective
                    // cluster count equals the requested count. For example, with c = 1 (3
                    // clusters), a run with 3 effective clusters and silhouette 0.41 qualifies.
                    if(silhouettes[a][c][i].value > 0.30
                            && silhouettes[a][c][i].effectiveClusters == (c + min)
                            && counter < 3)
                    {
                        String debug = "";

                        HashMap<Integer, Integer> methodIdsToClusterIds = new HashMap<Integer, Integer>();
                        HashMap<Integer, Integer> methodHashCodesToClusterIds = new HashMap<Integer, Integer>();

                        // Counts methods per cluster, indexed from 0, while the ids in the log and
                        // maps are 1-based.
                        int[] clusterSize = new int[c + min];

                        debug += "\n\n";
                        debug += "nClusters = " + (c+min) + " iteration = " + i + " effective = " + silhouettes[a][c][i].effectiveClusters + "\n";
                        debug += "\tsilh = " + silhouettes[a][c][i].value + "\n";

                        // One row per method in id order; column 0, selected by cluster, holds
                        // that method's top cluster as a 0-based index.
                        int[][] placement = results[a][c][i].getTop2Clusters();

                        int cluster = 0;

                        // Row j belongs to method id j+1, so every id from 1 to placement.length
                        // must exist in reverseMethodIds or the hashCode call throws. For example,
                        // placement[0][0] = 2 records method 1 in cluster 3 and increments
                        // clusterSize[2].
                        for(int j = 0; j < placement.length; j++)
                        {
                            debug += "\t" + reverseMethodIds.get(j+1) + " " + (j+1) + " placed in cluster " + (placement[j][cluster]+1) + "\n";
                            methodIdsToClusterIds.put(j+1, placement[j][cluster]+1);
                            // Keys are the hash of the stripped name; String.hashCode is fixed by
                            // the language, so a reader can recompute a key from a name.
                            methodHashCodesToClusterIds.put(reverseMethodIds.get(j+1).hashCode(), placement[j][cluster]+1);
                            clusterSize[placement[j][cluster]]++;
                        }

                        debug += "\tnumber of cluster elements\n";

                        for(int j = 0; j < c + min; j++)
                            debug += "\t" + (j+1) + "[" + clusterSize[j] + "]";

                        System.out.println(debug);

                        // Each saved run gets its own folder, for example
                        // alpha0.46clusters3_iteration7/.
                        String localPath = toPath + "alpha" + (minAlpha + a * alphaStep) + "clusters" + (c+min) + "_iteration" + i + "/";

                        File debugFile = Util.ensureDirs(localPath + "debug.log");

                        FileWriter fw1 = null;
                        FileOutputStream fos1 = null;
                        FileOutputStream fos2 = null;
                        FileOutputStream fos3 = null;
                        FileOutputStream fos4 = null;
                        ObjectOutputStream oos1 = null;
                        ObjectOutputStream oos2 = null;
                        ObjectOutputStream oos3 = null;
                        ObjectOutputStream oos4 = null;


                        try
                        {
                            System.out.println("writing to folder " + localPath);
                            fw1 = new FileWriter(debugFile);
                            fw1.write(debug);

                            // The four outputs are: the original key-to-id map, id to cluster,
                            // name hash to cluster, and id to stripped name.
                            fos1 = new FileOutputStream(localPath+"methodNameToMethodId.serialized");
                            fos2 = new FileOutputStream(localPath+"methodIdToClusterId.serialized");
                            fos3 = new FileOutputStream(localPath+"methodHashCodeClusterId.serialized");
                            fos4 = new FileOutputStream(localPath + "methodIdToMethodName.serialized");

                            oos1 = new ObjectOutputStream(fos1);
                            oos2 = new ObjectOutputStream(fos2);
                            oos3 = new ObjectOutputStream(fos3);
                            oos4 = new ObjectOutputStream(fos4);

                            oos1.writeObject(methodIds);
                            oos1.flush();

                            oos2.writeObject(methodIdsToClusterIds);
                            oos2.flush();

                            oos3.writeObject(methodHashCodesToClusterIds);
                            oos3.flush();

                            oos4.writeObject(reverseMethodIds);
                            oos4.flush();

                        }
                        catch(IOException ex)
                        {
                            // Failures are logged and printed, and the sweep moves on to the next
                            // run.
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
                                // Closing each ObjectOutputStream also closes its
                                // FileOutputStream, so the fos variables are not closed
                                // separately.
                                fw1.close();
                                oos1.close();
                                oos2.close();
                                oos3.close();
                                oos4.close();
                                
                            }
                            catch(IOException ex)
                            {
                                System.err.println("save_clustering_results::exception - " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        System.out.println("Test complete!");

    }


}
