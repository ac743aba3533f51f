/*
 * Holds per-topic word counts and their totals, sized from the model; num_docs and alpha_suffstats
 * start at zero and feed the alpha refit in lda_mle.
 */
package pt.ist.clustering.LDA;

public final class LDA_SuffStats {

	public double[] class_total;
	public double[][] class_word;
	public double alpha_suffstats;
	public int num_docs;

	public LDA_SuffStats(LDA_Model model)
	{
		int num_topics = model.num_topics;
	    int num_terms = model.num_terms;
	    this.class_total = new double[num_topics];
	    this.class_word = new double[num_topics][num_terms];
	}
}
