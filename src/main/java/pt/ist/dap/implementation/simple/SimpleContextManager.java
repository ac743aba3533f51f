package pt.ist.dap.implementation.simple;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.statistics.StatisticsCalculator;
import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.NoSuchPFieldException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;
import pt.ist.dap.util.Log;

/**
 * Description:<br>
 * <br>
 * This class implements a context manager's main methods. It loads/writes
 * statistics and structure data into and out of disk, and provides the main
 * instrumentation code with the ability to interact with the context layer.
 */
public class SimpleContextManager {

	/**
	 * The path parts are joined with no separator added. The default stats file is "c:" +
	 * "/statistics/" + "stats.data" = "c:/statistics/stats.data", so any new values must carry
	 * their own slashes.
	 */
	private static String path = "c:";
	private static String structPath = "/base/";
	private static String statsPath = "/statistics/";
	private static String structFileName = "struct.data";
	private static String statsFileName = "stats.data";
	// the context stack of each thread
	private static ThreadLocal<Stack<ContextInfo>> stackInf;
	/**
	 * Null until loadStats runs. Every method that reads it needs init or loadStats first.
	 */
	private static HashMap<ContextInfo, Context> contexts;
	private static StructureManager structMng;

	static
	{
		if (stackInf == null)
		{
			// Each thread gets its own empty stack when it first accesses one. Unlike
			// SimpleContextInfoManager, no default entry is pushed, so a thread must push an info
			// before the current context can be looked up.
			stackInf = ThreadLocal.withInitial(Stack::new);
		}
	}

	/**
	 * this method initializes the context repositories, once it's called the
	 * manager loads all of the information necessary to provide the main
	 * instrumentation code with the information it needs, such as object
	 * structure and statistics data.
	 * <br>
	 * Because the path and fileNames different between applications this method
	 * expects that the correct path and fileNames will be correctly set.
	 */
	public static void init()
	{
		Log.debug("SimpleContextManager::init");
		// Both loads build file names from the path fields, so the setters must be called before
		// init.
		loadStructure();
		loadStats();
	}

	/**
	 * related with the init method, this method loads the statistics structure.
	 */
	public static void loadStats() {
		Log.debug("SimpleContextManager::loadStats file at " + path + statsPath +  statsFileName);
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try
		{
			fis = new FileInputStream(path + statsPath+ statsFileName);
			in = new ObjectInputStream(fis);
			// The file must hold a map of ContextInfo to Context written by storeStats.
			contexts = (HashMap)in.readObject();
			// Counts from earlier runs are folded into the previous totals, so this run's current
			// counts start from the loaded state.
			accumulatePrevData();
			in.close();
		}catch (IOException ex)
		{
			Log.exception(ex, "ContextManager::loadStats");
			// The file is missing or unreadable. The run starts empty and writes an empty file,
			// creating its directories, so later stores and loads find it.
			contexts = new HashMap<ContextInfo, Context>();
			storeStats();
		}catch (ClassNotFoundException ex)
		{
			Log.exception(ex, "ContextManager::loadStats");
			// The run starts empty but nothing is written, so the existing file on disk stays as
			// it is.
			contexts = new HashMap<ContextInfo, Context>();
		}
	}

	/**
	 * related with the init method, this method loads the knowledge structure
	 * that the manager should follow when manipulating data.
	 */
	public static void loadStructure()
	{
		Log.debug("SimpleContextManager::loadStructure file at " + path + structPath + structFileName);
		structMng = new StructureManager(path + structPath, structFileName);
		structMng.load();
	}

	/**
	 * this method stores statistics information onto disk.
	 * <br>
	 * <b>This method is extremely important since without calling it we will
	 * lose the information obtained in the last execution.</b>
	 */
	public static void storeStats()
	{
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try
		{
			// Parent directories are created first, so storing into a new location does not fail.
			fos = new FileOutputStream(ensureDirs(path + statsPath + statsFileName));
			out = new ObjectOutputStream(fos);
			out.writeObject(contexts);
			out.close();
		}catch (IOException ex)
		{
			Log.exception(ex, "ContextManager::store");
		}
	}

	/**
	 * this method adds a context information to the current stack of
	 * information.
	 * @param inf properly calculated information about what type of method the
	 * context is executing.
	 */
	public static void addContextInfo(ContextInfo inf)
	{
		// This affects only the calling thread's stack, and each call must be paired with
		// removeContextInfo on the same thread.
		stackInf.get().push(inf);
	}

	/**
	 * this method removes the first context information from the current stack
	 * of information.
	 */
	public static void removeContextInfo()
	{
		// On an empty stack this throws EmptyStackException.
		stackInf.get().pop();
	}

	/**
	 * this method is instrumented into the application for debugging purposes,
	 * by calling this method it is easy to calculate if the executed
	 * application is consistent and if there are some problems in the
	 * instrumentation phase, such as not compensated thrown exceptions.
	 * <br>
	 * Related with the addContextInfo and removeContextInfo methods.
	 */
	public static void printContextInfo()
	{
		Log.debug("--there are currently " + stackInf.get().size() + " contextInfo's in the context stack.");
	}

	/**
	 * this method prints the contents of both the structure and statistics
	 * repositories.
	 */
	public static void printStatsInfo()
	{
		Log.debug("In the central repository:");
		Log.debug(structMng.getStoredInfo());
		Log.debug("In the statistics:");
		Log.debug(contexts.size() + " items");
	}

	/**
	 * this method will increment the specified field on the current context's
	 * statistics.
	 * @param className the fully qualified name of the class which the field
	 * belongs to.
	 * @param fieldName the name of the field being accessed.
	 * @param times the number of times which the specified field is read. Note
	 * that this is not only one because this method can also be called by the
	 * iterators which use this same method to notify the context layer.
	 */
	public static void updateReadStatistics(String className, String fieldName, int times)
	{
		try
		{
			// The depth argument has no effect. A thread with an empty stack ends in the catch
			// below, and the read is not counted.
			Context ctx = getCurrentContext(1);
			ctx.updateReadStatistics(className, fieldName, times);
		}catch (Exception ex)
		{
			Log.exception(ex, "SimpleContextManager::updateReadStatistics");
			ex.printStackTrace();
		}
	}

	/**
	 * this method will increment the specified field on the current context's
	 * statistics.
	 * @param className the fully qualified name of the class which the field
	 * belongs to.
	 * @param fieldName the name of the field being accessed.
	 * @param times the number of times which the specified field is written. Note
	 * that this is not only one because this method can also be called by the
	 * iterators which use this same method to notify the context layer.
	 */
	public static void updateWriteStatistics(String className, String fieldName, int times)
	{
		try
		{
			Context ctx = getCurrentContext(1);
			ctx.updateWriteStatistics(className, fieldName, times);

		}catch (Exception ex)
		{
			Log.exception(ex, "SimpleContextManager::updateWriteStatistics");
		}
	}

	/**
	 * this method will call the accumulatePrevData method in each context in
	 * order to reset the current counter statistics.
	 */
	public static void accumulatePrevData()
	{
		for (Context ctx : contexts.values())
		{
			ctx.accumulatePrevData();
		}
	}

	/**
	 * sets the base path where every repository is located in disk.
	 * @param newPath the base path in which the repositories are located at.
	 */
	public static void setPath(String newPath)
	{
		path = newPath;
	}

	/**
	 * sets the path where the statistics repository is located. This method is
	 * related to the {@link #setPath(String) } method.
	 * @param newPath the path where the statistics repository is located.
	 */
	public static void setStatsPath(String newPath)
	{
		statsPath = newPath;
	}

	/**
	 * sets the path where the structure repository is located. This method is
	 * related to the {@link #setPath(String) } method.
	 * @param newPath the path where the structure repository is located.
	 */
	public static void setStructPath(String newPath)
	{
		structPath = newPath;
	}

	/**
	 * sets the statistics repository's file name. This is the file which holds
	 * all of the collected statistics information stored in this context
	 * manager.
	 * @param newFileName name of the file which holds the statistics in disk.
	 */
	public static void setStatsFileName(String newFileName)
	{
		statsFileName = newFileName;
	}

	/**
	 * sets the structure repository's file name. This is the file which holds
	 * the object's structure on disk.
	 * @param newFileName name of the file which holds the object's structure in
	 * disk.
	 */
	public static void setStructFileName(String newFileName)
	{
		structFileName = newFileName;
	}

	/**
	 * setter method which allows the programmer to configure a custom manager
	 * which will feed information to the context manager.
	 * <br>
	 * Thins method purpose is to reuse code by allowing the implementation of
	 * other knowledge descriptors.
	 * @param mng the new structure manager class
	 */
	public static void setStructureManager(StructureManager mng)
	{
		structMng = mng;
	}

	/**
	 * a variant of updateReadStatistics which lets the caller name explicitly
	 * the context whose statistics are updated, instead of using the context
	 * on top of the context stack.
	 * @param className the name of the class being read
	 * @param fieldName the name of the field being read
	 * @param times the number of times which it was accessed
	 * @param id the contextDescriptor id
	 */
	public static void updateReadStatisticsFenix(String className, String fieldName, int times, String id)
	{
		try
		{
			// Contexts created through this path are SimpleContext, while getCurrentContext
			// creates MarkovContext.
			Context ctx = findContext(id);
			ctx.updateReadStatistics(className, fieldName, times);
		}catch (Exception ex)
		{
			Log.exception(ex, "SimpleContextManager::updateReadStatistics");
			ex.printStackTrace();
		}
	}

	public static Context findContext(String id)
	{
		Context context = null;
		ContextInfo inf = new SimpleInfo(id, id);
		// Lookup and creation happen under one lock, so concurrent callers with the same id share
		// one context.
		synchronized (contexts)
		{
		if (contexts.containsKey(inf))
		{
			context = contexts.get(inf);
		}else{
			//creates new context
			context = new SimpleContext();
			contexts.put(inf, context);
		}
		}
		return context;
	}

	/**
	 * returns the reference of the context currently execution, i.e. the one
	 * registered for the information on top of the context stack. A new
	 * context is created if none exists yet.
	 * @param depth not used
	 * @return the context currently being executed
	 */
	public static Context getCurrentContext(int depth)
	{
		// Throws EmptyStackException if this thread has pushed no info. Callers catch it.
		ContextInfo top = stackInf.get().peek();
		Context current = null;
		synchronized (contexts)
		{
		if (contexts.containsKey(top))
		{
			current = contexts.get(top);
		}else
		{
			//creates new context
			current = new MarkovContext();
			contexts.put(top, current);
		}
		}
		return current;
	}

	/**
	 * returns a complete copy of the structure metadata of the class specified
	 * by the argument. This method is mostly used in the iterators in order to
	 * improve performance.
	 * @param name name of the class to retrieve structure information from
	 * @return A copy of the class's metadata
	 * @throws pt.ist.dap.structure.NoSuchPClassException when the specified
	 * class name does not exist
	 */
	public static PClass getPClassCopy(String name) throws NoSuchPClassException
	{
		return structMng.getPClassCopy(name);
	}

	/**
	 * returns a copy of the specified field's metadata.
	 * @param className name of the class which the field is part of
	 * @param fieldName name of the field
	 * @return the field's metadata
	 * @throws pt.ist.dap.structure.NoSuchPFieldException when the specified
	 * field name is not specified.
	 */
	public static PField getPFieldCopy(String className, String fieldName)
			throws NoSuchPFieldException
	{
		return structMng.getPFieldCopy(className, fieldName);
	}

	public static String getStatisticsDebugInfo()
	{
		String result = "";
		for (Context ctx : contexts.values())
		{
			result += "\n____________________________" + ctx.getStoredInfo() + "\n____________________________";
		}
		return result;
	}

	public static void doCalc()
	{
		StatisticsCalculator.doAll(contexts);
	}

	public static void writeStatisticsToCSV(String path)
	{
		Set<ContextInfo> infos = contexts.keySet();
		try
		{
			FileWriter f = new FileWriter(ensureDirs(path));
			BufferedWriter out = new java.io.BufferedWriter(f);
			out.write("Statistics File\n\n");
			// Three histograms in the order combined, previous, current. The loop below reads 10
			// buckets from each.
			int[][] hist = StatisticsCalculator.doAll(contexts);
			for (ContextInfo inf : infos)
			{
				Context ctx = contexts.get(inf);
				out.write("\n\n____________________\n" + inf.toCSVString());
				out.write("\n" + ctx.toCSVString());
			}
			out.write("\nglobal hist:,combined,prev,current\n");
			StatisticsCalculator.generateBayesian(hist[0], hist[1], hist[2]);
			for (int i = 0; i < 10; i++)
			{
				out.write("\n" + (i+1) + "," + hist[0][i] + "," + hist[1][i] + "," + hist[2][i]);
			}
			out.close();
			f.close();
		}catch (IOException ex)
		{
			Log.exception(ex, "SimpleContextManager::writeStatisticsToCSV");
		}

	}

	public static void writeMarkovToCSV(String path)
	{
		Set<ContextInfo> infos = contexts.keySet();
		try
		{
			// No directories are created here, so the parent directory must already exist.
			FileWriter f = new FileWriter(path);
			BufferedWriter out = new java.io.BufferedWriter(f);
			out.write("Statistics File\n\n");
			for (ContextInfo inf : infos)
			{
				Context ctx = contexts.get(inf);
				out.write("\n\n____________________\n" + inf.toCSVString());
				out.write("\n" + ctx.toCSVString());
			}

			out.close();
			f.close();
		}catch (IOException ex)
		{
			Log.exception(ex, "SimpleContextManager::writeMarkovToCSV");
		}

	}

	public static void writeMarkovMatrixToCSV(String path)
	{
		Set<ContextInfo> infos = contexts.keySet();
		try
		{
			FileWriter f = new FileWriter(path);
			BufferedWriter out = new java.io.BufferedWriter(f);
			out.write("Markov Matrix File\n\n");
			// Needs doMarkovChain to have run first. Until then markovMatrix is null.
			for (int i = 0; i < markovMatrix.length; i++)
			{
				String line = "";
				for (int j = 0; j < markovMatrix.length; j++)
				{
					line += "" + markovMatrix[i][j] + ",";
				}
				line += "\n";
				out.write(line);
			}
			String line = "\n\n\n\n";
			// Footer that maps each field to its row and column index.
			for (PField p : markovMatrixIds.keySet())
			{
				line += p.getName() + ","
						+ p.getClassName() + ","
						+ p.getSurroundingClassName() + ","
						+ markovMatrixIds.get(p) + "\n";
			}
			out.write(line);
			out.close();
			f.close();
		}catch (IOException ex)
		{
			Log.exception(ex, "SimpleContextManager::writeMarkovMatrixToCSV");
		}
	}

	private static double[][] markovMatrix;
	private static HashMap<PField, Integer> markovMatrixIds;

	public double[][] getMarkovMatrix()
	{
		return markovMatrix;
	}

	/**
	 * The indices must exist before filling, since each update looks them up, and filling must
	 * finish before normalising.
	 */
	public static void doMarkovChain()
	{
		//calculates markovMatrix size, and inits structure and assigns id's
		calcMarkovMatrixIndex();
		//populates matrix
		fillMarkovMatrix();
		//converges matrix into pij's
		calculateMarkovMatrix(10);
	}

	private static void calcMarkovMatrixIndex()
	{
		int i = 0;
		markovMatrixIds = new HashMap<PField, Integer>();
		for (PClass c : structMng.getAllPClasses())
		{
			for (PField f : c.getAllPFields())
			{
				// Indices run consecutively from 0 in structure iteration order. With n fields the
				// matrix is n by n.
				markovMatrixIds.put(f, i++);

			}
		}
		markovMatrix = new double[markovMatrixIds.size()][markovMatrixIds.size()];
	}

	private static void fillMarkovMatrix()
	{
		Set<ContextInfo> infos = contexts.keySet();
		for (ContextInfo inf : infos)
		{
			MarkovContext ctx = (MarkovContext)contexts.get(inf);
			ctx.updateMarkovChainMatrix();
		}
	}

	private static void calculateMarkovMatrix(int powTwo)
	{
		// Uniform share 1/n. With 4 fields it is 0.25.
		double auxVal = (double)1 / markovMatrix.length;
		double alpha = 0.8;
		for (int i = 0; i < markovMatrix.length; i++)
		{
			// Rows are the earlier field and columns the following field. Each column is scaled to
			// sum to 1, and a column with no counts becomes uniform.
			int columnSum = 0;
			for (int j = 0; j < markovMatrix.length; j++)
			{
				columnSum += markovMatrix[j][i];
			}
			if (columnSum == 0)
			{
				for (int j = 0; j < markovMatrix.length; j++)
				{
					markovMatrix[j][i] = auxVal;
				}
			}else
			{
				for (int j = 0; j < markovMatrix.length; j++)
				{
					markovMatrix[j][i] = markovMatrix[j][i] / columnSum;
				}
			}
			for (int j = 0; j < markovMatrix.length; j++)
			{
				// Mixes each entry with the uniform value while keeping the column sum at 1. With
				// n = 4 and p = 0.5: 0.8 × 0.5 + 0.2 × 0.25 = 0.45.
				markovMatrix[j][i] = (markovMatrix[j][i] * alpha) + (1.0 - alpha) * auxVal;
			}

		}
		// Below 2 the matrix is only normalised, not raised to a power.
		if (powTwo < 2)
		{
			return;
		}
		double[][] aux = new double[markovMatrix.length][markovMatrix.length];
		for (int i = 2; i <= powTwo; i++)
		{
			for (int x = 0; x < markovMatrix.length; x++)
			{
				for (int y = 0; y < markovMatrix.length; y++)
				{
					double temp = 0f;
					for (int z = 0; z < markovMatrix.length; z++)
					{
						// This computes aux = M × M, so each pass squares the current matrix.
						temp += markovMatrix[y][z] * markovMatrix[z][x];
					}
					aux[y][x] = temp;
				}
			}
			// The buffers are swapped so the old matrix holds the next product without a new
			// allocation. Every entry of aux is overwritten on each pass.
			double[][] swap = markovMatrix;
			markovMatrix = aux;
			aux = swap;
		}

	}

	public static void updateMarkovMatrix(PField from, PField to)
	{
		// A field missing from the index makes get return null, and unboxing it throws
		// NullPointerException. Lookups succeed only when PField equality matches the fields
		// passed in to the indexed ones.
		int x = markovMatrixIds.get(to);
		int y = markovMatrixIds.get(from);
		// Adds the following field's current read count, not 1.
		markovMatrix[y][x] += to.getCurrentReadCount();
	}

	// creates the parent directories of the given file path
	private static File ensureDirs(String filePathname) {
		File f = new File(filePathname);
		// The absolute form gives a parent even for a bare file name.
		f.getAbsoluteFile().getParentFile().mkdirs();
		return f;
	}
}
