/*
 * Runs variational EM for a topic model on a corpus read from a file or from an in-memory input,
 * and returns each document's topic weights. Both entry points read the corpus, allocate var_gamma
 * with one row per document and a single phi scratch matrix sized for the longest document, then
 * pass them to run_em. run_em alternates an E-step over every document with an M-step on the
 * model. doc_e_step runs lda_inference on one document and folds its phi and gamma into the shared
 * sufficient statistics before the next document overwrites phi. run_em may double
 * settings.VAR_MAX_ITER, so a run changes the settings object it is given.
 */
package pt.ist.clustering.LDA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.math3.special.Gamma;

/**
 * Variational EM for latent Dirichlet allocation (Blei, Ng and Jordan, 2003).
 */
public final class LDA_Estimate
{
	/**
	 * Estimates a model of nTopics topics on the corpus file at inputPath, with the settings file at settingsPath,
	 * and saves it as resultPath/final.
	 */
	public static final LDA_Result estimate(float alpha, int nTopics, String settingsPath, String inputPath, String type, String resultPath)
	{
		LDA_Settings settings = read_settings(settingsPath);
		Corpus corpus = LDA_Data.read_data(inputPath);
		double[][] var_gamma = new double[corpus.num_docs][nTopics];
		// phi holds one document at a time: lda_inference overwrites its first doc.length rows, so
		// they must be used before the next document is inferred.
		double[][] phi = new double[LDA_Data.max_corpus_length(corpus)][nTopics];

		LDA_Model model = run_em(alpha, nTopics, settings, corpus, type, var_gamma, phi);

		new File(resultPath).mkdirs();
		LDA_Model.save_lda_model(model, resultPath + "/final");

		return new LDA_Result(corpus, var_gamma, phi, resultPath, nTopics);
	}

	/**
	 * Estimates a model of nTopics topics on the given input, keeping the final phi of every document.
	 */
	public static final LDA_ExtendedResult estimateOnline(float alpha, int nTopics, LDA_Settings settings, LDA_Input input, String type)
	{
		// VAR_MAX_ITER may grow during EM: work on a copy of the caller's settings
		settings = new LDA_Settings(settings.VAR_MAX_ITER, settings.VAR_CONVERGED, settings.EM_MAX_ITER,
				settings.EM_CONVERGED, settings.ESTIMATE_ALPHA);
		Corpus corpus = LDA_Data.read_data_online(input);
		double[][] var_gamma = new double[corpus.num_docs][nTopics];
		double[][] phi = new double[LDA_Data.max_corpus_length(corpus)][nTopics];

		LDA_Model model = run_em(alpha, nTopics, settings, corpus, type, var_gamma, phi);

		double[][][] phiValues = new double[corpus.num_docs][][];
		// EM leaves only the last document's phi in the scratch matrix, so a final pass with the
		// finished model infers each document again and clones its rows before the next call
		// overwrites them.
		for (int d = 0; d < corpus.num_docs; d++)
		{
			lda_inference(corpus.docs[d], model, var_gamma[d], phi, settings);
			phiValues[d] = new double[corpus.docs[d].length][];
			for (int n = 0; n < corpus.docs[d].length; n++)
			{
				phiValues[d][n] = phi[n].clone();
			}
		}

		// The phi passed here is the scratch matrix as the last document left it; per-document
		// values are in phiValues, and no result path is set.
		LDA_ExtendedResult result = new LDA_ExtendedResult(corpus, var_gamma, phi, null, nTopics);
		result.phiValues = phiValues;
		return result;
	}

	private static LDA_Model run_em(float alpha, int nTopics, LDA_Settings settings, Corpus corpus, String type,
			double[][] var_gamma, double[][] phi)
	{
		LDA_Model model;
		LDA_SuffStats ss;

		// seeded or random builds a fresh model from the corpus or from random statistics; any
		// other type is taken as the path of a saved model to load.
		if (type.equals("seeded") || type.equals("random"))
		{
			model = new LDA_Model(corpus.num_terms, nTopics);
			ss = new LDA_SuffStats(model);
			if (type.equals("seeded"))
				LDA_Model.corpus_initialize_ss(ss, model, corpus);
			else
				LDA_Model.random_initialize_ss(ss, model);
			// The first M-step always runs with alpha estimation off, and alpha is then
			// overwritten, so a fresh model starts from the caller's alpha.
			LDA_Model.lda_mle(model, ss, 0);
			model.alpha = alpha;
		}
		else
		{
			model = LDA_Model.load_lda_model(type);
			ss = new LDA_SuffStats(model);
		}

		double likelihood, likelihood_old = 0, converged = 1;
		int i = 0;

		// The i <= 2 term forces at least three passes, because the first relative change divides
		// by a zero likelihood_old; the loop also continues while the change is negative, and runs
		// at most EM_MAX_ITER + 1 passes.
		while ((converged < 0 || converged > settings.EM_CONVERGED || i <= 2) && i <= settings.EM_MAX_ITER)
		{
			i++;
			likelihood = 0;
			LDA_Model.zero_initialize_ss(ss, model);

			// E-step
			for (int d = 0; d < corpus.num_docs; d++)
			{
				likelihood += doc_e_step(corpus.docs[d], var_gamma[d], phi, model, ss, settings);
			}

			// M-step
			LDA_Model.lda_mle(model, ss, settings.ESTIMATE_ALPHA);

			// Example: old -100 and new -90 give 0.1; old -100 and new -110 give -0.1, which
			// doubles VAR_MAX_ITER for later passes and keeps the loop going.
			converged = (likelihood_old - likelihood) / likelihood_old;
			if (converged < 0)
				settings.VAR_MAX_ITER = settings.VAR_MAX_ITER * 2;
			likelihood_old = likelihood;
		}

		return model;
	}

	private static double doc_e_step(Document doc, double[] gamma, double[][] phi, LDA_Model model, LDA_SuffStats ss,
			LDA_Settings settings)
	{
		double likelihood = lda_inference(doc, model, gamma, phi, settings);

		double gamma_sum = 0;
		for (int k = 0; k < model.num_topics; k++)
		{
			gamma_sum += gamma[k];
			// Over all documents this sums sum_k digamma(gamma_k) - K * digamma(sum of gamma), the
			// ss term that alpha estimation takes.
			ss.alpha_suffstats += Gamma.digamma(gamma[k]);
		}
		ss.alpha_suffstats -= model.num_topics * Gamma.digamma(gamma_sum);

		for (int n = 0; n < doc.length; n++)
		{
			for (int k = 0; k < model.num_topics; k++)
			{
				// Each word's count is split across topics by its phi row: a count of 30 with phi
				// 0.8 and 0.2 adds 24 and 6.
				ss.class_word[k][doc.words[n]] += doc.counts[n] * phi[n][k];
				ss.class_total[k] += doc.counts[n] * phi[n][k];
			}
		}

		ss.num_docs = ss.num_docs + 1;
		return likelihood;
	}

	/**
	 * Variational inference of one document: fills var_gamma and the first doc.length rows of phi
	 * and returns the document's variational bound.
	 */
	private static double lda_inference(Document doc, LDA_Model model, double[] var_gamma, double[][] phi, LDA_Settings settings)
	{
		int K = model.num_topics;
		double[] digamma_gam = new double[K];
		double converged = 1, likelihood, likelihood_old = 0;

		for (int k = 0; k < K; k++)
		{
			// Each topic starts with an equal share: alpha 0.5, total 50 and K 2 give 25.5 each,
			// and phi starts at 1/K.
			var_gamma[k] = model.alpha + ((double) doc.total) / K;
			digamma_gam[k] = Gamma.digamma(var_gamma[k]);
			for (int n = 0; n < doc.length; n++)
				phi[n][k] = 1.0 / K;
		}

		int var_iter = 0;
		likelihood = 0;
		// With VAR_MAX_ITER at 0 the loop never runs, the start values stay and 0 is returned.
		while (converged > settings.VAR_CONVERGED && var_iter < settings.VAR_MAX_ITER)
		{
			var_iter++;
			for (int n = 0; n < doc.length; n++)
			{
				double phisum = 0;
				double[] oldphi = phi[n].clone();
				for (int k = 0; k < K; k++)
				{
					phi[n][k] = digamma_gam[k] + model.log_prob_w[k][doc.words[n]];
					phisum = (k > 0) ? log_sum(phisum, phi[n][k]) : phi[n][k];
				}
				for (int k = 0; k < K; k++)
				{
					phi[n][k] = Math.exp(phi[n][k] - phisum);
					// gamma moves only by the count times the change in this word's phi, and its
					// digamma is refreshed at once so later words in the same pass see it.
					var_gamma[k] = var_gamma[k] + doc.counts[n] * (phi[n][k] - oldphi[k]);
					digamma_gam[k] = Gamma.digamma(var_gamma[k]);
				}
			}

			likelihood = compute_likelihood(doc, model, phi, var_gamma);
			// On the first pass likelihood_old is 0, so only a negative first likelihood, giving
			// positive infinity, lets a second pass run.
			converged = (likelihood_old - likelihood) / likelihood_old;
			likelihood_old = likelihood;
		}
		return likelihood;
	}

	private static double compute_likelihood(Document doc, LDA_Model model, double[][] phi, double[] var_gamma)
	{
		int K = model.num_topics;
		double var_gamma_sum = 0;
		for (int k = 0; k < K; k++)
			var_gamma_sum += var_gamma[k];
		double digsum = Gamma.digamma(var_gamma_sum);

		double likelihood = Gamma.logGamma(model.alpha * K) - K * Gamma.logGamma(model.alpha) - Gamma.logGamma(var_gamma_sum);

		for (int k = 0; k < K; k++)
		{
			double dig = Gamma.digamma(var_gamma[k]) - digsum;
			likelihood += (model.alpha - 1) * dig + Gamma.logGamma(var_gamma[k]) - (var_gamma[k] - 1) * dig;

			for (int n = 0; n < doc.length; n++)
			{
				// Skipping zero phi drops the 0 * log 0 term, which would give NaN.
				if (phi[n][k] > 0)
				{
					likelihood += doc.counts[n] * (phi[n][k] * (dig - Math.log(phi[n][k]) + model.log_prob_w[k][doc.words[n]]));
				}
			}
		}
		return likelihood;
	}

	// log(exp(log_a) + exp(log_b))
	private static double log_sum(double log_a, double log_b)
	{
		// Factoring out the larger value keeps the exp argument at or below 0: log_a 1000 and
		// log_b 999 give 1000 + log(1 + e^-1), about 1000.31.
		if (log_a < log_b)
			return log_b + Math.log(1 + Math.exp(log_a - log_b));
		return log_a + Math.log(1 + Math.exp(log_b - log_a));
	}

	/**
	 * Reads a settings file in lda-c's form (var max iter, var convergence, em max iter, em convergence,
	 * alpha estimate|fixed); what it does not name keeps the value of LDA_Settings().
	 */
	private static LDA_Settings read_settings(String settingsPath)
	{
		LDA_Settings settings = new LDA_Settings();
		try (BufferedReader br = new BufferedReader(new FileReader(settingsPath)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				// value is the last word of the trimmed line, such as 1e-4 from "em convergence
				// 1e-4"; the prefix tests use the untrimmed line, so leading spaces match nothing,
				// and a malformed number throws.
				String value = line.trim().substring(line.trim().lastIndexOf(' ') + 1);
				if (line.startsWith("var max iter"))
					settings.VAR_MAX_ITER = Integer.valueOf(value);
				else if (line.startsWith("var convergence"))
					settings.VAR_CONVERGED = Float.valueOf(value);
				else if (line.startsWith("em max iter"))
					settings.EM_MAX_ITER = Integer.valueOf(value);
				else if (line.startsWith("em convergence"))
					settings.EM_CONVERGED = Float.valueOf(value);
				else if (line.startsWith("alpha"))
					settings.ESTIMATE_ALPHA = value.equals("fixed") ? 0 : 1;
			}
		}
		catch (IOException ex)
		{
			// On a read failure the defaults, plus any lines already read, are returned.
			System.err.println("read_settings::exception - " + ex);
			ex.printStackTrace();
		}
		return settings;
	}
}
