package pt.ist.clustering.LDA;

import org.apache.commons.math3.special.Gamma;

/**
 * Maximum likelihood estimate of the symmetric Dirichlet parameter alpha.
 */
public final class LDA_Alpha
{
	private static final double NEWTON_THRESH = 1e-5;
	private static final int MAX_ALPHA_ITER = 1000;

	/**
	 * Newton's method on log(alpha) for the alpha that maximises
	 * D * (logGamma(K * a) - K * logGamma(a)) + (a - 1) * ss.
	 */
	public static final double opt_alpha(double ss, int D, int K)
	{
		double init_a = 100;
		double log_a = Math.log(init_a);
		double a, df, d2f;
		int iter = 0;

		do
		{
			iter++;
			a = Math.exp(log_a);
			// If the step leaves a NaN, restart from ten times the previous starting value.
			if (Double.isNaN(a))
			{
				init_a = init_a * 10;
				a = init_a;
				log_a = Math.log(a);
			}
			df = D * (K * Gamma.digamma(K * a) - K * Gamma.digamma(a)) + ss;
			d2f = D * (K * K * Gamma.trigamma(K * a) - K * Gamma.trigamma(a));
			// Newton step taken on log(alpha), so alpha stays positive.
			log_a = log_a - df / (d2f * a + df);
		}
		while (Math.abs(df) > NEWTON_THRESH && iter < MAX_ALPHA_ITER);

		return Math.exp(log_a);
	}
}
