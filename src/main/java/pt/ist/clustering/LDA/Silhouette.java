/*
 * Carries a silhouette score together with the counts of non-empty and configured clusters;
 * toString renders them as, for example, 0.42 (3/5).
 */
package pt.ist.clustering.LDA;

public class Silhouette {

	public double value;
	public int nClusters;
	public int effectiveClusters;
	
	public Silhouette(final double value, final int nClusters, final int effectiveNClusters) {
		this.value = value;
		this.nClusters = nClusters;
		this.effectiveClusters = effectiveNClusters;
	}
	
	@Override
	public String toString() {
		return this.value + " (" + this.effectiveClusters + "/" + this.nClusters + ")";
	}
	
}
