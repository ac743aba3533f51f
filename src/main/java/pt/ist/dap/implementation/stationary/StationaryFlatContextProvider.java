package pt.ist.dap.implementation.stationary;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.util.Log;

/**
 * Keeps one Context per ContextInfo, plus a default context stored under defaultContextInfo. A
 * thread's current context is found from its registered ContextInfo in threadContextInfos, or else
 * from its slot in threadContexts.
 */
public class StationaryFlatContextProvider extends ContextProvider{

    private final HashMap<ContextInfo, Context> contexts;
    private final HashMap<ContextInfo, StationaryContextData> contextData;
    private final Class contextClass;
    /**
     * Thread ids are reduced modulo this size to pick a slot, so threads 3 and 53 share slot 3.
     */
    private static final int threadContextArraySize = 50;
    /**
     * The array's runtime component type is SimpleInfo, so storing any other ContextInfo
     * implementation throws ArrayStoreException.
     */
    private ContextInfo[] threadContexts = (ContextInfo[])Array.newInstance(SimpleInfo.class, threadContextArraySize);
    private Context defaultContext;
    // the context of each thread inside a context, so that no two threads share one
    private final ConcurrentHashMap<Integer, ContextInfo> threadContextInfos = new ConcurrentHashMap<Integer, ContextInfo>();
    /**
     * This is static and shared by every instance, and the first constructor replaces it with a
     * new instance. Every lookup of the default context goes through this key.
     */
    private static ContextInfo defaultContextInfo = new SimpleInfo("default","default");
    
    private static final long serialVersionUID = 7526471155632776147L;    

    /**
    * This constructs an instance of the StationaryFlatContextProvider. A Map of <ContextId,Context> is created and a default Context
    * is added with ContextId = "default". It will be used by mapped objects outside context scopes and for objects not initialized
    * from a context scope. (e.g.: testScenario)
    * @pre ctxClass != null
    */
    public StationaryFlatContextProvider(Class ctxClass)
    {
        contexts = new HashMap<ContextInfo, Context>();
        contextData = new HashMap<ContextInfo, StationaryContextData>();
        defaultContext = new StationaryContext();
        defaultContextInfo = new SimpleInfo("default","default");
        contexts.put(defaultContextInfo, defaultContext);
        contextClass = ctxClass;
        threadContexts = (ContextInfo[])Array.newInstance(SimpleInfo.class, threadContextArraySize);
        
        // Every slot starts at the default info, so a thread that never registered an info
        // resolves to the default context.
        for(int i=0; i< threadContextArraySize; i++)
            threadContexts[i] = defaultContextInfo;
    }

    /**
    * This constructs an instance of the StationaryFlatContextProvider, replacing the two structures for storing the contexts.
    * @pre ctx != null && ctxData != null && ctxClass != null
    * @post contexts = ctx && contextData = ctxData
    */
    @SuppressWarnings("unchecked") //stacks array
    public StationaryFlatContextProvider(HashMap<ContextInfo, Context> ctx,
                                          HashMap<ContextInfo, StationaryContextData> ctxData, 
                                          Class ctxClass)
    {
        contexts = ctx;
        // A supplied map that lacks the default entry gets one, so defaultContext is not null
        // after this constructor.
        if (!contexts.containsKey(defaultContextInfo))
            contexts.put(defaultContextInfo, new StationaryContext());
        defaultContext = contexts.get(defaultContextInfo);
        // The maps are kept by reference, not copied, so changes made through this provider are
        // visible to the caller's maps and the other way round.
        contextData = ctxData;
        contextClass = ctxClass;
        threadContexts = (ContextInfo[])Array.newInstance(SimpleInfo.class, threadContextArraySize);
        
        for(int i=0; i< threadContextArraySize; i++)
            threadContexts[i] = defaultContextInfo;
    }
    
    /**   
    * This is a Clone constructor. It fills the two structures for storing contexts and related data with clones of
    * the given ones, and points every thread slot at the default context info.
    * @pre contexts != null && ctxData != null
    */
    @SuppressWarnings("unchecked") //stacks array
    private StationaryFlatContextProvider(HashMap<ContextInfo, Context> contexts,
                                          HashMap<ContextInfo, StationaryContextData> ctxData, 
                                          Class contextClass, ContextInfo[] threadContexts)
    {
        HashMap<ContextInfo, Context> tempContexts = new HashMap<ContextInfo, Context> ();
        HashMap<ContextInfo, StationaryContextData> tempCtxData = new HashMap<ContextInfo, StationaryContextData> ();
        ContextInfo[] stacks = (ContextInfo[])Array.newInstance(SimpleInfo.class, threadContextArraySize);
        
        Set<ContextInfo> keys = contexts.keySet();
        // Both keys and values are cloned, so the new provider shares no ContextInfo or Context
        // with the source maps.
        for (ContextInfo inf: keys)
            tempContexts.put((ContextInfo) inf.clone(), (Context) contexts.get(inf).clone());
        keys = ctxData.keySet();
        for (ContextInfo inf: keys)
            tempCtxData.put((ContextInfo) inf.clone(), (StationaryContextData) ctxData.get(inf).clone());
        
        this.contexts = tempContexts;
        // This relies on a cloned default key being equal to defaultContextInfo under equals and
        // hashCode, otherwise the get returns null.
        defaultContext = tempContexts.get(defaultContextInfo);
        contextData = tempCtxData;
        this.contextClass = contextClass;
        
        // Thread positions are not carried over, so every thread in the clone starts outside any
        // context. threadContextInfos also starts empty through its field initializer.
        for(int i=0; i< threadContextArraySize; i++)
            stacks[i] = defaultContextInfo;
        
        this.threadContexts = stacks;
        
        System.out.println("________________________________________________new StationaryContextProvider contexts "+this.contexts.size()+" old was "+contexts.size());
    }        
    
    /** 
    * Resets every thread slot to the default context info.
    */
    public final void init(){
        // Both the slots and the per-thread registrations must be cleared, because a registration
        // takes precedence over a slot.
        for(int i=0; i< threadContextArraySize; i++)
            threadContexts[i] = defaultContextInfo;
        threadContextInfos.clear();
    }
    
    /**
     * This is called by ContextInstrumented methods implementation to register that a Context Instrumented Method is used in a particular
     * field. An instance is obtained through the getCurrentContext method and the responsability to update the Statistics
     * is delegated to that slice.
     */
    public final void updateReadStatistics(String className, String fieldName, int times){
    	// Failures are logged and swallowed, so collecting statistics never throws into the
    	// instrumented caller.
    	try {
    		Context ctx = getCurrentContext();
        	ctx.updateReadStatistics(className,fieldName, times);
        }
        catch(Exception ex){
			Log.exception(ex, "StationaryContextProvider::updateReadStatistics");
			ex.printStackTrace();
        }
    }

    public final void updateReadStatisticsFenix(String className, String fieldName, String id){
        try {
            Context ctx;
            // With an id, the read is charged to that id's context, which is created if absent.
            // Without one, it is charged to the calling thread's current context.
            if (id != null) ctx = findContext(id);
            else ctx = getCurrentContext();
            ctx.updateReadStatistics(className, fieldName, 1);
        }
        catch(Exception ex){
			Log.exception(ex, "StationaryContextProvider::updateReadStatisticsFenix");
			ex.printStackTrace();
        }
    }
    
    public final void updateReadStatisticsWithoutContext (String className, String fieldName){
    	try {
    		// This always charges the default context, whatever context the thread is in.
    		Context ctx = getDefaultContext();
        	ctx.updateReadStatistics(className,fieldName,1);
        }
        catch(Exception ex){
			Log.exception(ex, "StationaryContextProvider::updateReadStatisticsWithoutContext");
			ex.printStackTrace();
        }
    }

    /**
     * This is called by ContextInstrumented methods implementation to register that a Context Instrumented Method is used in a particular
     * field. An instance is obtained through the getCurrentContext method and the responsability to update the Statistics
     * is delegated to that slice.
     */
    public final void updateWriteStatistics(String className, String fieldName, int times){
        try {
            Context ctx = getCurrentContext();
            ctx.updateWriteStatistics(className, fieldName, times);
        }
        catch(Exception ex){
            Log.exception(ex, "StationaryContextProvider::updateWriteStatistics");
        }
    }
    
    /*
    * Registers a write in the default context, for fields whose objects do not participate in contexts.
    */
    public final void updateWriteStatisticsWithoutContext(String className, String fieldName){
        try {
            Context ctx = getDefaultContext();
            ctx.updateWriteStatistics(className,fieldName,1);
        }
        catch(Exception ex){
            Log.exception(ex, "StationaryContextProvider::updateReadStatisticsWithoutContext");
            ex.printStackTrace();
        }
    }

    public void updateContextStatistics(String methodName){
        System.out.println("beep! "+ methodName);
    }

    /**
    * This method searches for the Context associated with an id in the Map structure, creating and storing a new
    * Context if none exists yet.
    * @pre id!=null
    */
    public Context findContext(String id)
    {
        Context context = null;
        // Id and name are both set to id, so this finds the same entry as any SimpleInfo built the
        // same way.
        ContextInfo inf = new SimpleInfo(id,id);
        
        // The check and the insert run under one lock on contexts, so two threads asking for the
        // same new id get the same Context. getCurrentContext takes the same lock.
        synchronized (contexts) {
        if (contexts.containsKey(inf)) context = contexts.get(inf);
        else {context = new StationaryContext();contexts.put(inf, context);}
        }
        
        return context;
    }

    /**
    * This method accesses a Context from the internal Map structure.
    */
    public final Context getContext(ContextInfo inf)
    {
        return contexts.get(inf);
    }
    
    /**
    * This method accesses the Map structure of contexts.
    */
    public final AbstractMap<ContextInfo, Context> getContexts()
    {
        // Returns the live map, so callers that mutate it change this provider's contexts.
        return contexts;
    }

    /**
    * This method adds a Context to the Map structure under the given ContextInfo.
    */
    public final void addContext(ContextInfo inf, Context ctx)
    {
            contexts.put(inf, ctx);
    }


    /**
    * This method checks whether a Context is already stored under the given ContextInfo.
    */
    public final boolean contains(ContextInfo inf)
    {
        return contexts.containsKey(inf);
    }

    
    public final void addContextInfo (ContextInfo inf){
        // The long thread id is narrowed to int, keeping only its low 32 bits, and the same
        // narrowing is used by every lookup.
        int threadId = (int) Thread.currentThread().getId();
        // put replaces any earlier registration for this thread, so only one level is kept and
        // removeContextInfo drops back to the slot, not to an outer info.
        threadContextInfos.put(threadId, inf);
    }
    
    public final void removeContextInfo() {
        int threadId = (int) Thread.currentThread().getId();
        threadContextInfos.remove(threadId);
    }
    
    /**
     * Returns the context for the ContextInfo of the current thread (its slot's outside any context), creating it if new.
     * Falls back to the default context if the lookup fails.
     */
    public final Context getCurrentContext(){
        try{
            Context current;
            int threadId = (int) Thread.currentThread().getId();
            // A registered info wins over the slot. Example: thread 57 with nothing registered
            // uses slot 57 % 50 = 7.
            ContextInfo top = threadContextInfos.getOrDefault(threadId, threadContexts[threadId%threadContextArraySize]);
            
            current=null;
            // An unknown info gets a fresh StationaryContext on first use, so this never returns
            // null for a known key.
            synchronized (contexts) {
            if (contexts.containsKey(top)) current = contexts.get(top);
            else {current = new StationaryContext(); contexts.put(top, current);}
            }
            
            return current;
        }
        catch(Exception ex){
            // Any failure during the lookup falls back to the default context instead of
            // propagating.
            return getDefaultContext();
        }
    }

    /**
     * This method returns the default context
     */
    public final Context getDefaultContext(){
    	return defaultContext;
    }
    
    public ContextInfo getSurroundingContextInfo(){
        int threadId = (int) Thread.currentThread().getId();
        // This uses the same resolution as getCurrentContext, but creates no context.
        return threadContextInfos.getOrDefault(threadId, threadContexts[threadId%threadContextArraySize]);
    }
    
    public String getDebug(){
        return "StationaryContextProvider::getDebug...WIP";
    }

    /**
    * Clones the StationaryFlatContextProvider: creates a new StationaryFlatContextProvider initialized with the clones of its internal data structures.
    * @pre contexts, contexts Data and class are not null
    * @post StationaryFlatContextProvider = result
    */
    public Object clone()
    {
        // This deep-copies both maps through the private clone constructor.
        return new StationaryFlatContextProvider(contexts, contextData, contextClass, threadContexts);
    }
}
