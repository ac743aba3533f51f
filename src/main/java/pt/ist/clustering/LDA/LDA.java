package pt.ist.clustering.LDA;

import java.util.LinkedHashMap;

/**
 * This class contains the facade which handles LDA. 
 */
public class LDA
{
	/**
	 * 
	 * @param alpha
	 * @param nClusters
	 * @param settingsPath
	 * @param inputPath
	 * @param type
	 * @param resultPath
	 * @param iterations
	 * @return
	 */
	public static final LDA_Result[] estimateClusters(Float alpha, Integer nClusters, String settingsPath, 
													  String inputPath, String type, String resultPath, int iterations)
	{
		// Argument vector in lda-c's command-line order; only slot 6, the result path, changes
		// between runs.
		String[] input = {"est", alpha.toString(), nClusters.toString(), settingsPath, inputPath, type, resultPath};
		LDA_Result[] results = new LDA_Result[iterations];
		
		for(int i=0; i<iterations; i++)
		{
			// Each run writes to its own directory, e.g. resultPath/alph_0.5_n_3_it_0, so the
			// final models saved by successive runs do not overwrite each other.
			input[6] = resultPath + "/alph_" + alpha + "_n_" + nClusters + "_it_" + i;
			
			results[i] = LDA_Estimate.estimate(alpha, nClusters, settingsPath, inputPath, type, input[6]);
		}
		
		return results;
	}
	
	/**
	 * 
	 * @param min
	 * @param max
	 * @param alphas
	 * @param minAlpha
	 * @param alphaStep
	 * @param times
	 * @param inputData
	 * @return
	 */
	public static final LDA_ExtendedResult[][][] generateLDA(int min, int max, int alphas, float minAlpha, float alphaStep, int times,
															 LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> inputData)
	{
		// First index is the alpha step, second the topic count minus min; the innermost arrays,
		// one result per repetition, are filled by estimateClustersOnline.
		LDA_ExtendedResult[][][] results = new LDA_ExtendedResult[alphas][max - min + 1][];
		float currentAlpha;
		
		for(int i = 0; i < alphas; i++)
		{
			currentAlpha = minAlpha + i * alphaStep;
			
			// With the defaults of the optimal-LDA methods the largest alpha is 0.46 + 9 * 0.05 =
			// 0.91, so this cut-off is not reached; when it is, the entries for that alpha and
			// later ones stay null.
			if(currentAlpha > 1)
			{
				break;
			}
			
			for(int j = 0; j < max - min + 1; j++)
			{
				// The topic count runs from min to max inclusive; every cell gets freshly built
				// settings and input.
				results[i][j] = estimateClustersOnline(currentAlpha, j + min, new LDA_Settings(), new LDA_Input(inputData), "random", times);
			}
		}

		return results;
	}
	
	/**
	 * 
	 * @param alpha
	 * @param nClusters
	 * @param settings
	 * @param input
	 * @param type
	 * @param iterations
	 * @return
	 */
	public static final LDA_ExtendedResult[] estimateClustersOnline(Float alpha, Integer nClusters, LDA_Settings settings, 
			  													    LDA_Input input, String type, int iterations){
	
		LDA_ExtendedResult[] results = new LDA_ExtendedResult[iterations];
		
		for(int i=0; i<iterations; i++)
		{
			results[i] = LDA_Estimate.estimateOnline(alpha, nClusters, settings, input, type);
			// Records the requested starting alpha, not any value re-estimated during EM.
			results[i].alpha = alpha;
		}

		return results;
	}
	
	public static final LinkedHashMap<String, Integer> generateLDA(int clusterSize, float alpha)
	{
		return null;
	}
	
	/**
	 * This method generates an LDA model based on the input and returns a a table such as the following:
	 * 
	 * Key		Value
	 * -1		id of the managed cluster
	 * 0		position 0 of the cluster, i.e. id in the input
	 * 1		position 1 of the cluster, i.e. id in the output
	 * .		....
	 * n-1		last managed document position in the input
	 * n		last managed document position in the output
	 * @param ldaInput
	 */
	public static final LinkedHashMap<Integer, Integer> generateOptimalLDA(LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> ldaInput)
	{
		LinkedHashMap<Integer, Integer> output = new LinkedHashMap<Integer, Integer>();
		// Topic counts range from 2 to half the document count rounded up, e.g. 7 documents give 2
		// to 4; fewer than 3 documents leave the range empty.
		int min = 2,
			max = (ldaInput.size() + 1) / 2,
			alphas = 10,
			times = 10;
		
		float minAlpha = 0.46f,
			  alphaStep = 0.05f;
		
		LDA_ExtendedResult[][][] results = generateLDA(min, max, alphas, minAlpha, alphaStep, times, ldaInput);
			
		Silhouette[][][]  silhouettes = new Silhouette[alphas][max - min + 1][times];
		float[][][] scores = new float[alphas][max - min + 1][times];
		double averageSilhouette, effectiveClustering, score;
		int maxA = 0, maxI = 0;
		double maxScore = Double.NEGATIVE_INFINITY;
		double silhouetteWeight = 0.9, effectiveClusteringWeight = 0.1; 
		Silhouette sil = null;
		
		// Determine the optimal alpha and clusters
		for(int a = 0; a < results.length; a++)
		{
			for(int i = 0; i < results[0].length; i++)
			{
				effectiveClustering = 0;
				averageSilhouette = 0;
				
				for(int j = 0; j < results[0][0].length; j++)
				{
					sil = results[a][i][j].getLDASilhouette2AssociativeScalar();
					silhouettes[a][i][j] = sil;
					effectiveClustering += sil.effectiveClusters;
					averageSilhouette += sil.value;
				}
				
				effectiveClustering /= results[0][0].length;
				averageSilhouette /= results[0][0].length;
				
				// Weighs the mean silhouette at 0.9 and the share of topics that actually hold
				// documents at 0.1; e.g. silhouette 0.5 with 3 of 4 topics used scores 0.45 +
				// 0.075 = 0.525.
				score = averageSilhouette * silhouetteWeight + (effectiveClustering / (i + min)) * effectiveClusteringWeight;
				
				// Using <= lets a later cell win a tie, i.e. the higher alpha or topic count.
				if(maxScore <= score)
				{
					maxScore = score;
					maxA = a;
					maxI = i;
				}
			}	
		}
		
		int maxJ = 0; 
		double maxMaxScore = Double.NEGATIVE_INFINITY;
		
		// Among the repetitions of the chosen cell, keep the one with the highest silhouette; ties
		// again go to the later one.
		for(int j = 0; j < results[0][0].length; j++)
		{
			if(maxMaxScore <= silhouettes[maxA][maxI][j].value){
				maxMaxScore = silhouettes[maxA][maxI][j].value;
				maxJ = j;
			}
		}
		
		// Extract output information from the model
		output.put(-1, maxI + min);
		
		int[][] placement = results[maxA][maxI][maxJ].getTop2Clusters();
		
		for(int i = 0; i < placement.length; i++)
		{
			// Keys are document positions in the iteration order of ldaInput, not its keys; values
			// are each document's most probable topic.
			output.put(i, placement[i][0]);
		}
		
		return output;
	}
	
	/**
	 * This method generates LDA models based on the input and returns the one with the best
	 * silhouette score, with the input attached to it.
	 * @param ldaInput
	 */
	public static final LDA_ExtendedResult generateOptimalLDAResult(LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> ldaInput)
	{
		int min = 2,
			max = (ldaInput.size() + 1) / 2,
			alphas = 10,
			times = 10;
		
		float minAlpha = 0.46f,
			  alphaStep = 0.05f;
		
		LDA_ExtendedResult[][][] results = generateLDA(min, max, alphas, minAlpha, alphaStep, times, ldaInput);
			
		Silhouette[][][]  silhouettes = new Silhouette[alphas][max - min + 1][times];
		float[][][] scores = new float[alphas][max - min + 1][times];
		double averageSilhouette, effectiveClustering, score;
		int maxA = 0, maxI = 0;
		double maxScore = Double.NEGATIVE_INFINITY;
		double silhouetteWeight = 0.9, effectiveClusteringWeight = 0.1; 
		Silhouette sil = null;
		
		// Determine the optimal alpha and clusters
		for(int a = 0; a < results.length; a++)
		{
			for(int i = 0; i < results[0].length; i++)
			{
				effectiveClustering = 0;
				averageSilhouette = 0;
				
				for(int j = 0; j < results[0][0].length; j++)
				{
					sil = results[a][i][j].getLDASilhouette2AssociativeScalar();
					silhouettes[a][i][j] = sil;
					effectiveClustering += sil.effectiveClusters;
					averageSilhouette += sil.value;
				}
				
				effectiveClustering /= results[0][0].length;
				averageSilhouette /= results[0][0].length;
				
				score = averageSilhouette * silhouetteWeight + (effectiveClustering / (i + min)) * effectiveClusteringWeight;
				
				if(maxScore <= score)
				{
					maxScore = score;
					maxA = a;
					maxI = i;
				}
			}	
		}
		
		int maxJ = 0; 
		double maxMaxScore = Double.NEGATIVE_INFINITY;
		
		for(int j = 0; j < results[0][0].length; j++)
		{
			if(maxMaxScore <= silhouettes[maxA][maxI][j].value){
				maxMaxScore = silhouettes[maxA][maxI][j].value;
				maxJ = j;
			}
		}
		
		// The input is attached so that getTop2DataPlacementClusters can walk it on the returned
		// result.
		results[maxA][maxI][maxJ].input = ldaInput;
		return results[maxA][maxI][maxJ];
	}
}
