/*
 * Reads a topic-by-term table of log weights, exponentiates it into beta, and loads an id-to-term
 * map from a colon-separated file. It then reports zero weights, picks each topic's 20 largest
 * weights by repeated maximum search, and prints each chosen column index with its mapped term.
 * Both files are read from fixed relative paths, and the array sizes fix 20 topics and 386419
 * columns.
 */
package pt.ist.clustering;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public final class TopicTermIdentifier
{
	public static void main(String[] args)
	{
		FileReader fr = null;
		BufferedReader br = null;

		FileReader fr2 = null;
		BufferedReader br2 = null;

		String file_name = "./resultsrcv1/final.beta";
		String file_name2 = "parsedTermIds.dat";
		double[][] beta = new double[20][386419];
		int[][] topTerms = new int[20][20];// stores the top 20 terms's identifiers
		double[][] topValues = new double[20][20];// stores the top 20 terms's values

		HashMap<Integer, String> terms = new HashMap<Integer, String>();

		int topicId = 0;

		try
		{
			fr = new FileReader(file_name);
			br = new BufferedReader(fr);

			// read every line - a topic
			System.out.println("reading data from " + file_name);
			String line;
			while ((line = br.readLine()) != null) 
			{
				String[] parsed = line.split(" ");

				int length = parsed.length;
				System.out.println("Topic " + topicId + " length " + length);
				
				for(int i = 1; i < length; i++)
				{
					// The first token of each line is skipped, so token i fills column i-1; exp
					// turns the stored log values back into weights.
					beta[topicId][i-1] = Math.exp(Double.valueOf(parsed[i]));
				}
				
				topicId++;
			}

			System.out.println("reading data from " + file_name2);
			fr2 = new FileReader(file_name2);
			br2 = new BufferedReader(fr2);

			while ((line = br2.readLine()) != null) 
			{
				String[] parsed = line.split(":");
				// Each line is split as id:term; only the text before a second colon is kept.
				terms.put(Integer.valueOf(parsed[0]), parsed[1]);
			}
			System.out.println("end of parsing");
		}
		catch(FileNotFoundException ex)
		{
			System.err.println("TopicTermIdentifier::exception - " + ex);
			ex.printStackTrace();
		}
		catch(IOException ex)
		{
			System.err.println("TopicTermIdentifier::exception - " + ex);
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(br != null) br.close();
				if(fr != null) fr.close();
				if(br2 != null) br2.close();
				if(fr2 != null) fr2.close();
			}
			catch(IOException ex)
			{
				System.err.println("TopicTermIdentifier::exception - " + ex);
				ex.printStackTrace();
			}
		}
		
		// Detect the abseloute 0s
		for(int i = 0; i < 20; i++)
			for(int j =0; j < 386419; j++)
				if(beta[i][j] == 0){
					System.out.println("ERROR at " + i + " th topic " + j + "th term.");
				}
		
		// order
		for(int t = 0; t < 20; t++)
		{
			// auxiliar variables for finding the bigger elem
			double localMax = 0;
			// Each pass keeps the largest weight strictly below the previous pick, so equal
			// weights are listed once: weights 0.5, 0.3, 0.3, 0.1 give 0.5, the first 0.3, then
			// 0.1.
			double upperLimit = Double.MAX_VALUE;
			int termId = 0;

			// the call of this loop stamps the i-th bigger element
			for(int i = 0; i < 20; i++)
			{
				for(int j = 0; j < 386419; j++)
				{
					if(beta[t][j] > localMax && beta[t][j] < upperLimit)
					{
						localMax = beta[t][j];
						termId = j;
					}
				}

				// If no positive weight remains below the limit, termId keeps the previous pick
				// and 0 is stored.
				topTerms[t][i] = termId;
				topValues[t][i] = localMax;
				
				upperLimit = localMax;
				localMax = 0;
			}
		}

		System.out.println("Results");
		
		for(int i = 0; i < 20; i++)
		{
			System.out.println("topic nr" + (i+1));
			for(int j = 0; j < 20; j++)
			{
				System.out.println(topTerms[i][j] + " " + terms.get(topTerms[i][j]));
			}
			System.out.print("\n");
		}
	}
}
