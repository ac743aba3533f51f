/*
 * Holds a parsed corpus: document count, vocabulary size and documents.
 */
package pt.ist.clustering.LDA;

public class Corpus
{
	public int num_docs;
	public int num_terms;
	public Document[] docs;
	public int maxLength;
}
