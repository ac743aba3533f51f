/*
 * Holds one document as parallel term-id and count arrays, with totals.
 */
package pt.ist.clustering.LDA;

public final class Document
{
	public int[] words;
	public int[] counts;
	public int length;
	public int total;
}
