/*
 * Builds small sample inputs of transactions mapped to per-domain access counts, and runs them
 * through LDA clustering. The sample data comes three ways: integer-keyed maps, string-keyed maps,
 * or maps parsed from a serialized access string. generateClusters is the bridge between the two
 * key styles. It numbers string transactions and domain classes, passes integer-keyed input to
 * LDA.generateOptimalLDA, and maps the returned cluster per integer ID back to transaction names
 * in the shared static maps. main uses only the integer-keyed sample, passing it to
 * LDA.generateOptimalLDAResult.
 */
package pt.ist.dap.util;

import java.util.LinkedHashMap;

import pt.ist.clustering.LDA.LDA;
import pt.ist.clustering.LDA.LDA_ExtendedResult;

public class TestLDA {
	
	/**
	 * Transaction name to cluster number, filled by generateClusters after LDA returns.
	 */
	private static LinkedHashMap<String, Integer> txClusterMap;
	
	/**
	 * LDA output: integer transaction ID to its cluster number.
	 */
	private static LinkedHashMap<Integer, Integer> txIDClusterMap;
	
	/**
	 * Transaction name to integer transaction ID; reverseTxIDMap holds the inverse.
	 */
	private static LinkedHashMap<String, Integer> txIDMap;
	
	/**
	 * Domain class name to integer domain ID; reverseDomainIDMap holds the inverse.
	 */
	private static LinkedHashMap<String, Integer> domainIDMap;
	
	private static LinkedHashMap<Integer, String> reverseTxIDMap;
	
	private static LinkedHashMap<Integer, String> reverseDomainIDMap;
	
	private static int numberOfClusters;
	
	/**
	 * Seven transactions keyed 0 to 6, each mapping domain IDs 1 to 9 to an access count. The
	 * counts match generateTextInputData, where domain n is named "Dn" and transaction n is
	 * "Methodn".
	 */
	private static LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> generateInputData() {
		LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> data = new LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>();
		LinkedHashMap<Integer, Integer> M0 = new LinkedHashMap<Integer, Integer>(); //case 1
		LinkedHashMap<Integer, Integer> M1 = new LinkedHashMap<Integer, Integer>(); //case 2
		LinkedHashMap<Integer, Integer> M2 = new LinkedHashMap<Integer, Integer>(); //case 3
		LinkedHashMap<Integer, Integer> M3 = new LinkedHashMap<Integer, Integer>(); //case 4
		LinkedHashMap<Integer, Integer> M4 = new LinkedHashMap<Integer, Integer>(); //case 5
		LinkedHashMap<Integer, Integer> M5 = new LinkedHashMap<Integer, Integer>(); //case 6
		LinkedHashMap<Integer, Integer> M6 = new LinkedHashMap<Integer, Integer>(); //case 7
		
		//case 1
		M0.put(1, 30);
		M0.put(3, 10);
		M0.put(4, 20);
		
		//case 2
		M1.put(2, 30);
		M1.put(4, 10);
		
		//case 3
		M2.put(4, 20);
		M2.put(5, 40);
		M2.put(6, 10);
		
		//case 4
		M3.put(1, 30);
		M3.put(3, 20);
		M3.put(7, 10);
		
		//case 5
		M4.put(4, 40);
		M4.put(8, 30);
		M4.put(9, 10);
		
		//case 6
		M5.put(7, 20);
		M5.put(8, 10);
		M5.put(9, 30);
		
		//case 7
		M6.put(2, 20);
		M6.put(4, 40);
		M6.put(6, 10);
		
		data.put(0, M0);
		data.put(1, M1);
		data.put(2, M2);
		data.put(3, M3);
		data.put(4, M4);
		data.put(5, M5);
		data.put(6, M6);
		
		return data;
	}
	
	/**
	 * String-keyed form of generateInputData, in the shape generateClusters and
	 * getDataAccessFrequencies use.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, Integer>> generateTextInputData() {
		LinkedHashMap<String, LinkedHashMap<String, Integer>> data = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		LinkedHashMap<String, Integer> M0 = new LinkedHashMap<String, Integer>(); //case 1
		LinkedHashMap<String, Integer> M1 = new LinkedHashMap<String, Integer>(); //case 2
		LinkedHashMap<String, Integer> M2 = new LinkedHashMap<String, Integer>(); //case 3
		LinkedHashMap<String, Integer> M3 = new LinkedHashMap<String, Integer>(); //case 4
		LinkedHashMap<String, Integer> M4 = new LinkedHashMap<String, Integer>(); //case 5
		LinkedHashMap<String, Integer> M5 = new LinkedHashMap<String, Integer>(); //case 6
		LinkedHashMap<String, Integer> M6 = new LinkedHashMap<String, Integer>(); //case 7
		
		//case 1
		M0.put("D1", 30);
		M0.put("D3", 10);
		M0.put("D4", 20);
		
		//case 2
		M1.put("D2", 30);
		M1.put("D4", 10);
		
		//case 3
		M2.put("D4", 20);
		M2.put("D5", 40);
		M2.put("D6", 10);
		
		//case 4
		M3.put("D1", 30);
		M3.put("D3", 20);
		M3.put("D7", 10);
		
		//case 5
		M4.put("D4", 40);
		M4.put("D8", 30);
		M4.put("D9", 10);
		
		//case 6
		M5.put("D7", 20);
		M5.put("D8", 10);
		M5.put("D9", 30);
		
		//case 7
		M6.put("D2", 20);
		M6.put("D4", 40);
		M6.put("D6", 10);
		
		data.put("Method0", M0);
		data.put("Method1", M1);
		data.put("Method2", M2);
		data.put("Method3", M3);
		data.put("Method4", M4);
		data.put("Method5", M5);
		data.put("Method6", M6);
		
		return data;
	}
	
	private static void generateClusters(LinkedHashMap<String, LinkedHashMap<String, Integer>> dataAccessFrequencies) {
		// Transaction IDs start at 0 and domain IDs at 1, the same numbering as generateInputData.
		int txLDA = 0;
		int domainLDA = 1;
		
		int numberOfClusters = 0;
		
		//The LDA input data.
		LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> ldaInput = new LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>();
		
		//Initialize the maps...
		txIDMap = new LinkedHashMap<String, Integer>();
		domainIDMap = new LinkedHashMap<String, Integer>();
		reverseTxIDMap = new LinkedHashMap<Integer, String>();
		reverseDomainIDMap = new LinkedHashMap<Integer, String>();
		
		//Generate the LDA input.
		//For each transaction...
		for(String txID : dataAccessFrequencies.keySet()) {
			// IDs follow the LinkedHashMap's insertion order, which the conversion loop below
			// depends on.
			txIDMap.put(txID, txLDA);
			reverseTxIDMap.put(txLDA, txID);
			
			//Generate temporary LinkedHashMap.
			LinkedHashMap<Integer, Integer> temp = new LinkedHashMap<Integer, Integer>();
			
			//For each domain class accessed...
			for(String domainClass : dataAccessFrequencies.get(txID).keySet()) {
				// A domain gets an ID the first time any transaction touches it. For the text
				// sample, Method0 gives D1, D3 and D4 the IDs 1, 2 and 3, and Method1 then gives
				// D2 the ID 4.
				if(!domainIDMap.containsKey(domainClass)) {
					domainIDMap.put(domainClass, domainLDA);
					reverseDomainIDMap.put(domainLDA, domainClass);
					domainLDA++;
				}
				
				temp.put(domainIDMap.get(domainClass), dataAccessFrequencies.get(txID).get(domainClass));
			}
			
			ldaInput.put(txLDA, temp);
			
			txLDA++;
		}
		
		txClusterMap = new LinkedHashMap<String, Integer>();
		
		//Run LDA.
		txIDClusterMap = LDA.generateOptimalLDA(ldaInput);
		
		//Convert the data.
		int t = 0;
		int clusters = 0;
		
		// This walks the same key order as the first loop, so counter t equals the txLDA each name
		// received.
		for(String txID : dataAccessFrequencies.keySet()) {
			System.out.println("looking up " + txID + ", which goes into cluster " + txIDClusterMap.get(t));
			
			txClusterMap.put(txID, txIDClusterMap.get(t));
			
			// The count is the highest cluster index plus one, so clusters 0 and 2 give 3. Each
			// transaction needs a cluster in the LDA result, because unboxing a missing value
			// throws.
			if(numberOfClusters <= txIDClusterMap.get(t)+1)
				numberOfClusters = txIDClusterMap.get(t)+1;
			
			t++;
		}
		
		System.out.println("There are " + numberOfClusters + " clusters.");
	}
	
	private static LinkedHashMap<String, LinkedHashMap<String, Integer>> getDataAccessFrequencies() {
		LinkedHashMap<String, LinkedHashMap<String, Integer>> result = new LinkedHashMap<String, LinkedHashMap<String,Integer>>();
		
		//Format: Context_Method:pkg.Class.field=count;...# (counts are summed per context and class)
		String readData = "Ctx1_Mth1:pt.ist.utl.DC1.field1=5;pt.ist.utl.DC2.field3=4;pt.ist.utl.DC1.field5=74;#Ctx2_Mth1:pt.ist.utl.DC3.field1=5;pt.ist.utl.DC2.field3=4;pt.ist.utl.DC1.field5=74;#Ctx1_Mth1:pt.ist.utl.DC5.field1=5;pt.ist.utl.DC5.field3=4;pt.ist.utl.DC5.field5=74;#Ctx7_Mth1:pt.ist.utl.DC5.field1=5;pt.ist.utl.DC5.field3=4;pt.ist.utl.DC5.field5=74;#";
		String toParse = readData;
		// String.split drops trailing empty strings, so the final "#" adds no empty record.
		String[] contexts = toParse.split("#");
		
		for(int i=0;i < contexts.length;i++) {
			String[] splitContext = contexts[i].split(":");
			// Only the text before the first "_" is kept, so records for Ctx1_Mth1 and Ctx1_Mth2
			// would merge under Ctx1.
			String contextName = splitContext[0].split("_")[0];
			String[] tokens = splitContext[1].split(";");
			LinkedHashMap<String, Integer> contextStats;
			
			// Ctx1 appears twice in the sample, so its second record adds to the same map.
			if(result.containsKey(contextName))
				contextStats = result.get(contextName);
			else {
				contextStats = new LinkedHashMap<String, Integer>();
				result.put(contextName, contextStats);
			}
			
			for(int j=0;j < tokens.length; j++) {
				String domainAttribute = tokens[j].split("=")[0];
				String frequency = tokens[j].split("=")[1];
				// The class is everything before the last dot: pt.ist.utl.DC1.field1 becomes
				// pt.ist.utl.DC1.
				String domainClass = domainAttribute.substring(0, domainAttribute.lastIndexOf("."));
				
				// Fields of one class are summed. For Ctx1, DC1 gets 5+74=79 and DC5 gets
				// 5+4+74=83.
				if(contextStats.containsKey(domainClass))
					contextStats.put(domainClass, (contextStats.get(domainClass) + (new Integer(frequency).intValue())));
				else
					contextStats.put(domainClass, new Integer(frequency));
			}
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		System.out.println("Starting test!");
		
		// Runs on the integer-keyed sample directly, without going through generateClusters.
		LDA_ExtendedResult result = LDA.generateOptimalLDAResult(generateInputData());
		
		// The two accessors are called here, but this method prints and stores nothing from them.
		result.getTransactionClusters();
		result.getTop2DataPlacementClusters();
		
		System.out.println("Test complete!");
	}
}
