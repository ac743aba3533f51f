package pt.ist.clustering;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Util {

	/**
	 * Creates the missing parent directories of the path, not the file itself. The File is
	 * returned whether or not mkdirs succeeded.
	 */
	public static File ensureDirs(final String filePathname) {
		File f = new File(filePathname);
		f.getAbsoluteFile().getParentFile().mkdirs();
		return f;
	}
	
	/**
	 * For example, "a/b/C.class" becomes "a.b.C". Only '/' separators are converted.
	 */
	public static String fileToClass(String filename) {
		return filename.replace("/", ".").replace(".class", "");
	}
	
	/**
	 * s must be non-empty, or substring(0, 1) throws.
	 */
	public static String capitalize(String s) {
		return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
	}
	
	/**
	 * Gets the absolute class names of every class contained in the folder fld as a relative reference to the folder.
	 * @param fld
	 * @return
	 */
	public static List<String> getClassesInFolder(final String fld) {
		File folder = new File(fld);
		List<String> temp = getFolderContents(new File(fld), true);
		List<String> res = new LinkedList<String>();
		for (String s: temp) {
			if (s.endsWith(".class")) {
				// Strips the folder's absolute path and the separator after it, then prefixes the
				// folder's own name. For example, folder "classes" with file
				// ".../classes/a/B.class" gives "classes.a.B".
				res.add(folder.getName() + "." + fileToClass(s.substring(folder.getAbsolutePath().length() + 1)));
			}
		}
		return res;
	}
	
	/**
	 * Gets all the files contained in the folder fld and, if the recursive flag is true, all the
	 * files in folder subfolders, and so on.
	 * @param fld 
	 * @param recursive
	 * @return
	 */
	public static List<String> getFolderContents(final File fld, final boolean recursive) {
		List<String> res = new LinkedList<String> ();
		if (fld.isDirectory()) {
			for (File f: fld.listFiles()) {
				if (f.isFile()) res.add(f.getAbsolutePath());
				if (recursive && f.isDirectory()) res.addAll(getFolderContents(f, true));
			}
		}
		return res;
	}

	// keeps the parser from resolving external entities and DTDs
	private static void disableExternalEntities(DOMParser parser) throws SAXException {
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	/**
	 * Given an XML file and its path, retrieves its tree representation as a document
	 * @param path
	 * @return
	 */
	public static final Document getXmlDocument(String path) {
		// Returns null when the file does not exist or parsing fails. Errors are printed, not
		// thrown.
		try 
		{
			// If file exists
			File file = new File(path);
			
			if(file.exists())
			{
				// loading Document
				DOMParser parser = new DOMParser();
				disableExternalEntities(parser);
				parser.parse(path);       
				Document doc = parser.getDocument();
				
				return doc;
			}
			else
			{
				System.out.println("File not found!");  
			}
		}
		catch (Exception e) 
		{
			System.err.println("Util::getXmlDocument - " + e);
		}
		
		// if we got here, something went wrong
		return null;
	}
	
	
	/**
	 * Given an XML file, path and element name, retrieves the node list of all its elements
	 * @param path
	 * @return
	 */
	public static final NodeList getXmlElement(String path, String elementName) {
		// Same null-on-failure rule as getXmlDocument. An element name with no matches gives an
		// empty list, not null.
		try 
		{
			// If file exists
			File file = new File(path);
			
			if(file.exists())
			{
				// loading Document
				DOMParser parser = new DOMParser();
				disableExternalEntities(parser);
				parser.parse(path);       
				Document doc = parser.getDocument();

				System.out.print("Enter element that have to count: ");               
				
				NodeList  list = doc.getElementsByTagName(elementName);
				
				if(list.getLength() == 0)
				{
					System.out.println("Element doesn't exist in the " + path + " Document.");
				}
				else
				{
					System.out.println("Element occurrs " + list.getLength() + " times in the " + path);
				}
				
				return list;
			}
			else
			{
				System.out.println("File not found!");
			}
				
		}
		catch (Exception e) 
		{
			System.err.println("Util::getXmlElement - " + e);
		}
		
		// if we got here, something went wrong
		return null;
	}
	
	/**
	 * generates a random number in the range between min and max
	 * @param min, the lower limit of the generator
	 * @param max, the upper limit of the generator
	 * @return a random value between min and max
	 */
	public static int genRandInt(int min, int max)
	{
		// The order of min and max does not matter. The result lies in [min, max), so max is never
		// returned. For example, (7, 3) gives 3 to 6, and equal bounds always give min.
		int minR = Math.min(min, max);
		int delta = Math.abs(max-min);
		
		return minR + (int)(delta*Math.random());
	}
	
	/**
	 * Samples a triangular distribution by inverse CDF, with lower limit min, upper limit max and
	 * mode mod, truncated to int. Needs min < max and min <= mod <= max. For example, min 0, max
	 * 10, mod 5 and u = 0.5 give sqrt(0.5*10*5) = 5.
	 */
	public static int[] genRandTriangularDist2(int min, int max, int mod, int size)
	{
		// vector containing the samples drawn from the distribution
		double[] init = new double[size];
		int[] res = new int[size];

		for(int i = 0; i < size; i++)
		{
			init[i] = Math.random();
			double u = init[i];

			if(u <= (double)(mod-min)/(max-min))
			{			
				res[i] = (int)(min+Math.sqrt(u*(max-min)*(mod-min)));
			}
			else
			{
				res[i] = (int)(max-Math.sqrt((1-u)*(max-min)*(max-mod)));
			}
		}
		
		return res;
	}

	public static int[] genRandTriangularDist(int min, int max, int mod, int size)
	{
		int[] res = new int[size];

		// Always draws 20000 samples, whatever size is. Each sample a is counted in bin a-1, so
		// every a must fall in 1..size.
		for(int i = 0; i < 20000; i++)
		{
			double u = Math.random();

			if(u <= (double)(mod-min)/(max-min))
			{			
				int a = (int)(min+Math.sqrt(u*(max-min)*(mod-min)));
				res[a-1]++;
			}
			else
			{
				int a =(int)(max-Math.sqrt((1-u)*(max-min)*(max-mod)));
				res[a-1]++;
			}
		}
		for(int i = 0; i < size; i++)
		{
			// Integer division by 100 scales the 20000 draws to about 200 in total, dropping
			// remainders.
			res[i]/=100;
		}

		return res;
	}
	
	public static int[] genHistogram(int[] in, int min, int max)
	{
		// Bin index is value minus min, so every input must lie in [min, max); max itself has no
		// bin.
		int[] res = new int[max - min];
		for(int i = 0; i < in.length; i++)
		{
			res[in[i]-min]++;
		}
		return res;
	}
	
	public static int[] genUniformVector(int val, int size){
		int[] res = new int[size];
		for(int i = 0; i < size; i++)
			res[i] = val;
		return res;
	}
	
}
