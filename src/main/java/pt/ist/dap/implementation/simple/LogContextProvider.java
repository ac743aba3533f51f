/*
 * Keeps a map from ContextInfo to Context and records statistics events as text in ten
 * per-thread-bucket logs. The map starts with a context under SimpleInfo("default","default"), and
 * findContext creates one for any new id. Read events and context enter and exit events become
 * strings that start with a numeric code and join their parts with underscores. Each string goes
 * to the front of the list chosen by the calling thread's id modulo ten, under that list's lock,
 * so each list holds its newest entry first. getContext, contains and addContext work on the map
 * directly.
 */
package pt.ist.dap.implementation.simple;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.util.Log;

/**
 * The Class LogContextProvider.
 */
public class LogContextProvider extends ContextProvider {

	/** The contexts. */
	private final HashMap<ContextInfo, Context> contexts;

	/** The context class. */
	private final Class contextClass;

	/** Event logs, one list per bucket of thread ids. */
	private final LinkedList<String>[] logs;

	/**
	 * Number of log buckets. A thread writes to logs[threadId % 10], so threads whose ids differ
	 * by a multiple of ten, such as 3 and 13, share one list and one lock.
	 */
	private static final int stackArraySize = 10;

	/**
	 * Codes written at the start of each log entry: a read of field "f" in class "A", counted
	 * twice, is logged as "1_A_f_2"; entering a context is logged as 3 and leaving it as 4.
	 */
	private static final int UPD_READ_STAT = 1;
	private static final int UPD_WRITE_STAT = 2;
	private static final int UPD_CTX_STAT = 3;
	private static final int REM_CTX_STAT = 4;
	
	/** Default simple context of this provider. */
	private Context defaultContext;
	
	/**
	 * Instantiates a new log context provider.
	 * 
	 * @param ctxClass
	 *            the ctx class
	 */
	public LogContextProvider(final Class ctxClass) {
		// The default context is stored in the map and kept in defaultContext, so
		// getDefaultContext and a map lookup of the default key give the same object.
		contexts = new HashMap<ContextInfo, Context>();
		defaultContext = new SimpleContext();
		contexts.put(new SimpleInfo("default", "default"), defaultContext);

		this.contextClass = ctxClass;
		// Java cannot create a generic array directly, so the array is made through reflection and
		// cast. Every slot is then filled so the logging methods never find a null list.
		this.logs = (LinkedList<String>[]) Array.newInstance(
				LinkedList.class, stackArraySize);
		for (int i = 0; i < stackArraySize; i++) {
			logs[i] = new LinkedList<String>();
		}
	}

	/**
	 * Instantiates a new log context provider.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param ctxClass
	 *            the ctx class
	 */
	public LogContextProvider(final HashMap<ContextInfo, Context> ctx,
			final Class ctxClass) {
		// The caller's map is stored as given, so changes made through this provider and through
		// the caller's reference act on the same map.
		this.contexts = ctx;
		// The key is a new SimpleInfo instance, so an existing default entry is found only through
		// SimpleInfo's equals and hashCode. If none is found, a fresh SimpleContext is added so
		// that the lookup on the next line never yields null.
		if (!contexts.containsKey(new SimpleInfo("default", "default"))) {
			contexts.put(new SimpleInfo("default", "default"), new SimpleContext());
		}
		defaultContext = contexts.get(new SimpleInfo("default", "default"));

		this.contextClass = ctxClass;
		this.logs = (LinkedList<String>[]) Array.newInstance(
				LinkedList.class, stackArraySize);
		for (int i = 0; i < stackArraySize; i++) {
			logs[i] = new LinkedList<String>();
		}
	}

	@Override
	public void init() {
		throw new Error("LogContextProvider::init() not yet implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#updateReadStatistics(java.lang.
	 * String, java.lang.String, int)
	 */
	@Override
	public final void updateReadStatistics(final String className,
			final String fieldName, final int times) {
		// The thread id is cast to int and reduced modulo ten to pick the bucket. Locking that one
		// list keeps concurrent addFirst calls from threads that share the bucket from
		// interleaving.
		int threadId = (int) Thread.currentThread().getId();
		synchronized (this.logs[threadId % stackArraySize]) {
		this.logs[threadId % stackArraySize].addFirst(UPD_READ_STAT + "_"
				+ className + "_" + fieldName + "_" + times);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#updateReadStatisticsFenix(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final void updateReadStatisticsFenix(final String className,
			final String fieldName, final String id) {
		try {
			Context ctx;
			// With an id, findContext returns that id's context or creates it. The read is counted
			// once, whatever the caller's field access count would have been.
			if (id != null) {
				ctx = findContext(id);
			} else {
				ctx = getCurrentContext();
			}
			ctx.updateReadStatistics(className, fieldName, 1);
		} catch (Exception ex) {
			// Exceptions are logged and printed and are not rethrown, so a failed update is
			// dropped.
			Log.exception(ex,
					"SimpleContextProvider::updateReadStatisticsFenix");
			ex.printStackTrace();
		}
	}
	
	@Override
	public final void updateReadStatisticsWithoutContext(final String className,
			final String fieldName) {
		throw new Error("LogContextProvider::updateReadStatisticsWithoutContext not implemented yet.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#updateWriteStatistics(java.lang.
	 * String, java.lang.String, int)
	 */
	@Override
	public final void updateWriteStatistics(final String className,
			final String fieldName, final int times) {
		try {
			Context ctx;
			ctx = getCurrentContext();
			ctx.updateWriteStatistics(className, fieldName, times);
		} catch (Exception ex) {
			Log.exception(ex, "SimpleContextProvider::updateWriteStatistics");
		}
	}

	@Override
	public final void updateWriteStatisticsWithoutContext(final String className,
			final String fieldName) {
		throw new Error("LogContextProvider::updateWriteStatisticsWithoutContext not implemented yet.");
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.ist.dap.context.ContextProvider#updateContextStatistics(java.lang.String
	 * )
	 */
	@Override
	public void updateContextStatistics(final String methodName) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#findContext(java.lang.String)
	 */
	@Override
	public Context findContext(final String id) {
		// Get-or-create runs under the map's lock, so two threads asking for the same new id
		// receive one shared context. The id is used for both parts of the SimpleInfo key, so
		// findContext("42") keeps returning the context stored under SimpleInfo("42","42").
		Context context = null;
		ContextInfo inf = new SimpleInfo(id, id);
		synchronized (contexts) {
		if (contexts.containsKey(inf)) {
			context = contexts.get(inf);
		} else {
			context = new SimpleContext();
			contexts.put(inf, context);
		}
		}
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#getContext(pt.ist.dap.context.ContextInfo)
	 */
	@Override
	public final Context getContext(ContextInfo inf) {
		// A direct map read: an unknown key returns null, whereas findContext would create a
		// context for it.
		return this.contexts.get(inf);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#getContexts()
	 */
	@Override
	public final AbstractMap<ContextInfo, Context> getContexts() {
		// Returns the live map itself, so callers see later additions and can change its contents.
		return contexts;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.ist.dap.context.ContextProvider#addContext(pt.ist.dap.context.ContextInfo
	 * , pt.ist.dap.context.Context)
	 */
	@Override
	public final void addContext(ContextInfo inf, Context ctx) {
		contexts.put(inf, ctx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#contains(pt.ist.dap.context.ContextInfo)
	 */
	@Override
	public final boolean contains(ContextInfo inf) {
		return contexts.containsKey(inf);
	}

	public final void addContextInfo(ContextInfo inf) {
		
		// Writes code 3 followed by the info's toString() to this thread's bucket.
		// removeContextInfo writes a bare "4", so each enter entry and its matching exit entry
		// both sit in the calling thread's bucket.
		int threadId = (int) Thread.currentThread().getId();
		synchronized (this.logs[threadId % stackArraySize]) {
		this.logs[threadId % stackArraySize].addFirst(UPD_CTX_STAT + "_"
				+ inf.toString());
		}
	}

	public final void removeContextInfo() {
		
		int threadId = (int) Thread.currentThread().getId();
		synchronized (this.logs[threadId % stackArraySize]) {
		this.logs[threadId % stackArraySize].addFirst(REM_CTX_STAT + "");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pt.ist.dap.context.ContextProvider#getCurrentContext()
	 */
	@Override
	public final Context getCurrentContext() {
		
		int threadId = (int) Thread.currentThread().getId();
		
		throw new Error(
				"LogContextProvider::notImplementedYetMethod::getCurrentContext");
	}

	@Override
	public final Context getDefaultContext() {
		return defaultContext;
	}
	
	public ContextInfo getSurroundingContextInfo() {
		return null;
	}

	public String getDebug() {

		return "SimpleContextProvider::getDebug...WIP";
	}

	public String getFrequenciesInfo() {
		return "";
	}

	@Override
	public Object clone() {
		throw new Error(
				"clone() method of LogContextProvider has not been implemented yet!");
	}

}
