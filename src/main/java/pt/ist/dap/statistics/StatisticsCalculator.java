/*
 * Computes how often the fields of persistent classes are read, as shares of their class's reads
 * (local) and of a grand total (global), each for previous, current and combined counts, and sorts
 * global shares into ten-bin histograms. The static min/max fields are shared state: the per-class
 * global methods widen them while computing shares, and the histogram methods take them as bin
 * bounds, so ranges must be reset and global shares computed before histograms are built. doAll
 * runs that order over a map of contexts. generateBayesian derives an adjusted histogram from
 * three such histograms using bin mid-points.
 */
package pt.ist.dap.statistics;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.structure.InstanceStructureManager;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.structure.StructureManager;

public class StatisticsCalculator
{
	/**
	 * Bounds of the combined global shares seen since the last reset; min starts at 1.0 and only
	 * falls through the update methods, and the prev and current mins below follow the same rule
	 * for their own counts.
	 */
	private static double minGlobHistRange;
	private static double prevMinGlobHistRange;
	private static double currentMinGlobHistRange;

	/**
	 * Upper bounds matching the mins above; each starts at 0.0 and only rises through the update
	 * methods.
	 */
	private static double maxGlobHistRange;
	private static double prevMaxGlobHistRange;
	private static double currentMaxGlobHistRange;

	/**
	 * Returns three ten-bin histograms: index 0 combined, 1 previous, 2 current. Three passes are
	 * needed because each global share divides by a total known only after the first pass, and the
	 * bins use ranges held in the static fields after the second pass.
	 */
	public static int[][] doAll(Map<ContextInfo, Context> contexts)
	{
		Set<ContextInfo> infos = contexts.keySet();
		int[][] res = new int[3][];
		long totalReads = 0;
		long totalPrevReads = 0;
		long totalCurrentReads = 0;

		// Global histograms
		resetGlobalHistRange();
		// Together with the call above, clears ranges left by an earlier run so they cannot shift
		// this run's bins.
		resetAllGlobalHistRanges();
		for (ContextInfo inf : infos)
		{
			Context ctx = contexts.get(inf);
			totalReads += ctx.calculateReads();
			totalPrevReads += ctx.calculatePrevReads();
			totalCurrentReads += ctx.calculateCurrentReads();
			ctx.calculateLocalRelReads();
		}

		for (ContextInfo inf : infos)
		{
			// Second pass: each context turns its reads into shares of the grand totals; the third
			// pass reads the ranges exactly as the static fields hold them after this loop.
			Context ctx = contexts.get(inf);
			ctx.calculateGlobalRelReads(totalReads);
			ctx.calculatePrevGlobalRelReads(totalPrevReads);
			ctx.calculateCurrentGlobalRelReads(totalCurrentReads);
		}

		// Generate global histograms
		int[] hist = new int[10];
		int[] prevHist = new int[10];
		int[] currentHist = new int[10];
		for (ContextInfo inf : infos)
		{
			Context ctx = contexts.get(inf);
			// Per-context partial histograms are added bin by bin into the three totals.
			int[] temp = ctx.generatePartialGlobalHistogram(minGlobHistRange, maxGlobHistRange);
			int[] prevTemp = ctx.generatePartialPrevGlobalHistogram(prevMinGlobHistRange, prevMaxGlobHistRange);
			int[] currentTemp = ctx.generatePartialCurrentGlobalHistogram(currentMinGlobHistRange, currentMaxGlobHistRange);
			for (int i = 0; i < 10; i++)
			{
				hist[i] += temp[i];
				prevHist[i] += prevTemp[i];
				currentHist[i] += currentTemp[i];
			}
		}
		res[0] = hist;
		res[1] = prevHist;
		res[2] = currentHist;

		return res;
	}

	public static void resetGlobalHistRange()
	{
		// Inverted starting range, min 1.0 above max 0.0, so the first update with shares between
		// 0 and 1 replaces both bounds.
		minGlobHistRange = 1.0;
		maxGlobHistRange = 0.0;
	}

	public static void resetAllGlobalHistRanges()
	{
		prevMinGlobHistRange = 1.0;
		currentMinGlobHistRange = 1.0;
		prevMaxGlobHistRange = 0.0;
		currentMaxGlobHistRange = 0.0;
	}

	public static void updateGlobalHistogramRange(double min, double max)
	{
		// Only widens the range: 0.2 to 0.6 updated with 0.1 and 0.5 becomes 0.1 to 0.6.
		if (min < minGlobHistRange)
			minGlobHistRange = min;
		if (max > maxGlobHistRange)
			maxGlobHistRange = max;
	}

	public static void updatePrevGlobalHistogramRange(double min, double max)
	{
		if (min < prevMinGlobHistRange)
			prevMinGlobHistRange = min;
		if (max > prevMaxGlobHistRange)
			prevMaxGlobHistRange = max;
	}

	public static void updateCurrentGlobalHistogramRange(double min, double max)
	{
		if (min < currentMinGlobHistRange)
			currentMinGlobHistRange = min;
		if (max > currentMaxGlobHistRange)
			currentMaxGlobHistRange = max;
	}

	/**
	 * Widens the prev and current pairs together and leaves the combined pair alone; the arguments
	 * come as both minima first, then both maxima.
	 */
	public static void updateAllGlobalHistogramRange(double prevMin, double currentMin, double prevMax, double currentMax)
	{
		if (prevMin < prevMinGlobHistRange)
			prevMinGlobHistRange = prevMin;
		if (currentMin < currentMinGlobHistRange)
			currentMinGlobHistRange = currentMin;
		if (prevMax > prevMaxGlobHistRange)
			prevMaxGlobHistRange = prevMax;
		if (currentMax > currentMaxGlobHistRange)
			currentMaxGlobHistRange = currentMax;
	}

	public static double getMinGlobHistRange()
	{
		return minGlobHistRange;
	}

	public static double getMaxGlobHistRange()
	{
		return maxGlobHistRange;
	}

	public static void calculateLocalRelReads(long readCount, long prevReadCount, long currentReadCount, StructureManager mng)
	{
		// The StructureManager and InstanceStructureManager overloads both pass their class list
		// to the same private method, so both get identical treatment.
		calculateLocalRelReads(readCount, prevReadCount, currentReadCount, mng.getAllPClasses());
	}

	public static void calculateLocalRelReads(long readCount, long prevReadCount, long currentReadCount, InstanceStructureManager mng)
	{
		calculateLocalRelReads(readCount, prevReadCount, currentReadCount, mng.getAllPClasses());
	}

	private static void calculateLocalRelReads(long readCount, long prevReadCount, long currentReadCount, List<PClass> classes)
	{
		for (PClass cls : classes)
		{
			// Each helper call also stores per-field local shares as a side effect; its return
			// value, the class's read total, is divided by the given count. A class total of 25
			// over a count of 100 gives 0.25; a zero count gives Infinity, or NaN when the class
			// total is also zero.
			double lRR = ((double)calculateLocalRelReads(cls))/readCount;
			double pLRR = ((double)calculatePrevLocalRelReads(cls))/prevReadCount;
			double cLRR = ((double)calculateCurrentLocalRelReads(cls))/currentReadCount;
			cls.updateRelReads(lRR, pLRR, cLRR);
		}
	}

	public static void calculateGlobalRelReads(long totalReads, StructureManager mng)
	{
		calculateGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	public static void calculateGlobalRelReads(long totalReads, InstanceStructureManager mng)
	{
		calculateGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	private static void calculateGlobalRelReads(long totalReads, List<PClass> classes)
	{
		// Each class widens the shared combined range as it goes.
		for (PClass cls : classes)
			calculateGlobalRelReads(totalReads, cls);
	}

	public static void calculatePrevGlobalRelReads(long totalReads, StructureManager mng)
	{
		calculatePrevGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	public static void calculatePrevGlobalRelReads(long totalReads, InstanceStructureManager mng)
	{
		calculatePrevGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	private static void calculatePrevGlobalRelReads(long totalReads, List<PClass> classes)
	{
		for (PClass cls : classes)
			calculatePrevGlobalRelReads(totalReads, cls);
	}

	public static void calculateCurrentGlobalRelReads(long totalReads, StructureManager mng)
	{
		calculateCurrentGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	public static void calculateCurrentGlobalRelReads(long totalReads, InstanceStructureManager mng)
	{
		calculateCurrentGlobalRelReads(totalReads, mng.getAllPClasses());
	}

	private static void calculateCurrentGlobalRelReads(long totalReads, List<PClass> classes)
	{
		for (PClass cls : classes)
			calculateCurrentGlobalRelReads(totalReads, cls);
	}

	public static int[] generatePartialGlobalHistogram(double minRange, double maxRange, StructureManager mng)
	{
		return generatePartialGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	public static int[] generatePartialGlobalHistogram(double minRange, double maxRange, InstanceStructureManager mng)
	{
		return generatePartialGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	private static int[] generatePartialGlobalHistogram(double minRange, double maxRange, List<PClass> classes)
	{
		// Index i counts fields whose bin number is i+1; per-class arrays are added element by
		// element.
		int[] res = new int[10];
		for (PClass cls : classes)
		{
			int[] temp = generatePartialGlobalHistogram(minRange, maxRange, cls);
			for (int i = 0; i < 10; i++)
				res[i] += temp[i];
		}
		return res;
	}

	public static int[] generatePartialPrevGlobalHistogram(double minRange, double maxRange, StructureManager mng)
	{
		return generatePartialPrevGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	public static int[] generatePartialPrevGlobalHistogram(double minRange, double maxRange, InstanceStructureManager mng)
	{
		return generatePartialPrevGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	private static int[] generatePartialPrevGlobalHistogram(double minRange, double maxRange, List<PClass> classes)
	{
		int[] res = new int[10];
		for (PClass cls : classes)
		{
			int[] temp = generatePartialPrevGlobalHistogram(minRange, maxRange, cls);
			for (int i = 0; i < 10; i++)
				res[i] += temp[i];
		}
		return res;
	}

	public static int[] generatePartialCurrentGlobalHistogram(double minRange, double maxRange, StructureManager mng)
	{
		return generatePartialCurrentGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	public static int[] generatePartialCurrentGlobalHistogram(double minRange, double maxRange, InstanceStructureManager mng)
	{
		return generatePartialCurrentGlobalHistogram(minRange, maxRange, mng.getAllPClasses());
	}

	private static int[] generatePartialCurrentGlobalHistogram(double minRange, double maxRange, List<PClass> classes)
	{
		int[] res = new int[10];
		for (PClass cls : classes)
		{
			int[] temp = generatePartialCurrentGlobalHistogram(minRange, maxRange, cls);
			for (int i = 0; i < 10; i++)
				res[i] += temp[i];
		}
		return res;
	}

	/**
	 * Two passes, since the class total must be known before any field's share. The combined share
	 * uses previous plus current reads: fields with 3+1 and 2+2 reads give a total of 8 and shares
	 * 0.5 and 0.5. With no reads the cast keeps the division floating, so every share is NaN.
	 * Returns the int total.
	 */
	public static int calculateLocalRelReads(PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		int totalReads = 0;
		for (PField f : pfields)
		{
			totalReads += f.getCurrentReadCount();
			totalReads += f.getPrevReadCount();
		}
		for (PField f : pfields)
		{
			double d = ((double)(f.getCurrentReadCount()+f.getPrevReadCount()))/totalReads;
			f.setLocalRelRead(d);
		}
		return totalReads;
	}


	/**
	 * Same pattern with previous reads only; the total is held as a double so the division is
	 * floating, and it is cast back to int on return.
	 */
	public static int calculatePrevLocalRelReads(PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double totalReads = 0;
		for (PField f : pfields)
			totalReads += f.getPrevReadCount();
		for (PField f : pfields)
		{
			double d = f.getPrevReadCount()/totalReads;
			f.setPrevLocalRelRead(d);
		}
		return (int)totalReads;
	}

	/**
	 * Current-read counterpart of the method above, with the same NaN result when the class has no
	 * current reads.
	 */
	public static int calculateCurrentLocalRelReads(PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double totalReads = 0;
		for (PField f : pfields)
			totalReads += f.getCurrentReadCount();
		for (PField f : pfields)
		{
			double d = f.getCurrentReadCount()/totalReads;
			f.setCurrentLocalRelRead(d);
		}
		return (int)totalReads;

	}

	/**
	 * Sets both previous and current local shares in one walk and returns their sums, index 0
	 * previous and index 1 current. With any reads each sum is 1.0 up to rounding; with none it is
	 * NaN.
	 */
	public static double[] calculateAllLocalRelReads(PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double[] res = new double[2];
		double totalCurrentReads = 0;
		double totalPrevReads = 0;
		double totalCurrentRelReads = 0;
		double totalPrevRelReads = 0;
		for (PField f : pfields)
		{
			totalCurrentReads += f.getCurrentReadCount();
			totalPrevReads += f.getPrevReadCount();
		}
		for (PField f : pfields)
		{
			double currentD = f.getCurrentReadCount()/totalCurrentReads;
			double prevD = f.getPrevReadCount()/totalPrevReads;
			f.setCurrentLocalRelRead(currentD);
			f.setPrevLocalRelRead(prevD);
			totalCurrentRelReads += currentD;
			totalPrevRelReads += prevD;
		}
		res[0] = totalPrevRelReads;
		res[1] = totalCurrentRelReads;
		return res;
	}

	/**
	 * Local min and max start inverted like the static range, so a class without fields reports
	 * 1.0 and 0.0 and leaves the shared range unchanged. Shares of 0.02 and 0.07 report a range of
	 * 0.02 to 0.07.
	 */
	public static void calculateGlobalRelReads(long totalReads, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double min = 1.0;
		double max = 0.0;
		for (PField f : pfields)
		{
			double val = ((double)(f.getCurrentReadCount()+f.getPrevReadCount()))/totalReads;
			f.setGlobalRelRead(val);
			if (val < min)
				min = val;
			if (val > max)
				max = val;
		}
		updateGlobalHistogramRange(min, max);
	}

	/**
	 * Previous-read counterpart; it feeds only the prev range.
	 */
	public static void calculatePrevGlobalRelReads(long totalReads, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double min = 1.0;
		double max = 0.0;
		for (PField f : pfields)
		{
			double val = ((double)f.getPrevReadCount())/totalReads;
			f.setPrevGlobalRelRead(val);
			if (val < min)
				min = val;
			if (val > max)
				max = val;
		}
		updatePrevGlobalHistogramRange(min, max);
	}

	/**
	 * Current-read counterpart; it feeds only the current range.
	 */
	public static void calculateCurrentGlobalRelReads(long totalReads, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		double min = 1.0;
		double max = 0.0;
		for (PField f : pfields)
		{
			double val = ((double)f.getCurrentReadCount())/totalReads;
			f.setCurrentGlobalRelRead(val);
			if (val < min)
				min = val;
			if (val > max)
				max = val;
		}
		updateCurrentGlobalHistogramRange(min, max);
	}

	/**
	 * Fields whose local bin number is 0 or below are skipped; bins 1 to 10 land at indices 0 to
	 * 9.
	 */
	public static int[] generateLocalHistogram(PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		int[] res = new int[10];
		for (PField f : pfields)
		{
			int hCls = f.getLocalHistClass();
			if (hCls > 0)
				res[hCls-1]++;
		}
		return res;
	}

	/**
	 * Covers one class, so callers add these arrays element by element; each field picks its own
	 * bin from the bounds given.
	 */
	public static int[] generatePartialGlobalHistogram(double minRange, double maxRange, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		int[] res = new int[10];
		for (PField f : pfields)
		{
			int hCls = f.getGlobalHistClass(minRange, maxRange);
			if (hCls > 0)
				res[hCls-1]++;
		}
		return res;
	}

	public static int[] generatePartialPrevGlobalHistogram(double minRange, double maxRange, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		int[] res = new int[10];
		for (PField f : pfields)
		{
			int hCls = f.getPrevGlobalHistClass(minRange, maxRange);
			if (hCls > 0)
				res[hCls-1]++;
		}
		return res;
	}

	public static int[] generatePartialCurrentGlobalHistogram(double minRange, double maxRange, PClass cls)
	{
		List<PField> pfields = cls.getAllPFields();
		int[] res = new int[10];
		for (PField f : pfields)
		{
			int hCls = f.getCurrentGlobalHistClass(minRange, maxRange);
			if (hCls > 0)
				res[hCls-1]++;
		}
		return res;
	}

	/**
	 * Treats each ten-bin histogram as a distribution over the bin mid-points and returns a
	 * rescaled copy of the combined histogram.
	 */
	public static double[] generateBayesian(int[] combined, int[] prev, int[] current)
	{
		double[] bayesian = new double[10];

		double[][] intermComb = new double[2][10];
		double[][] intermPrev = new double[2][10];
		double[][] intermCurrent = new double[2][10];
		double[][] intermBayesian = new double[2][10];

		int combinedSum = 0;
		int prevSum = 0;
		int currentSum = 0;
		int bayesianSum = 0;

		double combinedMidSum = 0;
		double combinedMid2Sum = 0;
		double prevMidSum = 0;
		double prevMid2Sum = 0;
		double currentMidSum = 0;
		double currentMid2Sum = 0;
		double bayesianMidSum = 0;
		double bayesianMid2Sum = 0;

		double[][] mids = generateMidValues();

		double combinedMean = 0;
		double prevMean = 0;
		double currentMean = 0;
		double approximatedBayesianMean = 0;
		double combinedVariance = 0;
		double prevVariance = 0;
		double currentVariance = 0;
		double approximatedBayesianVariance = 0;

		// Bayesian
		double calibFactor = 1;
		double kVar = 0;
		double expectedBayesianMean = 0;
		double expectedBayesianVariance = 0;
		double expectedBayesianVariance2 = 0;
		double sigma = 0;

		// weighted sums of mid values and squared mid values for combined, prev and current
		for (int i = 0; i < 10; i++)
		{
			// Row 0 of mids is the mid-point and row 1 its square, so these loops build
			// count-weighted sums of x and x squared for each histogram.
			intermComb[0][i] = mids[0][i] * combined[i];
			intermComb[1][i] = mids[1][i] * combined[i];
			combinedMidSum += intermComb[0][i];
			combinedMid2Sum += intermComb[1][i];

			intermPrev[0][i] = mids[0][i] * prev[i];
			intermPrev[1][i] = mids[1][i] * prev[i];
			prevMidSum += intermPrev[0][i];
			prevMid2Sum += intermPrev[1][i];

			intermCurrent[0][i] = mids[0][i] * current[i];
			intermCurrent[1][i] = mids[1][i] * current[i];
			currentMidSum += intermCurrent[0][i];
			currentMid2Sum += intermCurrent[1][i];

			combinedSum += combined[i];
			prevSum += prev[i];
			currentSum += current[i];
		}

		// calculate means
		combinedMean = combinedMidSum/combinedSum;
		// Each mean is a double sum divided by an int count, so an empty histogram gives NaN;
		// combinedMean above follows the same rule.
		prevMean = prevMidSum/prevSum;
		currentMean = currentMidSum/currentSum;

		// calculate variance from mean and x^2
		combinedVariance = (combinedMid2Sum/combinedSum) - (combinedMean*combinedMean);
		// Variance is the mean of x squared minus the squared mean: two fields in the bin with
		// mid-point 0.15 give a mean of 0.15, a mean square of 0.0225 and a variance of 0.
		prevVariance = (prevMid2Sum/prevSum) - (prevMean*prevMean);
		currentVariance = (currentMid2Sum/currentSum) - (currentMean*currentMean);

		// Calculate Expected values
		sigma = prevVariance;
		// With sigma equal to prevVariance, the mean reduces to (n*currentMean + prevMean)/(n+1),
		// where n is currentSum, and the variance to prevVariance/(n+1). With n 3, current mean
		// 0.5 and prev mean 0.1 this gives 0.4; a prev variance of 0.04 gives 0.01, so
		// expectedBayesianVariance2 is 0.05.
		expectedBayesianMean = (currentSum*currentMean*prevVariance + prevMean*sigma) / (currentSum*prevVariance + sigma);
		expectedBayesianVariance = (prevVariance*sigma) / (currentSum*prevVariance + sigma);
		expectedBayesianVariance2 = (expectedBayesianVariance + sigma);

		// Ratio used to scale each bin: a combined variance of 0.1 over 0.05 gives 2.
		kVar = combinedVariance / expectedBayesianVariance2;

		// Calculate Approximation
		for (int i = 0; i < 10; i++)
		{
			// Subtracts calibFactor 1 from each count and divides by kVar, clamping negatives to
			// 0: a count of 5 with kVar 2 gives 2.0, and a count of 0 gives 0.
			bayesian[i] = (combined[i] - calibFactor)/ kVar;
			if (bayesian[i] < 0)
				bayesian[i] = 0;

			intermBayesian[0][i] = mids[0][i] * bayesian[i];
			intermBayesian[1][i] = mids[1][i] * bayesian[i];
			bayesianMidSum += intermBayesian[0][i];
			bayesianMid2Sum += intermBayesian[1][i];

			bayesianSum += bayesian[i];
		}

		approximatedBayesianMean = bayesianMidSum/bayesianSum;
		approximatedBayesianVariance = (bayesianMid2Sum/bayesianSum) - (approximatedBayesianMean*approximatedBayesianMean);


		return bayesian;
	}

	/**
	 * Row 0 holds the mid-points 0.05, 0.15 through 0.95 of ten equal bins over 0 to 1, and row 1
	 * their squares, such as 0.0025 for the first bin.
	 */
	public static double[][] generateMidValues()
	{
		double[][] res = new double[2][10];
		for (int i = 0; i < 10; i++)
		{
			res[0][i] = ((i+1.0)*0.1)-0.05;
			res[1][i] = res[0][i]*res[0][i];
		}
		return res;
	}

}
