/*
 * Holds the iteration caps and convergence thresholds for the variational and EM loops, plus the
 * alpha flag. The no-argument constructor sets 20 and 1e-6, then 100 and 1e-4, then 1. lda_mle
 * refits alpha only when it is given 1.
 */
package pt.ist.clustering.LDA;

public final class LDA_Settings
{
	public Integer VAR_MAX_ITER;
	public Float VAR_CONVERGED;
	public Integer EM_MAX_ITER;
	public Float EM_CONVERGED;
	public Integer ESTIMATE_ALPHA;

	public LDA_Settings()
	{
		this.VAR_MAX_ITER = Integer.valueOf("20");
		this.VAR_CONVERGED = Float.valueOf("1e-6");
		this.EM_MAX_ITER = Integer.valueOf("100");
		this.EM_CONVERGED = Float.valueOf("1e-4");
		this.ESTIMATE_ALPHA = 1;
	}
	
	public LDA_Settings(final Integer var_max_iter, final Float var_converged, final Integer em_max_iter, final Float em_converged, final Integer estimate_alpha)
	{
		this.VAR_MAX_ITER = var_max_iter;
		this.VAR_CONVERGED = var_converged;
		this.EM_MAX_ITER = em_max_iter;
		this.EM_CONVERGED = em_converged;
		this.ESTIMATE_ALPHA = estimate_alpha;
	}

}
