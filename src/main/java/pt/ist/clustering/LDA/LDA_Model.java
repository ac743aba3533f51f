/*
 * Holds a topic model as a topics-by-terms matrix of log word probabilities plus a scalar alpha,
 * along with the static routines that fill it and store it. Sufficient statistics are seeded by
 * one of the three *_initialize_ss methods. lda_mle then turns the per-topic word counts into log
 * probabilities and, if asked, refits alpha. save_lda_model and load_lda_model share a two-file
 * layout under one root. root.beta holds one space-separated row per topic. root.other holds
 * num_topics, num_terms and alpha lines in that order, and the loader reads them by position.
 */
package pt.ist.clustering.LDA;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public final class LDA_Model {

	public int num_topics;
	public int num_terms;

	public double alpha;

	public double[][] log_prob_w;
	public static final int NUM_INIT = 1;

	public LDA_Model(int num_terms, int num_topics)
	{
		this.num_topics = num_topics;
		this.num_terms = num_terms;
		this.alpha = 1.0;
		this.log_prob_w = new double[num_topics][num_terms];
	}

	/**
	 * Any I/O error is printed to stderr and swallowed, so the caller gets no signal and the files
	 * may be only partly written. Each beta value is written after a space, giving rows such as "
	 * -2.3 -4.1".
	 */
	public static final void save_lda_model(LDA_Model model, String model_root)
	{
		FileWriter fw = null;
		String filename = model_root+".beta";
		try {
			fw = new FileWriter(filename);
			for (int i = 0; i < model.num_topics; i++)
			{
				for (int j = 0; j < model.num_terms; j++)
				{
					fw.write(" " + model.log_prob_w[i][j]);
				}
				fw.write("\n");
			}
			fw.close();

			filename = model_root+".other";
			fw = new FileWriter(filename);
			fw.write("num_topics " + model.num_topics + "\n");
			fw.write("num_terms " + model.num_terms + "\n");
			fw.write("alpha " + model.alpha + "\n");
		} catch (FileNotFoundException ex) {
			System.err.println("save_lda_model::exception - " + ex);
			ex.printStackTrace();
		} catch (IOException ex) {
			System.err.println("save_lda_model::exception - " + ex);
			ex.printStackTrace();
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException ex) {
				System.err.println("save_lda_model::exception - " + ex);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns null if .other cannot be opened. If .beta fails, the model already built is returned
	 * with the rows read so far and zeros after them. Header values come from the second token of
	 * each line, so the key names are never checked.
	 */
	public static final LDA_Model load_lda_model(String model_root)
	{
		FileReader fr = null;
		BufferedReader br = null;

		String filename = model_root+".other";
		LDA_Model model = null;

		System.out.println("loading "+filename);

		try {
			fr = new FileReader(filename);
			br = new BufferedReader(fr);

			String line = br.readLine();
			String[] parsed = line.split(" ");

			int num_topics = Integer.valueOf(parsed[1]);

			line = br.readLine();
			parsed = line.split(" ");

			int num_terms = Integer.valueOf(parsed[1]);

			line = br.readLine();
			parsed = line.split(" ");
			
			double alpha = Double.valueOf(parsed[1]);
			
			br.close();
			fr.close();

			model = new LDA_Model(num_terms, num_topics);
			model.alpha = alpha;

			filename = model_root+".beta";
			fr = new FileReader(filename);
			br = new BufferedReader(fr);
			for (int i = 0; i < num_topics; i++)
			{
				line = br.readLine();
				// each saved row starts with a separator space
				parsed = line.trim().split(" ");

				for (int j = 0; j < num_terms; j++)
				{
					model.log_prob_w[i][j] = Double.valueOf(parsed[j]);
				}
			}
		} catch (FileNotFoundException ex) {
			System.err.println("load_lda_model::exception - " + ex);
			ex.printStackTrace();
		} catch (IOException ex) {
			System.err.println("load_lda_model::exception - " + ex);
			ex.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (fr != null)
					fr.close();
			} catch (IOException ex) {
				System.err.println("load_lda_model::exception - " + ex);
				ex.printStackTrace();
			}
		}
		return(model);
	}
	
	/**
	 * log_prob_w[k][w] is set to log(class_word / class_total); for example, 3 of 12 gives log
	 * 0.25 ≈ -1.386. Zero counts get -100 instead of Math.log(0), which would be negative
	 * infinity. Alpha is refit from ss.alpha_suffstats and ss.num_docs only when estimateAlpha is
	 * exactly 1.
	 */
	public static final void lda_mle(LDA_Model m, LDA_SuffStats ss, int estimateAlpha)
	{
	    for (int k = 0; k < m.num_topics; k++)
	    {
		    for (int w = 0; w < m.num_terms; w++)
		    {
		        if (ss.class_word[k][w] > 0)
		        {
		            m.log_prob_w[k][w] =
		                    Math.log(ss.class_word[k][w]) -
		                    Math.log(ss.class_total[k]);
		        }
		        else
		            m.log_prob_w[k][w] = -100;
		    }
	    }
	    if (estimateAlpha == 1)
	    	m.alpha = LDA_Alpha.opt_alpha(ss.alpha_suffstats, ss.num_docs, m.num_topics);
	}

	/**
	 * Seeds each topic from NUM_INIT randomly drawn documents, with repeats allowed, adding their
	 * term counts; it then adds 1 to every term so that no entry stays zero. class_total sums the
	 * updated row: two terms with counts 2 and 0 become 3 and 1, for a total of 4. Values are
	 * added onto whatever ss already holds, and c.num_docs must be positive for nextInt.
	 */
	public static final void corpus_initialize_ss(LDA_SuffStats ss, LDA_Model m, Corpus c)
	{
		int numTopics = m.num_topics;

		Random r = new Random();
		for (int k = 0; k < numTopics; k++)
		{
			for (int i = 0; i < NUM_INIT; i++)
			{
				int d = r.nextInt(c.num_docs);
				Document doc = c.docs[d];

				for (int n = 0; n < doc.length; n++)
					ss.class_word[k][doc.words[n]] += doc.counts[n];
			}
			for (int n = 0; n < m.num_terms; n++)
			{
				ss.class_word[k][n] += 1.0;
				ss.class_total[k] = ss.class_total[k] + ss.class_word[k][n];
			}
		}
	}
	
	/**
	 * Gives each entry 1/num_terms plus a uniform draw in [0,1) and keeps class_total as the row
	 * sum. Like the corpus variant, it adds onto existing values.
	 */
	public static final void random_initialize_ss(LDA_SuffStats ss, LDA_Model m)
	{
	    int num_topics = m.num_topics;
	    int num_terms = m.num_terms;
	    
        Random r = new Random();
        for (int k = 0; k < num_topics; k++)
        {
            for (int n = 0; n < num_terms; n++)
            {
                ss.class_word[k][n] += 1.0/num_terms + r.nextDouble();
                ss.class_total[k] += ss.class_word[k][n];
            }
        }
	}

	/**
	 * Sets every count, every total, num_docs and alpha_suffstats to zero, keeping the array sizes
	 * given by the model.
	 */
	public static final void zero_initialize_ss(LDA_SuffStats ss, LDA_Model model)
	{
	    for (int k = 0; k < model.num_topics; k++)
	    {
		    ss.class_total[k] = 0;
		    for (int w = 0; w < model.num_terms; w++)
		    {
		        ss.class_word[k][w] = 0;
		    }
	    }
	    ss.num_docs = 0;
	    ss.alpha_suffstats = 0;
	}
}
