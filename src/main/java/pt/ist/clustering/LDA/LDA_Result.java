/*
 * Turns a fitted run's per-document topic weights (var_gamma) into clusterings and scores them.
 * Each document is assigned to the topic with the largest weight. getLDASilhouette scores that
 * assignment from the topic shares alone. getLDASilhouette2AssociativeScalar scores it against a
 * document dissimilarity built from term counts. That dissimilarity is a chain: dense counts,
 * Tanimoto-style similarity, row normalization, a second-order product, a second row
 * normalization, then one minus each entry; each step recomputes every step before it.
 */
package pt.ist.clustering.LDA;

import Jama.Matrix;

import java.util.HashMap;
import java.util.LinkedList;

public final class LDA_Result {

	public Corpus corpus;
	/**
	 * Indexed [document][topic]; the rows must cover corpus.num_docs and have at least nTopics
	 * columns.
	 */
	public double[][] var_gamma;
	public double[][] phi;
	public String path;
	public int nTopics;

	public LDA_Result(final Corpus corpus, final double[][] var_gamma, final double[][] phi, final String path, final int nTopics) {
		this.corpus = corpus;
		this.var_gamma = var_gamma;
		this.phi = phi;
		this.path = path;
		this.nTopics = nTopics;
	}

	/**
	 * Divides each row by its sum so the shares add to 1; for example, gammas 1 and 3 give 0.25
	 * and 0.75. A row that sums to zero yields NaN.
	 */
	public double[][] getNormalizedGammaValues() {
		
		double[][] res = new double[corpus.num_docs][nTopics];
		
		double temp = 0.0;
		for (int i = 0; i < corpus.num_docs; i++) {
			temp = 0.0;
			for (int j = 0; j < nTopics; j++)
				temp += var_gamma[i][j];
			for (int j = 0; j < nTopics; j++)
				res[i][j] = var_gamma[i][j]/temp;
		}

		return res;
	}

	public final int[][] getTop2Clusters() {
		return getTop2Clusters(this.getNormalizedGammaValues());
	}
	
	/**
	 * The sentinels -0.5 and -1.0 lie below any non-negative share, so the first column always
	 * becomes best. For the row 0.2, 0.5, 0.3, column 1 takes best and pushes 0 to second, then
	 * 0.3 beats 0.2, giving {1, 2}. With a single column, secondBest stays -2. The column count is
	 * taken from row 0.
	 */
	public static final int[][] getTop2Clusters(final double[][] normal_gamma) {

		int[][] res = new int[normal_gamma.length][2];
		
		for (int i = 0; i < normal_gamma.length; i++) {
			int best = -1;
			int secondBest = -2;
			double localMax = -0.5;
			double secondBestLocalMax = -1.0;
			for (int j = 0; j < normal_gamma[0].length; j++) {
				if (normal_gamma[i][j] > localMax) {
					secondBestLocalMax = localMax;
					secondBest = best;
					localMax = normal_gamma[i][j];
					best = j;
				} else if (normal_gamma[i][j] > secondBestLocalMax) {
					secondBestLocalMax = normal_gamma[i][j];
					secondBest = j;
				}
			}
			res[i][0] = best;
			res[i][1] = secondBest;
		}
		
		return res;
		
	}
	
	public final Silhouette getLDASilhouette() {
		
		double[][] normal_gamma = this.getNormalizedGammaValues();
	
		double localMax = 0.0;
		int localCluster = 0;

		int[] docClusterIds = new int[corpus.num_docs];

		HashMap<Integer, LinkedList<Integer>> clusterContents = new HashMap<Integer, LinkedList<Integer>>();
		for (int i = 0; i < nTopics; i++)
			clusterContents.put(i, new LinkedList<Integer>());

		// Assignment uses the raw gamma with a strict >, so ties keep the lower topic, and a row
		// whose values are all zero or below falls to topic 0.
		for (int i = 0; i < corpus.num_docs; i++) {

			localMax = 0.0;
			localCluster = 0;

			for (int j = 0; j < nTopics; j++)
			{
				if (var_gamma[i][j] > localMax) {
					localMax = var_gamma[i][j];
					localCluster = j;
				}
			}

			docClusterIds[i] = localCluster;
			clusterContents.get(localCluster).add(i);
		}
	
		Double aI[][] = new Double[nTopics][corpus.num_docs];
		Double bI[][] = new Double[nTopics][corpus.num_docs];

		int[][] top2clusters = getTop2Clusters(normal_gamma);
		int[] docsPerCluster = new int[nTopics];
		
		// Topic shares act as distances here: a = 1 − top share and b = 1 − second share. Shares
		// 0.7 and 0.2 give a = 0.3 and b = 0.8, so s = 0.5/0.8 = 0.625. Only documents whose raw
		// argmax equals their normalized top topic are counted.
		for (int i = 0; i < nTopics; i++) {
			for (Integer docId : clusterContents.get(i)) {
				if (i == top2clusters[docId][0]) {
					docsPerCluster[i]++;
					aI[i][docId] = 1-normal_gamma[docId][top2clusters[docId][0]];
					bI[i][docId] = 1-normal_gamma[docId][top2clusters[docId][1]];
				} 
			} 
		}
		
		HashMap<Integer, HashMap<Integer, Double>> sI = new HashMap<Integer, HashMap<Integer, Double>>();
		
		double s = 0.0;
		int effectiveClusters = 0;
		for (int i = 0; i < nTopics; i++) {
			if (docsPerCluster[i] > 0) {
				effectiveClusters++;
				sI.put(i, new HashMap<Integer, Double>());
				for (int j = 0; j < corpus.num_docs; j++) {
					if (aI[i][j] != null) {
						s = (bI[i][j]-aI[i][j])/(Math.max(aI[i][j], bI[i][j]));
						sI.get(i).put(j, s);
					}
				}
			}
		}
		
		double[] clusterSi = new double[nTopics];
		int count = 0;
		
		for (int i = 0; i < nTopics; i++) {
			clusterSi[i] = 0;
		}
		
		// Each non-empty cluster scores the mean of its members' s values. The overall value
		// averages these scores over effectiveClusters, and empty clusters add 0.
		for (int i = 0; i < nTopics; i++) {
			s = 0.0;
			count = 0;
			if (docsPerCluster[i] > 0) {
				for (Integer j : sI.get(i).keySet()) {
					s += sI.get(i).get(j);
					count++;
				}
				clusterSi[i] = s/count;
			}
		}
		
		s = 0.0;
		for (int i = 0; i < nTopics; i++)
			s += clusterSi[i];
		return new Silhouette(s/effectiveClusters, nTopics, effectiveClusters);
	}

	/**
	 * Expands each document's sparse (words, counts) pairs into a dense row; the rows follow the
	 * order of corpus.docs.
	 */
	public final double[][] getDocFrequencies() {
		
		double[][] result = new double[corpus.num_docs][corpus.num_terms]; // row vectors represent document term frequencies and columns represent terms.
		
		int docId = 0;
		
		for (int i = 0; i < corpus.num_docs; i++)
			for (int j = 0; j < corpus.num_terms; j++)
				result[i][j] = 0.0; // setting all values to 0.0
		
		for (Document d : corpus.docs) {
			
			for (int i = 0; i < d.length; i++)
				result[docId][d.words[i]] = d.counts[i];
			
			docId++;
		}
		
		return result;
		
	}
	
	/**
	 * A·Aᵀ holds the dot products of the count rows. Each entry becomes b_ij/(b_ii + b_jj − b_ij),
	 * the Tanimoto coefficient, which is 1 on the diagonal. Rows [1,0] and [1,1] give b values 1,
	 * 2 and 1, so the entry is 1/(1+2−1) = 0.5. A document with no counts gives NaN on its own
	 * diagonal entry.
	 */
	public final double[][] getSimilarityMatrixNN() {
		
		Matrix a = new Matrix(this.getDocFrequencies());
		Matrix aT = a.copy().transpose();
		
		Matrix b = a.times(aT);
		
		double[][] bArr = b.getArrayCopy();
		
		double[][] cArr = new double[bArr.length][bArr[0].length];
		
		for (int i = 0; i< bArr.length; i++)
			for (int j = 0; j < bArr[0].length; j++)
				cArr[i][j] = bArr[i][j]/(bArr[i][i]+bArr[j][j]-bArr[i][j]);
		
		return cArr;
	}
	
	/**
	 * Divides each similarity row by its sum, so every row adds to 1 and the matrix is in general
	 * no longer symmetric.
	 */
	public final double[][] getNormalizedSimilarityMatrixNN() {
		
		double[][] cArr = this.getSimilarityMatrixNN();
		
		double[][] dArr = new double[cArr.length][cArr[0].length];
		
		double rowTotal = 0.0;
		
		for (int i = 0; i < cArr.length; i++){
			rowTotal = 0.0;
			for (int j = 0; j < cArr[0].length; j++)
				rowTotal += cArr[i][j];
			for (int j = 0; j < cArr[0].length; j++)
				dArr[i][j] = cArr[i][j]/rowTotal;
		}
		
		return dArr;
	}
	
	public final double[][] getDissimilarityMatrixNN() {
		
		double[][] dArr = this.getNormalizedSimilarityMatrixNN();
		
		Matrix d = new Matrix(dArr);
		
		Matrix unity = new Matrix(dArr.length, dArr[0].length, 1.0);
		
		Matrix dissimilarityMatrix = unity.minus(d);
		
		return dissimilarityMatrix.getArrayCopy();
		
	}
	
	/**
	 * Multiplies the normalized matrix by its transpose, so two documents score high when their
	 * similarity profiles across all documents agree.
	 */
	public final double[][] getSimilarityMatrixN() {
		
		double[][] dArr = this.getNormalizedSimilarityMatrixNN();
		
		Matrix d = new Matrix(dArr);
		
		Matrix dT = d.copy().transpose();
		
		Matrix e = d.times(dT);
		
		return e.getArrayCopy();
	
	}
	
	public final double[][] getNormalizedSimilarityMatrixN() {
		
		double[][] cArr = this.getSimilarityMatrixN();
		
		double[][] dArr = new double[cArr.length][cArr[0].length];
		
		double rowTotal = 0.0;
		
		for (int i = 0; i < cArr.length; i++) {
			rowTotal = 0.0;
			for (int j = 0; j < cArr[0].length; j++)
				rowTotal += cArr[i][j];
			for (int j = 0; j < cArr[0].length; j++)
				dArr[i][j] = cArr[i][j]/rowTotal;
		}
		
		return dArr;
		
	}

	
	/**
	 * Takes one minus each entry of the row-normalized second-order similarity; the associative
	 * silhouette reads this matrix.
	 */
	public final double[][] getDissimilarityMatrixN() {
		
		double[][] dArr = this.getNormalizedSimilarityMatrixN();
		
		Matrix d = new Matrix(dArr);
		
		Matrix unity = new Matrix(dArr.length, dArr[0].length, 1.0);
		
		Matrix dissimilarityMatrix = unity.minus(d);
		
		return dissimilarityMatrix.getArrayCopy();
	
	}
	
	public final Silhouette getLDASilhouette2AssociativeScalar() {
		
		Document[] docs = corpus.docs;
		
		double localMax = 0.0;
		int localCluster = 0;

		int effectiveClusters = 0;
		
		int[] docClusterIds = new int[corpus.num_docs];

		HashMap<Integer, LinkedList<Integer>> clusterContents = new HashMap<Integer, LinkedList<Integer>>();
		for (int i = 0; i < nTopics; i++)
			clusterContents.put(i, new LinkedList<Integer>());

		for (int i = 0; i < corpus.num_docs; i++) {

			localMax = 0.0;
			localCluster = 0;

			for (int j = 0; j < nTopics; j++)
			{
				if (var_gamma[i][j] > localMax) {
					localMax = var_gamma[i][j];
					localCluster = j;
				}
			}

			docClusterIds[i] = localCluster;
			clusterContents.get(localCluster).add(i);
		}
		
		for (int i = 0; i < nTopics; i++)
			if (clusterContents.get(i).size() > 0)
				effectiveClusters++;
		
		double[][] dissimilarity = this.getDissimilarityMatrixN();
		
		Matrix dissimilarityM = new Matrix(dissimilarity);
		
		double[][] clusterMethodDissimilarity = new double[nTopics][corpus.num_docs];
		LinkedList<Integer> elementList = null;
		double accumulatedDissimilarity = 0.0;
		boolean present = false;
		// clusterMethodDissimilarity[c][m] is m's mean dissimilarity to cluster c. A member
		// excludes itself and divides by size − 1, and a singleton gets 0. A non-member averages
		// over all members, and an empty cluster is set to 1.0.
		for (int c = 0; c  < nTopics; c++) {
			elementList = clusterContents.get(c);
			if (elementList.size() > 0) {
				for (int m = 0; m < corpus.num_docs; m++) {
					accumulatedDissimilarity = 0;
					present = false;
					for (Integer cElem : elementList) {
						if (!(m == cElem))
							accumulatedDissimilarity += dissimilarity[m][cElem];
						else
							present = true;
					}
					if (present) {
						if (elementList.size() > 1)
							clusterMethodDissimilarity[c][m] = accumulatedDissimilarity/(elementList.size()-1);
						else
							clusterMethodDissimilarity[c][m] = 0.0;
					}	else {
						clusterMethodDissimilarity[c][m] = accumulatedDissimilarity/elementList.size();
					}
				}
			} else {
				for (int i = 0; i < corpus.num_docs; i++)
					clusterMethodDissimilarity[c][i] = 1.0;
			}
		}
		
		HashMap<Integer, LinkedList<Double>> clusterDissimilarity = new HashMap<Integer, LinkedList<Double>>();
		
		double aI = 1.0;
		double bI = 1.0;
		
		// b starts at 1.0 and takes the smallest mean over the other clusters, so it never exceeds
		// 1. With a = 0.2 and b = 0.6, s = 0.4/0.6 ≈ 0.667.
		for (int c = 0; c < nTopics; c++) {
			clusterDissimilarity.put(c, new LinkedList<Double>());
			elementList = clusterContents.get(c);
			if (elementList.size() > 0) {
				for (Integer e : elementList) {
					aI = clusterMethodDissimilarity[c][e];
					bI = 1.0;
					for (int cL = 0; cL < nTopics; cL++)
						if (cL != c)
							if (clusterMethodDissimilarity[cL][e] < bI)
								bI = clusterMethodDissimilarity[cL][e];
					clusterDissimilarity.get(c).add((bI-aI)/Math.max(aI, bI)); 
				}
			}
		}
		
		double[] clusterSilhouettes = new double[nTopics];
		double accumulated = 0.0;
		double totalAccumulated = 0.0;
		LinkedList<Double> silhouettes = null;
		for (int c = 0; c < nTopics; c++) {
			silhouettes = clusterDissimilarity.get(c);
			accumulated = 0.0;
			if (silhouettes.size() > 0) {
				for (Double d : silhouettes) {
					accumulated += d;
				}
				clusterSilhouettes[c] = accumulated/silhouettes.size();
			}	else {
				clusterSilhouettes[c] = 0.0;
			}
			totalAccumulated += clusterSilhouettes[c];
		}

		// Divides by nTopics, so empty clusters count as 0, whereas getLDASilhouette divides by
		// effectiveClusters.
		return new Silhouette(totalAccumulated/nTopics, nTopics, effectiveClusters);

	}
	
	public final double getAssociationClusterIndex() {
		double res = 0.0;
		return res;
	}
	
	public final double getScalarClusterIndex() {
		double res = 0.0;
		return res;
	}
	
}
