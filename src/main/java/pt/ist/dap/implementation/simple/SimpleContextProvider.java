/*
 * Keeps a map from ContextInfo keys to Context statistics objects and tracks, for each thread,
 * which context is current, so read and write counts land in that context. Each thread id maps to
 * one of 20 slot stacks whose single entry is an "outerContext" info. addContextInfo gives the
 * thread a private copy of its slot stack and pushes onto it, and removeContextInfo pops and drops
 * the copy once only the slot entry is left. getCurrentContext reads the thread's top entry
 * through stackOf and finds or creates the matching Context under the map's lock. The "default"
 * context takes counts that carry no context and is the fallback when a lookup throws.
 */
package pt.ist.dap.implementation.simple;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.util.Log;

public class SimpleContextProvider extends ContextProvider {

    /**
     * Always holds a "default" entry. findContext and getCurrentContext lock on this map and add a
     * new SimpleContext for a key they have not seen, so neither of them returns null.
     */
    private final HashMap<ContextInfo,Context> contexts;
    
    private final Class contextClass;
    private static final int stackArraySize = 20;
    /**
     * Slot stacks, chosen by thread id modulo 20, so thread 43 uses slot 3. The methods here never
     * push onto them after setup, because threads push onto their own clones instead.
     */
    private Stack<ContextInfo>[] contextStacks = (Stack<ContextInfo>[]) Array.newInstance(Stack.class, stackArraySize);
    private Context defaultContext;
    // the context stacks of the threads inside a context, so that no two threads share one
    private final ConcurrentHashMap<Integer, Stack<ContextInfo>> threadStacks = new ConcurrentHashMap<Integer, Stack<ContextInfo>>();

    private static final long serialVersionUID = 7526471155622776147L;
    
    public SimpleContextProvider(Class ctxClass) {
	contexts = new HashMap<ContextInfo, Context>();
	defaultContext = new SimpleContext();
	contexts.put(new SimpleInfo("default", "default"), defaultContext);
	
	contextClass = ctxClass;
	contextStacks = (Stack<ContextInfo>[]) Array.newInstance(Stack.class, stackArraySize);
	for (int i=0; i<stackArraySize; i++) {
	    this.contextStacks[i] = new Stack<ContextInfo>();
	    this.contextStacks[i].push(new SimpleInfo("outerContext"+i,"outerContext" +i));
	}
    }
    
    /**
     * Uses the caller's map as it is rather than a copy. It adds a "default" entry only when one
     * is missing, and otherwise keeps the context already stored under that key.
     */
    public SimpleContextProvider(HashMap<ContextInfo, Context> ctx, Class ctxClass) {
	contexts = ctx;
	if (!contexts.containsKey(new SimpleInfo("default", "default")))
	    contexts.put(new SimpleInfo("default", "default"), new SimpleContext());
	defaultContext = contexts.get(new SimpleInfo("default", "default"));
	contextClass = ctxClass;
	contextStacks = (Stack<ContextInfo>[]) Array.newInstance(Stack.class, stackArraySize);
	for (int i=0; i<stackArraySize; i++) {
	    this.contextStacks[i] = new Stack<ContextInfo>();
	    this.contextStacks[i].push(new SimpleInfo("outerContext"+i,"outerContext" +i));
	}
    }
    
    /**
     * Deep copy: each key and each context is cloned, so counts in the copy change apart from this
     * provider. Slot stacks are rebuilt and threadStacks starts empty, so no thread is inside a
     * context in the copy.
     */
    private SimpleContextProvider(HashMap<ContextInfo, Context> contexts, Class contextClass, Stack<ContextInfo>[] contextStacks) {
	HashMap<ContextInfo, Context> tempContexts = new HashMap<ContextInfo, Context>();
	Stack<ContextInfo>[] stacks= (Stack<ContextInfo>[]) Array.newInstance(Stack.class, stackArraySize);
	
	Set<ContextInfo> keys = contexts.keySet();
	for (ContextInfo inf : keys) {
	    tempContexts.put((ContextInfo)inf.clone(), (Context)contexts.get(inf).clone());
	}
	this.contexts = tempContexts;
	this.defaultContext = tempContexts.get(new SimpleInfo("default", "default"));
	this.contextClass = contextClass;
	for (int i=0; i<stackArraySize; i++) {
	    stacks[i] = new Stack<ContextInfo>();
	    stacks[i].push(new SimpleInfo("outerContext"+i,"outerContext" +i));
	} 
	this.contextStacks = stacks;
	
	System.out.println("________________________________________________new SimpleContextProvider contexts " + this.contexts.size() + " old was " + contexts.size());
    }
    
    /**
     * Returns every thread to its slot's outer context by rebuilding the slot stacks and
     * discarding all private thread stacks.
     */
    public final void init() {
	for (int i=0; i<stackArraySize; i++) {
	    this.contextStacks[i] = new Stack<ContextInfo>();
	    this.contextStacks[i].push(new SimpleInfo("outerContext"+i,"outerContext" +i));
	}	
	threadStacks.clear();
    }

    /**
     * Adds times to the current thread's context. Any exception is logged here and not rethrown,
     * so a failure in the counting never reaches the caller.
     */
    public final void updateReadStatistics(String className, String fieldName, int times) {
	try {
	    Context ctx = getCurrentContext();
	    ctx.updateReadStatistics(className, fieldName, times);
	} catch (Exception ex){
	    Log.exception(ex, "SimpleContextProvider::updateReadStatistics");
	    ex.printStackTrace();
	}
    }
    public final void updateReadStatisticsFenix(String className, String fieldName, String id) {
	try {
	    Context ctx;
	    // A non-null id picks the context by id, creating it if needed, the same way findContext
	    // does.
	    if (id != null)
		ctx = findContext(id);
	    else
		ctx = getCurrentContext();
	    
	    ctx.updateReadStatistics(className, fieldName,1);
	} catch (Exception ex){
	    Log.exception(ex, "SimpleContextProvider::updateReadStatisticsFenix");
	    ex.printStackTrace();
	}
    }

    public final void updateReadStatisticsWithoutContext(String className, String fieldName) {
	try {
	    Context ctx = getDefaultContext();
	    ctx.updateReadStatistics(className, fieldName,1);
	} catch (Exception ex){
	   Log.exception(ex, "SimpleContextProvider::updateReadStatisticsWithoutContext");	   
	    ex.printStackTrace();
	}
    }

    public final void updateWriteStatistics(String className, String fieldName, int times) {
	try {
	    Context ctx = getCurrentContext();
	    ctx.updateWriteStatistics(className, fieldName, times);
	} catch (Exception ex){
	   Log.exception(ex, "SimpleContextProvider::updateWriteStatistics");
	}
    }

    public final void updateWriteStatisticsWithoutContext(String className, String fieldName) {
	try {
	    Context ctx = getDefaultContext();
	    ctx.updateWriteStatistics(className, fieldName,1);
	} catch (Exception ex){
	    Log.exception(ex, "SimpleContextProvider::updateReadStatisticsWithoutContext");	   
	    ex.printStackTrace();
	}
    }
    //FIXME: not yet impl
    public void updateContextStatistics(String methodName){}

    public Context findContext(String id) {
	Context context = null;
	// The id fills both parts of the key, so findContext("x") matches only SimpleInfo("x","x"),
	// and findContext("default") returns the default context.
	ContextInfo inf = new SimpleInfo(id, id);
	synchronized (contexts) {
	if (contexts.containsKey(inf))
	    context = contexts.get(inf);
	else {
	    context = new SimpleContext();
	    contexts.put(inf, context);
	}
	}

	return context;
    }
    
    public final Context getContext(ContextInfo inf) {
	return contexts.get(inf);
    }
    
    public final AbstractMap<ContextInfo, Context> getContexts() {
	return contexts;
    }
    
    public final void addContext(ContextInfo inf, Context ctx) {
	contexts.put(inf, ctx);
    }
    
    public final boolean contains(ContextInfo inf) {
	return contexts.containsKey(inf);
    }

    public final void addContextInfo(ContextInfo inf) {
	int threadId = (int)Thread.currentThread().getId();
	// On a thread's first call this clones its slot stack, with the outer entry at the bottom, and
	// pushes onto the clone; nested calls push onto the same clone. For example, thread 25 pushing
	// A gives [outerContext5, A].
	threadStacks.computeIfAbsent(threadId, id -> (Stack<ContextInfo>) this.contextStacks[id%stackArraySize].clone()).push(inf);
    }
    
    public final void removeContextInfo() {
	int threadId = (int)Thread.currentThread().getId();
	try {
	    Stack<ContextInfo> stack = threadStacks.get(threadId);
	    // A thread with no private stack gets a NullPointerException here, which is printed by the
	    // catch below.
	    stack.pop();
	    // Below two entries only the outer entry is left. Removing the stack makes stackOf fall
	    // back to the slot stack, which has the same top, so [outerContext5, A] popped leaves size
	    // 1 and is removed.
	    if (stack.size() < 2)
		threadStacks.remove(threadId);
	}
	catch (Exception ex){
	    System.err.println("SimpleContextProvider::removeContextInfo got an exception " + ex);
	}	
    }

    public final Context  getCurrentContext() {
	try {
	    int threadId = (int)Thread.currentThread().getId();		
	    // Outside any context the top is the slot's outer info, so all threads sharing a slot
	    // share one context, created on first use.
	    ContextInfo top = stackOf(threadId).peek();
	    Context current = null;
	    
	    synchronized (contexts) {
	    if (contexts.containsKey(top))
		current = contexts.get(top);
	    else {
		current = new SimpleContext();
		contexts.put(top, current);
	    }
	    }
	    return current;
	} catch (Exception ex){
	    return getDefaultContext();
	}
    }

    public final Context getDefaultContext() {
	return defaultContext;
    }


    /**
     * Returns the current key without looking up or creating a Context.
     */
    public ContextInfo getSurroundingContextInfo() {
	int threadId = (int)Thread.currentThread().getId();
	return stackOf(threadId).peek();
	}

    // the stack of a thread: its own while it is inside a context, else the outer context of its slot
    private Stack<ContextInfo> stackOf(int threadId) {
	Stack<ContextInfo> stack = threadStacks.get(threadId);
	return stack != null ? stack : this.contextStacks[threadId%stackArraySize];
    }

    
    public String getDebug() {
	return "SimpleContextProvider::getDebug...WIP";
    }

    public Object clone() {
	return new SimpleContextProvider(contexts, contextClass, contextStacks);
    }
    
   
}
