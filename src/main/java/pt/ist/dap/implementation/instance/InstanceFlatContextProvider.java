/*
 * Keeps a map from context descriptors to per-context instance statistics and sends each read or
 * write report from instrumented code to the calling thread's context. The calling thread's
 * descriptor comes from an override set with addContextInfo, or otherwise from a fixed 50-slot
 * array indexed by thread id. A context missing from the map is created and registered on first
 * use. Reports made without a context, and failures while resolving one, go to a shared default
 * context. Cloning copies the contexts but sends every thread back to the default.
 */
package pt.ist.dap.implementation.instance;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextInfoManager;
import pt.ist.dap.context.InstanceContext;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.util.Log;

/**
 * a very naive approach to a context manager
 * each thread has its own context. When a context is not defined, a default context is used.
 * The default context is a common context to all thread.
 */
public class InstanceFlatContextProvider implements Serializable, Cloneable, ContextInfoManager {

    /**
     * Shared by all threads; findContext and getCurrentContext lock on it to look up and insert,
     * while getContext, addContext and contains use it without that lock.
     */
    private final HashMap<ContextInfo, InstanceContext> contexts;

    private final Class contextClass;
    private static final int threadContextArraySize = 50;
    /**
     * Fallback descriptor per thread, picked by thread id modulo the array size, so thread id 73
     * maps to slot 23; constructors and init fill every slot with defaultContextInfo.
     */
    private ContextInfo[] threadContexts = (ContextInfo[]) Array.newInstance(SimpleInfo.class, threadContextArraySize);
    private InstanceContext defaultContext;
    // the context of each thread inside a context, so that no two threads share one
    private final ConcurrentHashMap<Integer, ContextInfo> threadContextInfos = new ConcurrentHashMap<Integer, ContextInfo>();
    /**
     * Static, so every provider shares it; the first constructor replaces it with a new SimpleInfo
     * built from the same arguments each time it runs.
     */
    private static ContextInfo defaultContextInfo = new SimpleInfo("default", "default");
    private static final long serialVersionUID = 7526471155632776147L;

    public InstanceFlatContextProvider(Class ctxClass) {
        this.contexts = new HashMap<ContextInfo, InstanceContext>();
        defaultContext = new SimpleInstanceContext();
        defaultContextInfo = new SimpleInfo("default", "default");
        // Registering the default context under defaultContextInfo lets lookups that fall back to
        // that descriptor find this entry instead of creating another.
        this.contexts.put(defaultContextInfo, defaultContext);
        this.contextClass = ctxClass;
        this.threadContexts = (ContextInfo[]) Array.newInstance(SimpleInfo.class, threadContextArraySize);
        for (int i = 0; i < threadContextArraySize; i++) {
            threadContexts[i] = defaultContextInfo;
        }
    }

    /**
     * Keeps the caller's map itself rather than a copy, adds a default context only when none is
     * stored under defaultContextInfo, and reuses any existing one as the default.
     */
    public InstanceFlatContextProvider(HashMap<ContextInfo, InstanceContext> ctx, Class ctxClass) {
        this.contexts = ctx;
        if (!this.contexts.containsKey(defaultContextInfo)) {
            this.contexts.put(defaultContextInfo, new SimpleInstanceContext());
        }
        defaultContext = this.contexts.get(defaultContextInfo);
        this.contextClass = ctxClass;
        this.threadContexts = (ContextInfo[]) Array.newInstance(SimpleInfo.class, threadContextArraySize);
        for (int i = 0; i < threadContextArraySize; i++) {
            threadContexts[i] = defaultContextInfo;
        }
    }

    /**
     * Backs clone: each key and context is copied through its own clone into a new map, the slots
     * are reset to the default, and threadContextInfos starts empty. The default context is found
     * by looking up defaultContextInfo in the copied map, so it resolves only if a cloned key is
     * equal to it.
     */
    private InstanceFlatContextProvider(HashMap<ContextInfo, InstanceContext> contexts, Class contextClass, ContextInfo[] threadContexts) {
        HashMap<ContextInfo, InstanceContext> tempContexts = new HashMap<ContextInfo, InstanceContext>();
        ContextInfo[] stacks = (ContextInfo[]) Array.newInstance(SimpleInfo.class, threadContextArraySize);
        Set<ContextInfo> keys = contexts.keySet();
        for (ContextInfo inf : keys) {
            tempContexts.put((ContextInfo) inf.clone(), (InstanceContext) (contexts.get(inf)).clone());
        }
        this.contexts = tempContexts;
        this.defaultContext = tempContexts.get(defaultContextInfo);
        this.contextClass = contextClass;
        //the context stacks are not cloned; every thread starts again at the default context
        for (int i = 0; i < threadContextArraySize; i++) {
            stacks[i] = defaultContextInfo;
        }
        this.threadContexts = stacks;
        System.out.println("___________newly cloned SimpleInstanceContextProvider contexts "+ this.contexts.size()+" old was "+contexts.size());

    }

    /**
     * Sends every thread back to the default descriptor by refilling the slots and dropping all
     * overrides; stored contexts and their statistics are kept.
     */
    public final void init() {

        for (int i = 0; i < threadContextArraySize; i++) {
            threadContexts[i] = defaultContextInfo;
        }
        threadContextInfos.clear();
    }

    /**
     * Any exception, including a failed cast when the current context is not an InstanceContext,
     * is logged and printed rather than rethrown.
     */
    public final void updateReadStatistics(String className, String fieldName, int times, long objectId) {
        try {

            //a este método chamaram-me porque o objectId está definido
            InstanceContext ctx = (InstanceContext) getCurrentContext();
            ctx.updateReadStatistics(className, fieldName, times, objectId);


        } catch (Exception ex) {
            Log.exception(ex, "InstanceContextProvider::updateReadStatistics");
            ex.printStackTrace();
        }
    }

    public final void updateReadStatistics(String className, String fieldName, int times) {
    	try {
            Context ctx = getCurrentContext();
            ctx.updateReadStatistics(className, fieldName, times);

        } catch (Exception ex) {
            Log.exception(ex, "InstanceContextProvider::updateReadStatistics");
            ex.printStackTrace();
        }
    }
    
    public final void updateReadStatisticsFenix(String className, String fieldName, String id, long objectId){
    	
    }
    
    public final void updateReadStatisticsFenix(String className, String fieldName, String id){

    }

    /**
     * Always charges one read to the default context, whatever context the calling thread is in.
     */
    public final void updateReadStatisticsWithoutContext(String className, String fieldName) {
        try {
            Context ctx = getDefaultContext();
            ctx.updateReadStatistics(className, fieldName, 1);

        } catch (Exception ex) {
            Log.exception(ex, "InstanceContextProvider::updateReadStatisticsWithoutContext");
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the context the same way as the read path; exceptions are logged but, unlike the
     * read methods, not printed.
     */
    public final void updateWriteStatistics(String className, String fieldName, int times, long objectId) {

        try {


            InstanceContext ctx = (InstanceContext) getCurrentContext();
            ctx.updateWriteStatistics(className, fieldName, times, objectId);
        } catch (Exception ex) {

            Log.exception(ex, "InstanceContextProvider::updateWriteStatistics");

        }
    }

    public final void updateWriteStatistics(String className, String fieldName, int times) {

        try {


            Context ctx = getCurrentContext();
            ctx.updateWriteStatistics(className, fieldName, times);
        } catch (Exception ex) {

            Log.exception(ex, "InstanceContextProvider::updateWriteStatistics");

        }
    }

    public final void updateWriteStatisticsWithoutContext(String className, String fieldName) {

        try {

            Context ctx = getDefaultContext();
            ctx.updateWriteStatistics(className, fieldName, 1);
        } catch (Exception ex) {

            Log.exception(ex, "InstanceContextProvider::updateReadStatisticsWithoutContext");
            ex.printStackTrace();
        }
    }

    public void updateContextStatistics(String methodName){
        System.out.println("beep! "+methodName);
    }

    /**
     * Get-or-create under the lock on contexts, keyed by a new SimpleInfo with id as both
     * arguments, so concurrent calls with the same id receive one shared context.
     */
    public Context findContext(String id) {

        Context context = null;
        ContextInfo inf = new SimpleInfo(id, id);
        synchronized (contexts) {
        if (contexts.containsKey(inf)) {
            context = contexts.get(inf);
        } else {
            context = new SimpleInstanceContext();
            contexts.put(inf, (InstanceContext) context);
        }
        }
        return context;
    }

    /**
     * Returns null when nothing is registered for inf; unlike findContext, this lookup creates
     * nothing.
     */
    public final Context getContext(ContextInfo inf) {
        return contexts.get(inf);
    }

    /**
     * Always throws Error; callers use getInstanceContexts, which returns the live map.
     */
    public final AbstractMap<ContextInfo, InstanceContext> getContexts() {
        throw new Error("InstanceFlatContextProvider::getContexts "
                + "should not be invoked. getInstanceContexts should be called instead");
    }

    public final AbstractMap<ContextInfo, InstanceContext> getInstanceContexts() {
        return contexts;
    }

    /**
     * The cast makes a context that is not an InstanceContext fail with ClassCastException before
     * the map changes.
     */
    public final void addContext(ContextInfo inf, Context ctx) {

        contexts.put(inf, (InstanceContext) ctx);
    }

    public final boolean contains(ContextInfo inf) {

        return contexts.containsKey(inf);
    }

    /**
     * The override takes precedence over the thread's array slot until removeContextInfo runs on
     * the same thread; thread ids are cast to int before they are used as keys.
     */
    public final void addContextInfo(ContextInfo inf) {
        int threadId = (int) Thread.currentThread().getId();
        threadContextInfos.put(threadId, inf);
    }

    public final void removeContextInfo() {
        int threadId = (int) Thread.currentThread().getId();
        threadContextInfos.remove(threadId);
    }

    /**
     * Example: thread id 120 with no override reads slot 20, which holds defaultContextInfo, and
     * receives the default context. An unknown descriptor gets a new SimpleInstanceContext
     * registered under the lock, and any exception here falls back to the default context.
     */
    public final Context getCurrentContext() {

        try {
            int threadId = (int) Thread.currentThread().getId();
            ContextInfo top = threadContextInfos.getOrDefault(threadId, threadContexts[threadId % threadContextArraySize]);
            InstanceContext current = null;
            synchronized (contexts) {
            if (contexts.containsKey(top)) {
                current = contexts.get(top);
            } else {
                current = new SimpleInstanceContext();
                contexts.put(top, current);
            }
            }
            return current;
        } catch (Exception ex) {
        }
        return getDefaultContext();
    }

    public final Context getDefaultContext() {
        return defaultContext;
    }

    /**
     * Resolves the descriptor the same way as getCurrentContext but leaves the context map
     * untouched.
     */
    public ContextInfo getSurroundingContextInfo(){
        int threadId = (int) Thread.currentThread().getId();
        return threadContextInfos.getOrDefault(threadId, threadContexts[threadId % threadContextArraySize]);
    }
    public String getDebug() {

        return "InstanceContextProvider::getDebug...WIP";
    }

    public Object clone() {

        return new InstanceFlatContextProvider(this.contexts, this.contextClass, this.threadContexts);
    }
}
