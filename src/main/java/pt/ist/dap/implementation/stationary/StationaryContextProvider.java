package pt.ist.dap.implementation.stationary;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.util.Log;

/**
 * Uses the same per-thread stack scheme as SimpleContextProvider, with StationaryContext values.
 * It adds a second map holding StationaryContextData per ContextInfo.
 */
public class StationaryContextProvider extends ContextProvider{

    private final HashMap<ContextInfo, Context> contexts;
    private final HashMap<ContextInfo, StationaryContextData> contextData;
    private final Class contextClass;
    /**
     * Threads map to slots by thread id modulo 50, so thread ids 7 and 57 share slot 7.
     */
    private static final int stackArraySize = 50;
    private Stack<ContextInfo>[] contextStacks = (Stack<ContextInfo>[])Array.newInstance(Stack.class, stackArraySize);
    private Context defaultContext;
    // the context stacks of the threads inside a context, so that no two threads share one
    private final ConcurrentHashMap<Integer, Stack<ContextInfo>> threadStacks = new ConcurrentHashMap<Integer, Stack<ContextInfo>>();

    private static final long serialVersionUID = 7526471155632776147L;    

    /**
    * This constructs an instance of the StationaryContextProvider. A Map of <ContextId,Context> is created and a default Context
    * is added with ContextId = "default". It will be used by mapped objects outside context scopes and for objects not initialized
    * from a context scope. (e.g.: testScenario)
    * @pre ctxClass != null
    */
    public StationaryContextProvider(Class ctxClass)
    {
        contexts = new HashMap<ContextInfo, Context>();
        contextData = new HashMap<ContextInfo, StationaryContextData>();
        defaultContext = new StationaryContext();
        // The WithoutContext methods count in this entry. getCurrentContext returns it whenever
        // its lookup fails.
        contexts.put(new SimpleInfo("default","default"), defaultContext);
        contextClass = ctxClass;
        contextStacks = (Stack<ContextInfo>[])Array.newInstance(Stack.class, stackArraySize);
        
        for(int i=0; i< stackArraySize; i++){
            contextStacks[i] = new Stack<ContextInfo>();
            // The outer context at the bottom keeps peek on a slot from finding it empty.
            contextStacks[i].push( new SimpleInfo("outerContext"+i,"outerContext"+i) );
        }
    }

    /**
    * This constructs an instance of the StationaryContextProvider, replacing the two structures for storing the contexts.
    * @pre ctx != null && ctxData != null && ctxClass != null
    * @post contexts = ctx && contextData = ctxData
    */
    @SuppressWarnings("unchecked") //stacks array
    public StationaryContextProvider(HashMap<ContextInfo, Context> ctx,
                                          HashMap<ContextInfo, StationaryContextData> ctxData, 
                                          Class ctxClass)
    {
        contexts = ctx;
        // An existing default entry in the given map is kept, not replaced.
        if (!contexts.containsKey(new SimpleInfo("default","default")))
            contexts.put(new SimpleInfo("default","default"), new StationaryContext());
        defaultContext = contexts.get(new SimpleInfo("default","default"));
        contextData = ctxData;
        contextClass = ctxClass;
        contextStacks = (Stack<ContextInfo>[])Array.newInstance(Stack.class, stackArraySize);
        
        for(int i=0; i< stackArraySize; i++){
            contextStacks[i] = new Stack<ContextInfo>();
            contextStacks[i].push( new SimpleInfo("outerContext"+i,"outerContext"+i) );
        }
    }
    
    /**   
    * This is a Clone constructor. It fills the two structures for storing contexts and related data with clones of
    * the given ones, and starts with empty per-thread context stacks.
    * @pre contexts != null && ctxData != null
    */
    @SuppressWarnings("unchecked") //stacks array
    private StationaryContextProvider(HashMap<ContextInfo, Context> contexts,
                                          HashMap<ContextInfo, StationaryContextData> ctxData, 
                                          Class contextClass, Stack<ContextInfo>[] contextStacks)
    {
        HashMap<ContextInfo, Context> tempContexts = new HashMap<ContextInfo, Context> ();
        HashMap<ContextInfo, StationaryContextData> tempCtxData = new HashMap<ContextInfo, StationaryContextData> ();
        Stack<ContextInfo>[] stacks = (Stack<ContextInfo>[])Array.newInstance(Stack.class, stackArraySize);
        
        Set<ContextInfo> keys = contexts.keySet();
        for (ContextInfo inf: keys)
            tempContexts.put((ContextInfo) inf.clone(), (Context) contexts.get(inf).clone());
        keys = ctxData.keySet();
        for (ContextInfo inf: keys)
            tempCtxData.put((ContextInfo) inf.clone(), (StationaryContextData) ctxData.get(inf).clone());
        
        this.contexts = tempContexts;
        defaultContext = tempContexts.get(new SimpleInfo("default","default"));
        contextData = tempCtxData;
        this.contextClass = contextClass;
        
        // Unlike the public constructors, no outer context is pushed. Until init runs, peek on a
        // slot throws EmptyStackException. getCurrentContext turns that into the default context,
        // while getSurroundingContextInfo throws it.
        for(int i=0; i< stackArraySize; i++){
            stacks[i] = new Stack<ContextInfo>();
        }
        this.contextStacks = stacks;
        
        System.out.println("________________________________________________new StationaryContextProvider contexts "+this.contexts.size()+" old was "+contexts.size());
    }        
    
    /** 
    * Resets every per-thread context stack so that it only holds its outer context.
    */
    public final void init(){
        for(int i=0; i< stackArraySize; i++){
            contextStacks[i] = new Stack<ContextInfo>();
            contextStacks[i].push( new SimpleInfo("outerContext"+i,"outerContext"+i) );
        }
        // Threads still inside a context lose their stacks and fall back to their slot's outer
        // context.
        threadStacks.clear();
    }
    
    /**
     * This is called by ContextInstrumented methods implementation to register that a Context Instrumented Method is used in a particular
     * field. An instance is obtained through the getCurrentContext method and the responsability to update the Statistics
     * is delegated to that slice.
     */
    public final void updateReadStatistics(String className, String fieldName, int times){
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
            // With a non-null id the read goes to the context keyed (id, id), created if new,
            // instead of the thread's current one.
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
        // Only prints the method name; no context or data entry changes.
        // StationaryContextManager.updateContextStatistics calls this.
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
        ContextInfo inf = new SimpleInfo(id,id);
        
        // The check and the insert share the lock, so concurrent first calls for one id get the
        // same context. A null id throws NullPointerException from SimpleInfo's hash.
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
        // Returns the map itself, not a copy.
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
        int threadId = (int) Thread.currentThread().getId();
        // On a thread's first push its slot stack is copied, so the shared slot stays unchanged.
        threadStacks.computeIfAbsent(threadId, id -> (Stack<ContextInfo>) contextStacks[id%stackArraySize].clone()).push(inf);
    }
    
    public final void removeContextInfo() {
        int threadId = (int) Thread.currentThread().getId();
        try {
            Stack<ContextInfo> stack = threadStacks.get(threadId);
            stack.pop();
            // Once only the bottom entry is left, the thread falls back to its slot. For example,
            // [outer, A] popped gives [outer], size 1, which is removed. A pop with no matching
            // push finds no stack and is only reported.
            if (stack.size() < 2) threadStacks.remove(threadId);
        }
        catch(Exception ex){
            System.err.println("StationaryContextProvider::removeContextInfo got an exception "+ex);
        }
    }
    
    /**
     * Returns the context for the ContextInfo on top of the current thread's stack, creating it if new.
     * Falls back to the default context if the lookup fails.
     */
    public final Context getCurrentContext(){
        try{
            Context current;
            int threadId = (int) Thread.currentThread().getId();
            ContextInfo top = stackOf(threadId).peek();
            
            current=null;
            synchronized (contexts) {
            // A ContextInfo seen for the first time gets a new empty StationaryContext. Sharing
            // the lock with findContext yields one context per info.
            if (contexts.containsKey(top)) current = contexts.get(top);
            else {current = new StationaryContext(); contexts.put(top, current);}
            }
            
            return current;
        }
        catch(Exception ex){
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
        // Outside any context this is the slot's outer info, e.g. ("outerContext7",
        // "outerContext7") for thread id 57.
        return stackOf(threadId).peek();
    }

    // the stack of a thread: its own while it is inside a context, else the outer context of its slot
    private Stack<ContextInfo> stackOf(int threadId){
        Stack<ContextInfo> stack = threadStacks.get(threadId);
        return stack != null ? stack : contextStacks[threadId%stackArraySize];
    }
    
    public String getDebug(){
        return "StationaryContextProvider::getDebug...WIP";
    }

    /**
    * Clones the StationaryContextProvider: creates a new StationaryContextProvider initialized with the clones of its internal data structures.
    * @pre contexts, contexts Data and class are not null
    * @post StationaryContextProvider = result
    */
    public Object clone()
    {
        // Neither contextStacks nor threadStacks carry over to the copy. Its slots start empty
        // until init is called.
        return new StationaryContextProvider(contexts, contextData, contextClass, contextStacks);
    }
}
