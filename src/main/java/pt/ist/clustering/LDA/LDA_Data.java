package pt.ist.clustering.LDA;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Class that deals with input sources to LDA.
 */
public final class LDA_Data
{
	/* OFFSET shifts the term identifiers of the input, which start at 1,
	 * to the identifiers used by LDA, which start at 0.
	 */
	private static final int OFFSET = 1;

	
	/**
	 * Read a file at the designated location containing both term ids and term counts and return a corpus object.
	 */
	public static final Corpus read_data(String file_name) 
	{
		FileReader fr = null;
		BufferedReader br = null;
		Corpus c = new Corpus();
		Document doc = null;
		ArrayList<Document> tempDocs = new ArrayList<>();

		try
		{
			fr = new FileReader(file_name);
			br = new BufferedReader(fr);

			c.num_terms = 0;
			c.num_docs = 0;

			int nd = 0;
			int nw = 0;

			// read every line - a document
			String line;
			
			while ((line = br.readLine()) != null) 
			{
				 // Each line reads as: number of distinct terms, then that many id:count pairs
				 // separated by single spaces.
				 String[] parsed = line.split(" ");
				 
				 // first string of a line contains the number of different terms 
				 doc = new Document();
				 int length = Integer.valueOf(parsed[0]);
				 doc.length = length;
				 doc.total = 0;
				 doc.words = new int[length];
				 doc.counts = new int[length];
				 
				 
				 for(int n = 0; n < length; n++)
				 {
					 // read word - count pairs
					 String[] term = parsed[n+1].split(":");
					 // Term ids in the file start at 1; the shift makes them 0-based.
					 doc.words[n] = Integer.valueOf(term[0]) - OFFSET;
					 doc.counts[n] = Integer.valueOf(term[1]);
					 doc.total += doc.counts[n];
					
					 // num_terms ends as the largest shifted id plus one, e.g. ids up to 5 in the
					 // file give 5 terms.
					 if (doc.words[n] >= nw){
						 nw = doc.words[n] + 1;
					 }
				 }

				 tempDocs.add(doc);
				 
				 nd++;
			}
			
			c.num_docs = nd;
			c.num_terms = nw;
			
			c.docs = new Document[nd];
			
			for(int i = 0; i < nd; i++)
			{
				c.docs[i] = tempDocs.get(i);
			}
		}
		catch(FileNotFoundException ex)
		{
			System.err.println("read_data::exception - " + ex);
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			System.err.println("read_data::exception - " + ex);
			ex.printStackTrace();
		}
		finally
		{
			try{
				if(br != null) br.close();
				if(fr != null) fr.close();
			}
			catch(IOException ex)
			{
				System.err.println("read_data::exception - " + ex);
				ex.printStackTrace();
			}
		}
		
		// docs is assigned only after the whole file was read; on a read error the exception is
		// printed and the corpus is returned as far as it was built.
		return c;
	}

	/**
	 * Read the term ids and term counts of every document of the given input and return a corpus object.
	 */
	public static final Corpus read_data_online(LDA_Input input) 
	{
		Corpus c = new Corpus();
		Document doc = null;
		ArrayList<Document> tempDocs = new ArrayList<>();
		LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> inputData = input.getData();
		
		c.num_terms = 0;
		c.num_docs = 0;

		// each entry is a document
		int nd = 0;
		int nw = 0;
		 
		// Documents follow the insertion order of the map and its keys are dropped, so a
		// document's index is its position, not its key.
		for(LinkedHashMap<Integer, Integer> currentDoc : inputData.values())
		{
			 doc = new Document();
			 int length = currentDoc.size();
			 doc.length = length;
			 doc.total = 0;
			 doc.words = new int[length];
			 doc.counts = new int[length];
			 int n = 0;
			 
			 // Words follow the insertion order of each inner map; getTop2DataPlacementClusters
			 // relies on that same order.
			 for(Integer termId: currentDoc.keySet())
			 {
				 // Read word - count pairs
				 
				 // Word ids start at 0 in LDA, not at 1 as elsewhere, therefore
				 // compensate by OFFSET.
				 doc.words[n] = termId - OFFSET;
				 doc.counts[n] = currentDoc.get(termId);
				 doc.total += doc.counts[n];
				
				 if (doc.words[n] >= nw){
					 nw = doc.words[n] + 1;
				 }
				 
				 n++;
			 }

			 tempDocs.add(doc);
			 
			 nd++;
		}
		
		c.num_docs = nd;
		c.num_terms = nw;
			
		c.docs = new Document[nd];
			
		for(int i = 0; i < nd; i++)
		{
			c.docs[i] = tempDocs.get(i);
		}
		
		return c;
	}
	
	/**
	 * Longest document by distinct terms; it sizes the phi buffer shared by all documents. Zero
	 * for an empty corpus.
	 */
	public static final int max_corpus_length(Corpus c)
	{
		int n, max = 0;
		for (n = 0; n < c.num_docs; n++)
		{
			if (c.docs[n].length > max)
			{ max = c.docs[n].length;
			}
		}
		return(max);
	}
	
}
