/*
 * Holds the results of an LDA run and derives clusterings and quality scores from them. Gamma rows
 * are turned into topic proportions, from which each document's two highest topics are picked;
 * getLDASilhouette scores documents by the gap between those two proportions. Document term counts
 * feed a chain of matrices: extended-Jaccard similarity, row normalization, a second-order
 * product, and one-minus dissimilarity, which getLDASilhouette2AssociativeScalar averages per
 * cluster. getTop2DataPlacementClusters also needs phiValues and input to be assigned by the
 * caller first. The constructors store the given arrays by reference, so later changes to them
 * show through here.
 */
package pt.ist.clustering.LDA;

import Jama.Matrix;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public final class LDA_ExtendedResult{
	//Fields copied from LDA_Result
	public Corpus corpus;
	public double[][] var_gamma;
	public double[][] phi;
	public String path;
	public int nTopics;
	//Additional fields
	public float alpha;
	/**
	 * Row j of phiValues[methodID] is paired with the j-th key of input.get(methodID) in iteration
	 * order, so both must be filled in the same order.
	 */
	public double[][][] phiValues;
	/**
	 * Maps a method id to its domain data type ids. Only the key sets are read in this class, and
	 * the domain ids must lie in 1..corpus.num_terms.
	 */
	public LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> input;
	/**
	 * Leaves alpha at 0 and phiValues and input at null.
	 */
	public LDA_ExtendedResult(LDA_Result res){
		this.corpus = res.corpus;
		this.var_gamma = res.var_gamma;
		this.phi = res.phi;
		this.path = res.path;
		this.nTopics = res.nTopics;
	}
	public LDA_ExtendedResult(Corpus corpus, double[][] var_gamma, double[][] phi, String path, int nTopics){
		this.corpus = corpus;
		this.var_gamma = var_gamma;
		this.phi = phi;
		this.path = path;
		this.nTopics = nTopics;		
	}
	
    /* Normalize the topic proportion Dirichlet parameter to be  a proportion probability value */
    public double[][] getNormalizedGammaValues(){

        // Divides each gamma entry by its row sum, so each row sums to 1. For example, the row
        // [2,6,2] becomes [0.2,0.6,0.2]. A row summing to zero gives NaN entries.
        double[][] res = new double[corpus.num_docs][nTopics];
        double temp = 0.0;
		
        for (int i=0; i<corpus.num_docs; i++) {
            temp = 0.0;
            for (int j=0; j<nTopics; j++) {
                temp += var_gamma[i][j];
            }            
            for (int j=0; j<nTopics; j++) { 
                res[i][j] = var_gamma[i][j] / temp;
            }
        }
		

        return res;
    }
    
    public double[][] getNormalizedPhiValues() {

        // Uses the same row-sum division as the gamma version, but over phi.length rows rather
        // than corpus.num_docs.
        double[][] res = new double[phi.length][nTopics];
        double temp = 0.0;
		
        for (int i=0; i<phi.length; i++) {
            temp = 0.0;
            for (int j=0; j<nTopics; j++) {
                temp += phi[i][j];
            }            
            for (int j=0; j<nTopics; j++) { 
                res[i][j] = phi[i][j] / temp;
            }
        }

        return res;
    }
    
    public final int[][] getTop2Clusters(){
    	return getTop2Clusters(getNormalizedGammaValues());
    }
    
    /**
     * Makes one pass per row, tracking the best and second-best column. The sentinels -0.5 and -1
     * lie below any proportion, so column 0 always becomes best first. A tie goes to the earlier
     * column. For example, [0.2,0.6,0.2] gives [1,0]. A single-column row gives secondBest -1. The
     * column count is taken from row 0.
     */
    public static final int[][] getTop2Clusters(double[][] normal_gamma) {
		
        int[][] res = new int[normal_gamma.length][2];
        int best, secondBest;
		
        double localMax = -0.5, secondBestLocalMax =-1;
        for (int i=0; i<normal_gamma.length; i++) {
            best = -1;
            secondBest = -2;
            localMax = -0.5;
            secondBestLocalMax = -1;
            for (int j=0; j<normal_gamma[0].length; j++) {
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
    }//end getTop2Clusters

    /* Phi values are given per input row of each method.
	   This data is unified into a single
	   list of values per domain data type 
	   to allow proceeding with normalized placement */ 
    public final int[][] getTop2DataPlacementClusters(){
    	
    	/* fields initialization
    	   phiValues[Method_ID][InputRow][cluster] */ 
    	double[][][] localPhi = phiValues;
    	LinkedHashMap<Integer,LinkedHashMap<Integer,LinkedHashMap<Integer,Double>>> 
			realPhiMap = new LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<Integer, Double>>>();
    	LinkedHashMap<Integer,LinkedHashMap<Integer,LinkedHashMap<Integer,Double>>>
			normalPhiMap = new LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<Integer, Double>>>();
    	//number of topics
    	int numberOfClusters = localPhi[0][0].length;
    	//data normalization temporal variables
    	double sanityCheck = 0.0, temp = 0.0;
		//gather domain data
    	int numberOfDomainDataTypes = corpus.num_terms;
    	//subroutine - transform raw data into proper data structure
    	int j; 
    	// methodID is used directly as the first index into localPhi. Domain keys are matched to
    	// phi rows by position j.
    	for(Integer methodID : input.keySet()){
    		realPhiMap.put(methodID, new LinkedHashMap<Integer, LinkedHashMap<Integer, Double>>());
    		normalPhiMap.put(methodID, new LinkedHashMap<Integer, LinkedHashMap<Integer, Double>>());
    		j = 0;
    		for(Integer domainID : input.get(methodID).keySet()){
    			realPhiMap.get(methodID).put(domainID, new LinkedHashMap<Integer, Double>());
    			normalPhiMap.get(methodID).put(domainID, new LinkedHashMap<Integer,Double>());
    			temp = 0.0;
    			for(int k = 0; k < localPhi[methodID][j].length; k++){
    				realPhiMap.get(methodID).get(domainID).put(k, localPhi[methodID][j][k]);
    				temp += localPhi[methodID][j][k];
    			}
    			for(int k = 0; k < localPhi[methodID][j].length; k++){
    				// Normalizes each method/domain row to sum to 1. For example, [1,3] becomes
    				// [0.25,0.75].
    				normalPhiMap.get(methodID).get(domainID).put(k, localPhi[methodID][j][k]/temp);
    			}
    			j++;						
    		}    		
    	}
    	//unification of phi into the single most probable cluster per domain data
    	//variables
    	LinkedHashMap<Integer,Integer> dataOccurrence = new LinkedHashMap<Integer, Integer>();
    	//allocate space for mapping each data co-occurrence per cluster
    	LinkedHashMap<Integer,LinkedHashMap<Integer,Double>> unifiedPhi = new LinkedHashMap<Integer, LinkedHashMap<Integer,Double>>();
    	LinkedHashMap<Integer,LinkedHashMap<Integer,Double>> unifiedNormalPhi = new LinkedHashMap<Integer, LinkedHashMap<Integer,Double>>();
    	// Pre-fills every domain id 1..num_terms with zero occurrences and zero per cluster. This
    	// lets the accumulation below unbox existing values; a domain id outside this range would
    	// make get return null.
    	for(int i = 1; i<=numberOfDomainDataTypes; i++){
    		dataOccurrence.put(new Integer(i), 0);
    		unifiedPhi.put(i, new LinkedHashMap<Integer, Double>());
    		unifiedNormalPhi.put(i, new LinkedHashMap<Integer, Double>());    		
    		for(j = 0; j < numberOfClusters; j++){
    			unifiedPhi.get(i).put(j, new Double(0.0));
    			unifiedNormalPhi.get(i).put(j, new Double(0.0));
    		}    		
    	}
    	Double d;
    	// Sums the normalized phi of each domain over every method that references it, and counts
    	// how many methods do.
    	for(Integer methodID : normalPhiMap.keySet()){    		
    		for(Integer domainID : normalPhiMap.get(methodID).keySet()){
    			dataOccurrence.put(domainID, dataOccurrence.get(domainID).intValue()+1);
    			for(Integer clusterID : normalPhiMap.get(methodID).get(domainID).keySet()){
    				d = unifiedPhi.get(domainID).get(clusterID).doubleValue() + normalPhiMap.get(methodID).get(domainID).get(clusterID).doubleValue();
    				unifiedPhi.get(domainID).put(clusterID, d);
    			}    			
    		}    		
    	}
    	//average the accumulated values by the number of occurrences of each domain data type
    	for(Integer domainID : unifiedPhi.keySet()){
    		for(Integer clusterID : unifiedPhi.get(domainID).keySet()){
    			// Averages the sums by occurrence count. A domain referenced by no method gives
    			// 0.0/0 = NaN for each cluster.
    			unifiedNormalPhi.get(domainID).put(clusterID,unifiedPhi.get(domainID).get(clusterID).doubleValue() / dataOccurrence.get(domainID).intValue());
    		}    		
    	}

        int[][] res = new int[numberOfDomainDataTypes][2];
        double[][] sensVals = new double[numberOfDomainDataTypes][2];
        int best, secondBest;		
        double localMax = -0.5, secondBestLocalMax =-1;
        // Runs the same top-two scan as getTop2Clusters, where row i stands for domain id i+1.
        // Because NaN fails every comparison, a domain with no occurrences ends as [-1,-2].
        for (int i=0; i<numberOfDomainDataTypes; i++) {
            best = -1;
            secondBest = -2;
            localMax = -0.5;
            secondBestLocalMax = -1;
            for (j=0; j<numberOfClusters; j++) {
                if (unifiedNormalPhi.get(i+1).get(j) > localMax) {
                	secondBestLocalMax = localMax;
                	secondBest = best;
                    localMax = unifiedNormalPhi.get(i+1).get(j);
                    best = j;
                } else if (unifiedNormalPhi.get(i+1).get(j) > secondBestLocalMax) {
                	secondBestLocalMax = unifiedNormalPhi.get(i+1).get(j);
                	secondBest = j;
                }
            }
            res[i][0] = best;
            res[i][1] = secondBest;
            
            sensVals[i][0] = localMax;
            sensVals[i][1] = secondBestLocalMax;
        }

        return res; 
    	
    }//end getTop2DataPlacementClusters
	
	
	
	
	
	/**
	 * Each document gets a = 1 - its top proportion and b = 1 - its second proportion, and its
	 * silhouette is (b-a)/max(a,b). For example, proportions 0.6 and 0.3 give a=0.4 and b=0.7, so
	 * s ≈ 0.43. Per-cluster means are summed and divided by the number of clusters that hold
	 * scored documents.
	 */
	public final Silhouette getLDASilhouette(){
		/* *** gather info *** */
		//size information
		int numberOfDocuments = corpus.num_docs;
		int numberOfClusters = nTopics;		
		//score values after normalization
		double[][] normal_gamma = getNormalizedGammaValues();
		//general clustering data structures
		double localMax = 0.0;
		int localCluster = 0;
		int[] docClusterIds = new int[corpus.num_docs];
		HashMap<Integer, LinkedList<Integer>> clusterContents = new HashMap<Integer, LinkedList<Integer>>();
		for (int i=0; i<numberOfClusters; i++) {
			clusterContents.put(i, new LinkedList<Integer>());
		}
		//place each document into its corresponding cluster
		for (int i=0; i<corpus.num_docs; i++) {
			// Starting at 0.0 sends a row with no positive gamma to cluster 0. Strict > keeps the
			// lowest index on ties.
			localMax = 0.0;
			localCluster = 0;
			for (int j=0; j<numberOfClusters; j++) {
				if (var_gamma[i][j] > localMax) {
					localMax = var_gamma[i][j];
					localCluster = j;
				}
			}
			docClusterIds[i] = localCluster;
			clusterContents.get(localCluster).add(i);
		}
		
		
		/* *** (i)-(ii) calculate each document silhouette values *** */
		
		Double[][] ai = new Double[numberOfClusters][numberOfDocuments];
		Double[][] bi = new Double[numberOfClusters][numberOfDocuments];
		
		/* *** (ii) *** */
		//select the two top clusters for each document
		int[][] top2clusters = getTop2Clusters(normal_gamma);
		int[] docsPerCluster = new int[numberOfClusters];
		for(int i=0; i<numberOfClusters; i++){
			for(Integer docId : clusterContents.get(i)){
				// Only documents whose raw-gamma cluster matches the top cluster from normalized
				// gamma get a and b values. The rest stay null and are skipped below.
				if(i == top2clusters[docId][0]){
					docsPerCluster[i] += 1;
					ai[i][docId] = 1 - normal_gamma[docId][top2clusters[docId][0]];
					bi[i][docId] = 1 - normal_gamma[docId][top2clusters[docId][1]];
				}
			}
		}
		//fields needed by (iii)-(iv)
		HashMap<Integer, HashMap<Integer, Double>> sI =  new HashMap<Integer, HashMap<Integer, Double>>();
		double s = 0.0;
		int effectiveClusters = 0;
		for(int i=0; i<numberOfClusters; i++){
			if(docsPerCluster[i] > 0){
				effectiveClusters++;
				sI.put(i, new HashMap<Integer, Double>());
				for(int j=0; j<numberOfDocuments; j++){
					if(ai[i][j] != null){
						// Since the second proportion never exceeds the top one, b >= a, which
						// keeps s within [0,1]. Equal top two proportions give s = 0.
						s = (bi[i][j] - ai[i][j])/Math.max(ai[i][j], bi[i][j]);
						sI.get(i).put(j, s);
					}
				}
			}
		}

		/* *** (iii) - clusters silhouette calculation *** */
		double[] clusterSi = new double[numberOfClusters];
		int count = 0;
		for(int i=0; i<numberOfClusters; i++){
			clusterSi[i] = 0.0;
		}
		for(int i=0; i<numberOfClusters; i++){
			s = 0.0;
			count = 0;
			if(docsPerCluster[i] > 0){
				for(Integer j : sI.get(i).keySet()){
					s += sI.get(i).get(j);
					count++;
				}
				clusterSi[i] = s/count;
			}
		}
		
		/* *** (iv) - full clustering algorithm silhouette calculation *** */
		s = 0.0;
		for(int i = 0; i<numberOfClusters; i++){
			s += clusterSi[i];
		}
		
		// Clusters with no scored documents add 0 to the sum and are left out of the divisor. If
		// no cluster is effective, the result is 0.0/0 = NaN.
		return new Silhouette(s/effectiveClusters, numberOfClusters, effectiveClusters);
	}
	

	/**
	 * Builds a dense document × term count matrix in corpus.docs order. Each word index must lie
	 * in [0, num_terms).
	 */
	public final double[][] getDocFrequencies(){
		
		int docId = 0;
		double[][] result = new double[corpus.num_docs][corpus.num_terms];
		for(int i = 0; i<corpus.num_docs; i++)
			for(int j = 0; j<corpus.num_terms; j++)
				result[i][j] = 0.0;
		for(Document d : corpus.docs){
			for(int i = 0; i<d.length; i++){
				result[docId][d.words[i]] = d.counts[i];
			}			
			docId += 1;
		}
		
		return result;
	}
	
	/**
	 * A·Aᵀ holds dot products of the documents' count vectors. Extended Jaccard is
	 * x·y/(|x|²+|y|²−x·y); for x=(1,2) and y=(2,0) that is 2/(5+4−2) = 2/7. The diagonal is 1, but
	 * a document with no counts yields 0/0 = NaN.
	 */
	public final double[][] getSimilarityMatrixNN(){
		
		//transform the original jagged matrix into Jama Matrix
		Matrix a = new Matrix(getDocFrequencies());
		//get its transpose
		Matrix aT = a.copy().transpose();
		//structures to do the job
		Matrix b = a.times(aT);
		double[][] bArr = b.getArrayCopy();
		double[][] cArr = new double[bArr.length][bArr[0].length];
		/* normalize using extended jaccard NN */
		for(int i=0; i<bArr.length; i++){
			for(int j=0; j<bArr[0].length; j++){
				cArr[i][j] = bArr[i][j] / (bArr[i][i] + bArr[j][j] - bArr[i][j]);
			}
		}
		return cArr;
	}
	
	/**
	 * Scales each row to sum to 1, so each document's similarities form a distribution.
	 */
	public final double[][] getNormalizedSimilarityMatrixNN(){
		
		double[][] cArr = getSimilarityMatrixNN();
		/* Normalize it so it represents a probability distribution */
		double[][] dArr = new double[cArr.length][cArr[0].length];
		double rowTotal = 0;
		for(int i=0; i<cArr.length; i++){
			rowTotal = 0;
			for(int j=0; j<cArr[0].length; j++)
				rowTotal += cArr[i][j];
			for(int j=0; j<cArr[0].length; j++)
				dArr[i][j] = cArr[i][j] / rowTotal;				
		}
		return dArr;
	}
	
	/**
	 * Takes one minus each normalized similarity.
	 */
	public final double[][] getDissimilarityMatrixNN(){
		//get normalized version of the similarity matrix
		double[][] dArr = getNormalizedSimilarityMatrixNN();		
		Matrix d = new Matrix(dArr);
		// Generate a matrix of ones to subtract the similarity matrix from
		Matrix unity = new Matrix(dArr.length, dArr[0].length, 1.0);
		// Subtract the similarity matrix and return an array copy
		Matrix dissimilarityMatrix = unity.minus(d);
		return dissimilarityMatrix.getArrayCopy();		
	}
	
	/**
	 * Entry (i,j) is the dot product of rows i and j of the normalized similarity matrix. This
	 * compares two documents by their whole similarity profiles rather than by their terms
	 * directly.
	 */
	public final double[][] getSimilarityMatrixN(){
		double[][] dArr = getNormalizedSimilarityMatrixNN();
		Matrix d = new Matrix(dArr);
		//get its transpose
		Matrix dT = d.copy().transpose();
		//structures to do the job
		Matrix e = d.times(dT);
		
		return  e.getArrayCopy();
	}
	
	/**
	 * Applies the same row normalization to the second-order similarities.
	 */
	public final double[][] getNormalizedSimilarityMatrixN(){
		
		double[][] cArr = getSimilarityMatrixN();
		/* Normalize it so it represents a probability distribution */
		double[][] dArr = new double[cArr.length][cArr[0].length];
		double rowTotal = 0;
		for(int i=0; i<cArr.length; i++){
			rowTotal = 0;
			for(int j=0; j<cArr[0].length; j++)
				rowTotal += cArr[i][j];
			for(int j=0; j<cArr[0].length; j++)
				dArr[i][j] = cArr[i][j] / rowTotal;				
		}
		return dArr;
	}
	
	/**
	 * Takes one minus each second-order normalized similarity. This is the distance used by the
	 * second silhouette.
	 */
	public final double[][] getDissimilarityMatrixN(){
		//get normalized version of the similarity matrix
		double[][] dArr = getNormalizedSimilarityMatrixN();		
		Matrix d = new Matrix(dArr);
		// Generate a matrix of ones to subtract the similarity matrix from
		Matrix unity = new Matrix(dArr.length, dArr[0].length, 1.0);
		// Subtract the similarity matrix and return an array copy
		Matrix dissimilarityMatrix = unity.minus(d);
		return dissimilarityMatrix.getArrayCopy();		
	}
	
	/*
	 * Silhouette Analysis Squared
	 */
	
	public final Silhouette getLDASilhouette2AssociativeScalar(){
		// Computes a classical silhouette over the second-order dissimilarity matrix. Documents
		// are assigned to clusters by the argmax of raw gamma, exactly as in getLDASilhouette.
		Document[] docs = corpus.docs;
		
		double localMax = 0.0;
		int localCluster = 0;
		int effectiveClusters = 0;
		int[] docClusterIds = new int[corpus.num_docs];
		HashMap<Integer, LinkedList<Integer>> clusterContents = new HashMap<Integer, LinkedList<Integer>>();
		for (int i=0; i<nTopics; i++) {
			clusterContents.put(i, new LinkedList<Integer>());
		}
		//place each document into its corresponding cluster
		for (int i=0; i<corpus.num_docs; i++) {
			localMax = 0.0;
			localCluster = 0;
			for (int j=0; j<nTopics; j++) {
				if (var_gamma[i][j] > localMax) {
					localMax = var_gamma[i][j];
					localCluster = j;
				}
			}
			docClusterIds[i] = localCluster;
			clusterContents.get(localCluster).add(i);
		}
		//count active clusters
		for(int i=0; i<nTopics; i++){
			if(clusterContents.get(i).size() > 0)
				effectiveClusters += 1;
		}
		//get docs dissimilarity
		double[][] dissimilarity = getDissimilarityMatrixN();
		Matrix diss =  new Matrix(dissimilarity);
		//calculate each cluster method dissimilarity
		double[][] clusterMethodDissimilarity = new double[nTopics][corpus.num_docs];
		LinkedList<Integer> elementList = null;
		double accumulatedDissimilarity = 0;
		boolean present = false;
		// clusterMethodDissimilarity[c][m] is the mean dissimilarity from document m to the
		// members of c, excluding m itself when it is a member. For example, in cluster {0,1,2}
		// with m=1, dissimilarities 0.2 and 0.4 give 0.3. A singleton member gets 0, and an empty
		// cluster gets 1.0 for every document.
		for(int c=0; c<nTopics; c++){
			elementList = clusterContents.get(c);
			if(elementList.size() > 0)
				for(int m=0; m<corpus.num_docs; m++){
					accumulatedDissimilarity = 0.0;
					present = false;
					for(Integer cElem : elementList){
						if(m != cElem)
							accumulatedDissimilarity  += dissimilarity[m][cElem];
						else
							present = true;
					}//present: document m belongs to cluster c
					if(present){
						if(elementList.size() > 1)
							clusterMethodDissimilarity[c][m] = accumulatedDissimilarity/(elementList.size() -1);
						else
							clusterMethodDissimilarity[c][m] = 0;
					}						
					else
						clusterMethodDissimilarity [c][m] = accumulatedDissimilarity/elementList.size();
				}
			else{
				for(int i =0; i<corpus.num_docs; i++){
					clusterMethodDissimilarity[c][i] = 1.0;
				}
			}
		}
		//now calculate each transaction associative index
		//for that calculate each element silhouette index
		HashMap<Integer, LinkedList<Double>> clusterDissimilarity
							= new HashMap<Integer, LinkedList<Double>>();
		
		double aI = 1.0;
		double bI = 1.0;
		for(int c = 0; c<nTopics; c++){
			clusterDissimilarity.put(c, new LinkedList<Double>());
			elementList = clusterContents.get(c);
			if(elementList.size() > 0)
				for(Integer e : elementList){
					aI = clusterMethodDissimilarity[c][e];
					// b is the smallest mean dissimilarity to any other cluster, starting from
					// 1.0, so the 1.0 entries of empty clusters never lower it. For example, a=0.3
					// and b=0.6 give s=0.5. If a and b are both 0, the result is NaN.
					bI = 1.0;
					for(int cL = 0; cL<nTopics; cL++){
						if(cL != c)
							if(clusterMethodDissimilarity[cL][e] < bI)
								bI = clusterMethodDissimilarity[cL][e];
					}
					clusterDissimilarity.get(c).add((bI -aI)/Math.max(aI, bI));
				}
		}
		//calculate clusters silhouette
		double[] clusterSilhouettes = new double[nTopics];
		double accumulated = 0;
		double totalAccumulated = 0;
		LinkedList<Double> silhouettes = null;
		for(int c=0; c<nTopics; c++){
			silhouettes = clusterDissimilarity.get(c);
			accumulated = 0.0;
			if(silhouettes.size() > 0){
				for(Double d : silhouettes)
					accumulated += d;				
				clusterSilhouettes[c] = accumulated/silhouettes.size();
			}//if no documents no silhouette
			else
				clusterSilhouettes[c] = 0;
			// Empty clusters add 0 but still count in the divisor nTopics, unlike
			// getLDASilhouette, which divides only by effective clusters.
			totalAccumulated += clusterSilhouettes[c];
		}
		
		return new Silhouette(totalAccumulated/nTopics, nTopics, effectiveClusters);
	}
	
	public final double getAssociationClusterIndex(){
		double res = 0.0;
		
		
		return res;
	}
	
	public final double getScalarClusterIndex(){
		double res = 0.0;
		
		
		return res;
	}
	
	/**
	 * 
	 * @return {@link LinkedHashMap<Integer, Integer>} >>> MAP<{@link Integer} transaction_id, {@link Integer} transaction_cluster>
	 */
	public LinkedHashMap<Integer, Integer> getTransactionClusters(){
		// Maps each document index to its top cluster from normalized gamma.
		LinkedHashMap<Integer, Integer> output = new LinkedHashMap<Integer, Integer>();
		int[][] placement = getTop2Clusters();
		for(int i=0; i<placement.length; i++){
			output.put(i, placement[i][0]);
		}		
		return output;
		
	}

}//end LDA_ExtendedResult
