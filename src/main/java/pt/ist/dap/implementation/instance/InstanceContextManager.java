/*
 * Keeps process-wide statistics of reads and writes on domain object fields, one context per
 * calling class and method, all in static state. That state is an InstanceStructureManager
 * catalogue of classes and fields plus an InstanceFlatContextProvider holding the contexts.
 * Start-up (the static initializer, init() or init with a config) loads the catalogue, then the
 * saved statistics, and starts a daemon thread. Each cycle that thread saves a snapshot, dumps a
 * raw CSV and calls accumulatePrevData on every context. Statistics round-trip through a
 * one-line-per-context text format nested with "***", "**" and "*" delimiters, partly read and
 * written by reflection on private fields. A Markov matrix over all catalogued fields can also be
 * built from the contexts, normalized per column, blended with a uniform value and repeatedly
 * squared.
 */
package pt.ist.dap.implementation.instance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;
import pt.ist.dap.context.ContextProvider;
import pt.ist.dap.context.InstanceContext;
import pt.ist.dap.implementation.DAPConfig;
import pt.ist.dap.implementation.simple.MarkovContext;
import pt.ist.dap.implementation.simple.SimpleInfo;
import pt.ist.dap.structure.InstanceStructureManager;
import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.NoSuchPFieldException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.PField;
import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;
import pt.ist.fenixframework.dml.DomainClass;
import pt.ist.fenixframework.dml.DomainModel;
import pt.ist.fenixframework.dml.Role;
import pt.ist.fenixframework.dml.Slot;

public class InstanceContextManager {

    //these are set by init(DAPConfig config): BEGIN
    private static String path = "/home/dapuser/work/alchemist/tpcw/newData/instance/";
    /**
     * Pieces of the data file locations, joined at call time as path + subdirectory + file name,
     * so a change applies to the next load or store. init(DAPConfig, DomainModel) overwrites every
     * one of them except profileFileName.
     */
    private static String structPath = "/base/";
    private static String statsPath = "/statistics/";
    private static String structFileName = "struct.data";
    private static String statsFileName = "stats.data";
    private static String profileFileName = "profile.data";

    /**
     * In the shown code DAP_ENABLED gates only the two WithoutContext update methods, together
     * with READ_STATISTICS or WRITE_STATISTICS. The other update methods forward unconditionally.
     */
    private static boolean DAP_ENABLED = false;
    private static boolean READ_STATISTICS = true;
    private static boolean WRITE_STATISTICS = false;
    private static boolean PERSISTENT_DATA = false;
    //END


    //the amount of seconds between successive threads of statistic writting.
    private static long SECONDS_BETWEEN_REPORTS;

    /**
     * Live set of contexts, replaced wholesale by loadStats, so a reference taken before a reload
     * keeps pointing at the old provider.
     */
    private static InstanceFlatContextProvider ctxProvider;
    /**
     * Catalogue used as a template source: the stats parser copies a PClass from it for every
     * stored instance, and the Markov index enumerates its fields. It must be set before loadStats
     * runs.
     */
    private static InstanceStructureManager structMng;

    /**
     * Lookup tables read by getGlobalReadProb and getLocalReadProb, where a missing key counts as
     * zero.
     */
    private static HashMap<String,Integer> contextProportions;
    private static HashMap<String,Integer> globalReadProb;
    private static HashMap<String,HashMap<String,Double>> localReadProb;

    /**
     * Passed to every InstanceFlatContextProvider built in this class.
     */
    private static Class contextClass = SimpleInstanceContext.class; 

    /**
     * Square matrix with one row and one column per catalogued field, positioned through
     * markovMatrixIds; updateMarkovMatrix uses the row for the source field and the column for the
     * target. Both stay null until doMarkovChain runs.
     */
    private static double[][] markovMatrix;
    private static HashMap<PField,Integer> markovMatrixIds;

    /**
     * Kept so startWriteThread can tell whether a writer is still alive instead of starting a
     * second one.
     */
    private static Thread dapWriterThread;

    static{
        // The provider and maps are created before init() so every static is non-null while files
        // load; loadStats then replaces ctxProvider with the loaded or fresh provider.
        ctxProvider = new InstanceFlatContextProvider(contextClass);
        ctxProvider.init();

        contextProportions = new HashMap<String,Integer>();
        globalReadProb = new HashMap<String,Integer>();
        localReadProb = new HashMap<String,HashMap<String,Double>>();

        // The writer thread started here reads SECONDS_BETWEEN_REPORTS anew before each sleep, so
        // the value assigned next governs its sleeps from then on.
        init();

        //each minute
        SECONDS_BETWEEN_REPORTS = 60L;
    } 

    /**
     * Structure must load before stats, because the stats parser copies PClass templates from
     * structMng. Afterwards the writer thread is started, or interrupted if one is already alive.
     */
    public static void init() {
        Log.debug("InstanceContextManager::init");
        loadStructure();
        loadStats();
        
        startWriteThread();
        printStatsInfo();
    }

    /**
     * Builds the catalogue from the domain model, falling back to an empty manager on any
     * exception, then copies paths, switches and interval from the config. The static initializer
     * has already run init() by the time this body executes, so a writer thread usually exists. In
     * that case startWriteThread only interrupts it, and its next sleep uses the new interval.
     */
    public static void init(DAPConfig config, DomainModel domainModel) {
        Log.debug("InstanceContextManager::init with config\n" + config);

        InstanceStructureManager initManager = null;

        try{
            initManager = setupDapStructures(domainModel);
        } catch (Exception ex){
	    System.err.println("There was a problem initializing the domainModel structure:"+ex);
            initManager = new InstanceStructureManager();
        }

        // Assigned after the try, so structMng is never left null by a failed build.
        structMng = initManager;

        //these are set by init(DAPConfig config): BEGIN
        path            = config.path;
        structPath      = config.structPath;
        statsPath       = config.statsPath;
        structFileName  = config.structFileName;
        statsFileName   = config.statsFileName;

        DAP_ENABLED     = config.DAP_ENABLED;
        READ_STATISTICS = config.DAP_READ_STATISTICS;
        WRITE_STATISTICS= config.DAP_WRITE_STATISTICS;
        PERSISTENT_DATA = config.DAP_PERSISTENT_DATA;
        SECONDS_BETWEEN_REPORTS = config.sleepIntervalInSecs;
        //END

        if(config.DAP_PERSISTENT_DATA){
            loadStats();
            startWriteThread();
        }
    }

    /**
     * Swaps only the catalogue; paths, statistics and the writer thread are untouched.
     */
    public static void initWithoutPersistence(
        InstanceStructureManager newStructManager) {
        Log.debug("InstanceContextManager::initWithoutPersistence");

        structMng = newStructManager;
    }

    /**
     * Each domain class yields one PClass named by its full name. It collects the plain slots and
     * role slots of that class and of every superclass, so inherited members are recorded with the
     * subclass as their class name. Plain slots and roles differ only in the first two boolean
     * flags passed to PField.
     */
    private static InstanceStructureManager setupDapStructures(
	    DomainModel domainModel) throws Exception{
	
        InstanceStructureManager mng = new InstanceStructureManager();
	Iterator iterator = domainModel.getClasses();
	while(iterator.hasNext()){
	    DomainClass domClass = (DomainClass)iterator.next();
	    String className = domClass.getFullName();
	    PClass pClass = new PClass(className);
	    // Climbs the superclass chain until getSuperclass returns null.
	    while(domClass != null){

		Iterator<Slot> slots = domClass.getSlots();
		while(slots.hasNext()){
		    Slot slot = slots.next();
		    String slotName = slot.getName();
		    String slotType = slot.getSlotType().getFullname();
		    pClass.addPField(slotName,
			    new PField(slotName,
				    slotType,
				    className,
				    false,false,false,1.0));
		}

		for(Role role: domClass.getRoleSlotsList()){
		    String roleName = role.getName();
		    String roleType = role.getType().getFullName();
		    pClass.addPField(roleName,
			    new PField(roleName,
				    roleType,
				    className,
				    true,true,false,1.0));
		}
		domClass = (DomainClass)domClass.getSuperclass();
	    }
	    // Registered only after the whole chain is walked, so the catalogue entry already includes
	    // inherited members.
	    mng.addPClass(pClass);
	}
	
	return mng;
    }

    /**
     * Replaces structMng with a file-backed manager. For example, path "/data", structPath
     * "/base/" and structFileName "struct.data" give "/data/base/struct.data"; loadTypes then
     * reads it.
     */
    public static void loadStructure() {
        Log.debug("InstanceContextManager::loadStructure file at " + path + structPath + structFileName);
        structMng = new InstanceStructureManager(path + structPath, structFileName);
        structMng.loadTypes();
    }

    /**
     * A missing file (the parser returns null) gives a fresh empty provider that is stored at
     * once, creating the stats file and a timestamped copy. A loaded provider instead has
     * accumulatePrevData applied to each of its contexts.
     */
    public static void loadStats() {
        Log.debug("InstanceContextManager::loadStats file at " + path + statsPath + statsFileName);
        
        InstanceFlatContextProvider tempCtxProvider =
            loadInstanceStatsTextFormat(structMng, path + statsPath + statsFileName);

        if (tempCtxProvider != null) {
            ctxProvider = tempCtxProvider;
            accumulatePrevData();
        } else {
            ctxProvider = 
                new InstanceFlatContextProvider(contextClass);
            ctxProvider.init();
            storeStats();
        }
    }
    
    /**
     * Parses one context per non-empty line, splitting on the longest delimiter first because "**"
     * and "*" are prefixes of "***". For "C m***T**7*f 3 5 0 2" the pieces are header "C m", type
     * "T", instance id 7 and field f. That field gets previous reads 3, current reads 5, previous
     * writes 0 and current writes 2. Only FileNotFoundException returns null; any other failure is
     * logged and the contexts parsed so far are returned.
     */
    public static InstanceFlatContextProvider loadInstanceStatsTextFormat(
            InstanceStructureManager mng, String pathToFile){
        Log.debug("InstanceContextManager::loadInstanceStatsTextFormat @ " + pathToFile);
        
        FileReader fr = null;
        BufferedReader br = null;
        InstanceFlatContextProvider res = 
            new InstanceFlatContextProvider(contextClass);
        
        try{
            fr = new FileReader(pathToFile);
            br = new BufferedReader(fr);

            String line = br.readLine();
            while(line != null){
                // Text written by storeInstanceStatsTextFormat starts with a newline, so its first
                // line is empty and skipped here.
                if(line.length() != 0){
                    String s1[] = line.split("\\*\\*\\*");
                    // The header must be "className methodName" split by one space; a header
                    // without the space makes s2[1] throw, ending the parse with a partial result.
                    String s2[] = s1[0].split(" ");

                    ContextInfo ctxInf = new SimpleInfo(s2[0],s2[1]);
                    Context ctx = new SimpleInstanceContext();

                    // Each context gets its own manager holding only the instances recorded in
                    // that context, keyed by type name and then object id.
                    InstanceStructureManager ctxStrMng;
                    ctxStrMng = new InstanceStructureManager();
                    HashMap<String,HashMap<Long,PClass>> instances;
                    instances = new HashMap<String,HashMap<Long,PClass>>();
                    
                    for(int i = 1; i < s1.length; i++){
                        String pClassData = s1[i];
                        String typeTokens[] = pClassData.split("\\*\\*");
                        
                        String pClassName = typeTokens[0];
                        
                        HashMap<Long,PClass>typeInstances; 
                        typeInstances = new HashMap<Long,PClass>();

                        for(int j = 1; j < typeTokens.length; j++){
                            String instanceTokens[] = typeTokens[j].split("\\*");
                            
                            String instanceId = instanceTokens[0];
                            
                            // Every instance starts as a fresh copy of the catalogued PClass. An
                            // exception from getPClassCopy, for instance for an uncatalogued type
                            // name, ends the parse like any other failure.
                            PClass instance = mng.getPClassCopy(pClassName);
                            
                            
                            for(int k = 1; k < instanceTokens.length; k++){
                                String pFieldData[] = instanceTokens[k].split(" ");
                                

                                String pFieldName = pFieldData[0];
                                PField pField = instance.getPField(pFieldName);

                                //read counters
                                long pRead = Long.parseLong(pFieldData[1]);
                                long cRead = Long.parseLong(pFieldData[2]);

                                //write counters
                                long pWrite = Long.parseLong(pFieldData[3]);
                                long cWrite = Long.parseLong(pFieldData[4]);

                                // Counters are restored through reflection on PField's declared
                                // fields. A failed set is only logged and leaves that counter at
                                // the copied value.
                                setFieldValue(pField,PField.class, "prevReadCount",pRead);
                                setFieldValue(pField,PField.class,"currentReadCount",cRead);
                                setFieldValue(pField,PField.class,"prevWriteCount",pWrite);
                                setFieldValue(pField,PField.class,"currentWriteCount",cWrite);
                            }
                            
                            // Ids are parsed as decimal longs; a repeated id within one type
                            // replaces the instance stored earlier.
                            typeInstances.put(new Long(instanceId),instance);
                        }
                        
                        instances.put(pClassName,typeInstances);
                    }
                    
                    ctxStrMng.setAllInstances(instances);
                    // The filled manager is attached through the context's private "mng" field.
                    setFieldValue(ctx, SimpleInstanceContext.class, "mng",ctxStrMng);

                    res.addContext(ctxInf, ctx);
                }

                line = br.readLine();
            }
            br.close();
       
        } catch (FileNotFoundException ex){
            // no statistics yet: the caller starts new ones
            Log.exception(ex,"InstanceContextManager::loadInstanceStatsTextFormat");
            return null;
        } catch (IOException ex){
            Log.exception(ex,"InstanceContextManager::loadInstanceStatsTextFormat");
        } catch (Exception ex){
            Log.exception(ex,"InstanceContextManager::loadInstanceStatsTextFormat");
        }

        return res;
    }

    public static ContextProvider loadStatsTextFormat(
            InstanceStructureManager mng, String pathToFile){
        return null;
    }

    //stores the stats
    public static void storeStats() {
        // Writes from the clone returned by ctxProvider.clone() rather than the live provider,
        // with tag "stats", so the archive copy is named "stats" followed by the timestamp and
        // ".dat".
        storeInstanceStatsTextFormat(
                (InstanceFlatContextProvider)ctxProvider.clone(), "stats");
    }

    /**
     * Builds the whole text in memory; the ctxProvider parameter shadows the static field. Each
     * context opens a new line with the className and methodName read from SimpleInfo's private
     * fields, and a failed read prints as "null". Then come "***type" per type, "**id" per
     * instance and "*name prevRead curRead prevWrite curWrite" per field, mirroring
     * loadInstanceStatsTextFormat. The text goes to the fixed stats file, overwritten each time,
     * and to tag + yyyy.MM.dd.HH.mm.ss + ".dat" in the same directory. Errors are logged, not
     * thrown.
     */
    public static final void storeInstanceStatsTextFormat(
            InstanceFlatContextProvider ctxProvider, String tag) {
        try{
            String output = "";
            
            AbstractMap<ContextInfo, InstanceContext> payload = 
                ctxProvider.getInstanceContexts();
            Iterator<ContextInfo> infoIt = payload.keySet().iterator(); 
           
            while(infoIt.hasNext()){
                ContextInfo inf = infoIt.next();
                
                output += "\n" +
                    getFieldValue(inf,SimpleInfo.class,"className")+
                    " "+
                    getFieldValue(inf,SimpleInfo.class,"methodName");
                
                // Every context must be a SimpleInstanceContext; otherwise the cast throws before
                // any file is opened, the exception is logged and nothing is written.
                SimpleInstanceContext sCtx = 
                    (SimpleInstanceContext)payload.get(inf);
                
                InstanceStructureManager mng = 
                    sCtx.getInstanceStructureManager();
                HashMap<String,HashMap<Long,PClass>> instances = 
                    mng.getAllInstances();
                
                HashMap<Long,PClass> type = null;
                PClass instance = null;
                
                Iterator<String> typeIt = instances.keySet().iterator();
                while(typeIt.hasNext()){
                    String typeName = typeIt.next();
                    type = instances.get(typeName);
                    
                    //write the classname
                    output += "***" + typeName;
                    
                    Iterator<Long> instanceIds = type.keySet().iterator();
                    while(instanceIds.hasNext()){
                        Long id = instanceIds.next();

                        output += "**" + id;
                        
                        instance = type.get(id);
                        
                        for(PField field : instance.getAllPFields()){
                            output += "*"+field.getName()+" "+ 
                            field.getPrevReadCount() + " " + 
                            field.getCurrentReadCount() + " " +
                            
                            field.getPrevWriteCount() + " " +
                            field.getCurrentWriteCount() + "";
                        }
                    }
                }  
            }
            
            Calendar now = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            String pathToStoreStats = path + statsPath + statsFileName;
            // The archive name has one-second resolution, so two stores with the same tag in one
            // second write the same file, and the later one replaces it.
            String timeStampStats = path + statsPath + tag + formatter.format(now.getTime()) + ".dat";
            
            
            FileWriter f = new FileWriter(Util.ensureDirs(pathToStoreStats));
            FileWriter f2 = new FileWriter(Util.ensureDirs(timeStampStats));
            
            BufferedWriter out = new BufferedWriter(f);
            BufferedWriter out2 = new BufferedWriter(f2);
            
            out.write(output);
            out2.write(output);
            
            out.close();
            out2.close();
            
            f.close();
            f2.close();
            
        } catch(IOException ex){
            Log.exception(ex,"StoreStatsTextFormat");
            
        } catch (Exception ex){
            Log.exception(ex,"StoreStatsTextFormat");
        }
    }
    
    /**
     * Aggregate variant over any ContextProvider. Per context it writes "**className" and each
     * field's four counters for every catalogued class, with no "***" type groups and no instance
     * ids. Output goes to the same two paths as storeInstanceStatsTextFormat.
     */
    public static final void storeStatsTextFormat(
            ContextProvider ctxProvider, String tag) {
        try{
            String output = "";
            
            AbstractMap<ContextInfo, Context> payload = ctxProvider.getContexts();
            Iterator<ContextInfo> infoIt = payload.keySet().iterator();
            
            while(infoIt.hasNext()){
                ContextInfo inf = infoIt.next();
                
                output += "\n" +
                getFieldValue(inf,SimpleInfo.class,"className")+
                " "+
                getFieldValue(inf,SimpleInfo.class,"methodName");
                
                // As in the instance variant, a context that is not a SimpleInstanceContext aborts
                // the whole store through the logged exception.
                SimpleInstanceContext sCtx = 
                    (SimpleInstanceContext)payload.get(inf);
                
                InstanceStructureManager mng = 
                    sCtx.getInstanceStructureManager();
                
                for(PClass pCls : mng.getAllPClasses()){
                    output += "**"+pCls.getClassName();
                    
                    for(PField pFld : pCls.getAllPFields()){
                        output += "*"+pFld.getName()+" "+ 
                        pFld.getPrevReadCount() + " " + 
                        pFld.getCurrentReadCount() + " " +
                        
                        pFld.getPrevWriteCount() + " " +
                        pFld.getCurrentWriteCount() + "";
                    }
                }
                
            }
            
            Calendar now = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            String pathToStoreStats = path + statsPath + statsFileName;
            String timeStampStats = path + statsPath + tag + formatter.format(now.getTime()) + ".dat";
            
            FileWriter f = new FileWriter(Util.ensureDirs(pathToStoreStats));
            FileWriter f2 = new FileWriter(Util.ensureDirs(timeStampStats));
            
            BufferedWriter out = new BufferedWriter(f);
            BufferedWriter out2 = new BufferedWriter(f2);
            
            out.write(output);
            out2.write(output);
            
            out.close();
            out2.close();
            f.close();
            f2.close();
        } catch(IOException ex){
            Log.exception(ex,"StoreStatsTextFormat");
            
        } catch (Exception ex){
            Log.exception(ex,"StoreStatsTextFormat");
            
        }
    }
    
    public static boolean getDapStatus(){
        return DAP_ENABLED;
    }
    
    public static void enableDap() {
        DAP_ENABLED = true;
    }
    
    public static void disableDap() {
        DAP_ENABLED = false;
    }
    
    /**
     * Among the update methods here, only updateReadStatisticsWithoutContext checks this flag.
     */
    public static void enableReadStatisticCollection(){
        READ_STATISTICS = true;
    }
    
    /**
     * Among the update methods here, only updateWriteStatisticsWithoutContext checks this flag.
     */
    public static void enableWriteStatisticCollection(){
        WRITE_STATISTICS = true;
    }
    
    public static void disableReadStatisticCollection(){
        READ_STATISTICS = false;
    }
    
    public static void disableWriteStatisticCollection(){
        WRITE_STATISTICS = false;
    }
    
    public static boolean getReadStatisticCollectionStatus(){
        return READ_STATISTICS;
    }
    
    public static boolean getWriteStatisticCollectionStatus(){
        return WRITE_STATISTICS;
    }
    
    /**
     * Joins the contexts' read reports with no separator, in the provider map's iteration order;
     * an empty provider gives "".
     */
    public static String getDapReadAccessData() {
        String result = "";
        Iterator itr = ctxProvider.getInstanceContexts().values().iterator();
        while (itr.hasNext()) {
            Context context = (InstanceContext) itr.next();
            result += context.getReadFrequenciesInfo();
        }
        return result;
    }
    
    public static String getDapWriteAccessData() {
        String result = "";
        Iterator itr = ctxProvider.getInstanceContexts().values().iterator();
        while (itr.hasNext()) {
            Context context = (InstanceContext) itr.next();
            result += context.getWriteFrequenciesInfo();
        }
        return result;
    }
    
    public static final void addContextInfo(ContextInfo inf) {
        ctxProvider.addContextInfo(inf);
    }
    
    public static final void addContextInfo(String className, String methodName) {
        addContextInfo(new SimpleInfo(className, methodName));
    }
    
    public static final void removeContextInfo() {
        ctxProvider.removeContextInfo();
    }
    
    public static final void printContextInfo() {
        Log.debug("CtxProvider info:");
        Log.debug(ctxProvider.getDebug());
    }
    
    public static void printStatsInfo() {
        Log.debug("In the central repository:");
        Log.debug(structMng.getStoredInfo());
        Log.debug("In the statistics:");
    }
    
    /**
     * Forwards without consulting DAP_ENABLED or READ_STATISTICS, unlike the WithoutContext
     * variant; times and oId reach the provider unchanged.
     */
    public static void updateReadStatistics(String className, String fieldName, int times, long oId) {
        ctxProvider.updateReadStatistics(className, fieldName, times, oId);
    }
    
    /**
     * Likewise forwards without consulting DAP_ENABLED or WRITE_STATISTICS.
     */
    public static void updateWriteStatistics(String className, String fieldName, int times, long oId) {
        ctxProvider.updateWriteStatistics(className, fieldName, times, oId);
    }
    
    public static void updateReadStatisticsFenix(String className, String fieldName, String id, long oId) {
        ctxProvider.updateReadStatisticsFenix(className, fieldName, id, oId);
    }

    public static void updateReadStatisticsWithoutContext(String className, String fieldName){
        // Both the master switch and the read switch must be on; otherwise the update is dropped
        // silently.
        if(DAP_ENABLED && READ_STATISTICS){
            ctxProvider.updateReadStatisticsWithoutContext(className, fieldName);
        }
    }
    
    public static void updateWriteStatisticsWithoutContext(String className, String fieldName){
        if(DAP_ENABLED && WRITE_STATISTICS){
            ctxProvider.updateWriteStatisticsWithoutContext(className, fieldName);
        }
    }
    
    /**
     * Runs after a successful load and after every periodic store, so the files written in a cycle
     * hold the counts as they were before this call.
     */
    public static void accumulatePrevData(){
        Collection<InstanceContext> set = ctxProvider.getInstanceContexts().values();
        for (InstanceContext ctx : set) {
            ctx.accumulatePrevData();
        }
    }
    
    /**
     * Only the stored string changes: nothing is reloaded, and the next load or store uses the new
     * location.
     */
    public static void setPath(String newPath) {
        Log.debug("InstanceContextManager::setPath @ " + newPath);
        path = newPath;
    }
    
    public static String getPath() {
        return path;
    }
    
    public static void setStatsPath(String newPath) {
        Log.debug("InstanceContextManager::setStatsPath " + newPath);
        statsPath = newPath;
    }
    
    public static void setStructPath(String newPath) {
        Log.debug("InstanceContextManager::setStructPath " + newPath);
        structPath = newPath;
    }
    
    public static void setStatsFileName(String newFileName) {
        Log.debug("InstanceContextManager::setStatsFileName " + newFileName);
        statsFileName = newFileName;
    }
    
    public static void setStructFileName(String newFileName) {
        Log.debug("InstanceContextManager::setStructFileName " + newFileName);
        structFileName = newFileName;
    }
    
    /**
     * The next loadStats parses stored instances against this catalogue.
     */
    public static void setInstanceStructureManager(InstanceStructureManager mng) {
        Log.debug("InstanceContextManager::setInstanceStructureManager " + mng);
        structMng = mng;
    }
    
    /**
     * Delegates to the catalogue and lets NoSuchPClassException propagate to the caller.
     */
    public static PClass getPClassCopy(String name) throws NoSuchPClassException {
        
        return structMng.getPClassCopy(name);
        
    }
    
    public static PField getPFieldCopy(String className, String fieldName) throws NoSuchPFieldException {
        
        return structMng.getPFieldCopy(className, fieldName);
        
    }
    
    /**
     * Wraps each context's stored info between two rule lines, in the provider's iteration order.
     */
    public static String getStatisticsDebugInfo() {
        String result = "";
        Collection<InstanceContext> set = ctxProvider.getInstanceContexts().values();
        for (Iterator<InstanceContext> itr = set.iterator(); itr.hasNext();) {
            Context ctx = itr.next();
            result += "\n____________________________" + ctx.getStoredInfo() + "\n____________________________";
        }
        
        return result;
    }
    
    
    /**
     * An unknown key returns 0 rather than null.
     */
    public static int getGlobalReadProb(String c) {
        Integer res = globalReadProb.get(c);
        if (res != null) {
            return res;
        } else {
            return 0;
        }
    }
    
    public static double getLocalReadProb(String c) {
        // Local probabilities are keyed by the toString of the surrounding context info, so table
        // keys must use exactly that text. A missing context or class gives 0.0.
        String ctx = ctxProvider.getSurroundingContextInfo().toString();
        
        HashMap<String,Double> ctxProb = localReadProb.get(ctx);
        
        if(ctxProb == null){
            return 0.0;
        }
        
        Double res = ctxProb.get(c);
        if (res != null) {
            return res;
        } else {
            return 0;
        }
    }
    
    /**
     * Returns the live map rather than a copy, so callers' changes affect getLocalReadProb.
     */
    public static HashMap<String,HashMap<String,Double>> getLocalReadProb() {
        return localReadProb;
    }
    
    public static HashMap<String,HashMap<String,Double>> getFieldGlobalReadProb() {
        return null;
    }
    
    public static void doCalc() {
    }
    
    public static void writeStatisticsToCSV() {
        writeStatisticsToCSV(path + "/");
    }
    
    /**
     * The parameter shadows the static path, and the file is named path + timestamp +
     * ".raw_data.csv", so the path should end with a separator; DapThread passes path + "/". Each
     * context writes a separator line, its info CSV and its context CSV, and the file closes with
     * an "end!" marker. IOException is logged and the closing message still prints.
     */
    public static void writeRawDataToCSV(String path){
        System.out.println("WRITING RAW DATA TO CSV!!! @ " + path);
        
        Set<ContextInfo> infos = ctxProvider.getInstanceContexts().keySet();
        
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd.HH.mm.ss");
        String fileName = path + formatter.format(now.getTime())+".raw_data.csv";
        
        
        try {
            FileWriter f = new FileWriter(Util.ensureDirs(fileName));
            BufferedWriter out = new BufferedWriter(f);
            
            out.write("Raw Data File\n\n");
            for(Iterator<ContextInfo> itr =infos.iterator(); itr.hasNext();){
                ContextInfo inf = itr.next();
                Context ctx = ctxProvider.getContext(inf);
                
                out.write("\n\n____________________\n"+inf.toCSVString());
                out.write("\n" + ctx.toCSVString());
            }
            out.write("\n\nend!\n\n");
            out.close();
            f.close();
        } catch (IOException ex) {
            Log.exception(ex, "InstanceContextManager::writeStatisticsToCSV");
        }
        
        System.out.println("FINISHED WRITING RAW DATA CSV!");
    }
    
    public static void writeStatisticsToCSV(String path) {
        System.out.println("WRITING STATS TO CSV!!! @ " + path);
        
        throw new Error("FIXME::InstanceContextManager::writeStatisticsToCSV");
    }
    
    
    /**
     * Same layout as the raw dump but without the end marker, written to exactly the given path
     * with no timestamp and no directory creation.
     */
    public static void writeMarkovToCSV(String path){
        Set<ContextInfo> infos = ctxProvider.getInstanceContexts().keySet();
        
        try {
            FileWriter f = new FileWriter(path);
            BufferedWriter out = new BufferedWriter(f);
            
            out.write("Statistics File\n\n");
            for(Iterator<ContextInfo> itr =infos.iterator(); itr.hasNext();){
                ContextInfo inf = itr.next();
                Context ctx = ctxProvider.getContext(inf);
                
                out.write("\n\n____________________\n"+inf.toCSVString());
                out.write("\n" + ctx.toCSVString());
            }
            out.close();
            f.close();
        } catch (IOException ex) {
            Log.exception(ex, "InstanceContextManager::writeMarkovToCSV");
        }
    }
    
    /**
     * Needs a prior doMarkovChain, which creates markovMatrix and markovMatrixIds. Rows are
     * written with a comma after every value, including the last. After blank lines comes a legend
     * giving each field's name, class name, surrounding class name and index.
     */
    public static void writeMarkovMatrixToCSV(String path){
        Set<ContextInfo> infos = ctxProvider.getInstanceContexts().keySet();
        
        try {
            FileWriter f = new FileWriter(path);
            BufferedWriter out = new BufferedWriter(f);
            
            out.write("Markov Matrix File\n\n");
            for(int i = 0; i < markovMatrix.length; i++){
                String line = "";
                for(int j = 0; j < markovMatrix.length; j++){
                    line += markovMatrix[i][j] + ",";
                }
                line += "\n";
                out.write(line);
            }
            
            String line = "\n\n\n\n";
            for(PField p: markovMatrixIds.keySet()){
                line += p.getName() + ","
                + p.getClassName() + ","
                + p.getSurroundingClassName() + ","
                + markovMatrixIds.get(p) + "\n";
            }
            
            out.write(line);
            
            out.close();
            f.close();
        } catch (IOException ex) {
            Log.exception(ex, "InstanceContextManager::writeMarkovMatrixToCSV");
        }
    }
    
    /**
     * An instance method returning the shared static array itself, not a copy.
     */
    public double[][] getMarkovMatrix(){
        return markovMatrix;
    }
    
    /**
     * Order matters: indexing allocates a zero matrix sized to the field count, filling lets each
     * context add its transitions, and calculateMarkovMatrix(10) normalizes and then squares nine
     * times, giving the 512th power.
     */
    public static void doMarkovChain(){
        calcMarkovMatrixIndex();
        fillMarkovMatrix();
        calculateMarkovMatrix(10);
    }
    
    /**
     * Assigns indices 0 to n-1 in catalogue iteration order and discards any earlier matrix. Two
     * classes with three fields each give indices 0 to 5 and a 6x6 zero matrix.
     */
    private static void calcMarkovMatrixIndex(){
        int i = 0;
        markovMatrixIds = new HashMap<PField,Integer>();
        
        for(PClass c: structMng.getAllPClasses()){
            for(PField f: c.getAllPFields()){
                markovMatrixIds.put(f,i++);
            }
        }
        
        markovMatrix = new double[markovMatrixIds.size()][markovMatrixIds.size()];
    }
    
    private static void fillMarkovMatrix(){
        Set<ContextInfo> infos = ctxProvider.getInstanceContexts().keySet();
        
        for(ContextInfo inf: infos){
            // Every context in the provider must be a MarkovContext, or this cast throws
            // ClassCastException.
            MarkovContext ctx = (MarkovContext)ctxProvider.getContext(inf);
            ctx.updateMarkovChainMatrix();
        }
    }
    
    /**
     * Each column becomes a probability column, and columns summing to zero become uniform 1/n.
     * Every cell is then blended as 0.8 * p + 0.2 / n.
     */
    private static void calculateMarkovMatrix(int powTwo){
        double auxVal = 1.0/(markovMatrix.length);
        double alpha = 0.8;
        
        //turning it into probabilities
        for(int i = 0; i < markovMatrix.length; i++){
            // With n = 4 and column counts 3, 1, 0, 0, the sum is 4 and the column becomes 0.75,
            // 0.25, 0, 0.
            int columnSum = 0;
            
            for(int j=0; j < markovMatrix.length; j++){
                columnSum += markovMatrix[j][i];
            }
            
            // A column with no recorded transitions gets 1/n in every cell, so it still sums to 1.
            if(columnSum == 0){
                for(int j = 0; j < markovMatrix.length; j++){
                    markovMatrix[j][i] = auxVal;
                }
            } else{
                for(int j = 0; j < markovMatrix.length; j++){
                    markovMatrix[j][i] /= columnSum;
                }
            }
            
            //adding a little randomness
            for(int j = 0; j < markovMatrix.length; j++){
                // Continuing the example, the blend gives 0.8 * 0.75 + 0.05 = 0.65, then 0.25,
                // 0.05 and 0.05, which still sum to 1 and leave no zero cell.
                markovMatrix[j][i] = markovMatrix[j][i] * alpha +
                    ((1.0-alpha)*auxVal);
            }
        }
        
        // Below 2 only the normalization is applied.
        if(powTwo < 2){ return; }
        
        //do some powers of two to make it converge (if all cells are
        //diff from zero then it will surely converge)
        double[][] aux = new double[markovMatrix.length][markovMatrix.length];
        // Runs from 2 to powTwo inclusive, so there are powTwo - 1 squarings; with 10 that is
        // nine, giving M^(2^9) = M^512.
        for(int i = 2; i <= powTwo; i++){
            //squaring the matrix
            for(int x = 0; x < markovMatrix.length; x++){
                for(int y = 0; y < markovMatrix.length; y++){
                    double temp = 0.0;
                    
                    //work out the value
                    for(int z = 0; z < markovMatrix.length; z++){
                        // Standard product (M·M)[y][x]. It reads only markovMatrix and writes only
                        // aux, so no source cell is overwritten while a product is in progress.
                        temp += markovMatrix[y][z] * markovMatrix[z][x];
                    }
                    
                    aux[y][x] = temp;
                }
            }
            
            //do some pointer swapping instead of arraycopying
            double[][] swap = markovMatrix;
            // After the swap, aux holds the previous matrix and is fully overwritten in the next
            // round, so one spare buffer serves every squaring.
            markovMatrix = aux;
            aux = swap;
        }
    }
    
    /**
     * The source field selects the row and the target the column, and the cell grows by the
     * target's current read count rather than by 1. Both fields must be keys of markovMatrixIds,
     * so this must follow calcMarkovMatrixIndex; a missing key unboxes null and throws
     * NullPointerException.
     */
    public static void updateMarkovMatrix(PField from, PField to){
        int x = markovMatrixIds.get(to);
        int y = markovMatrixIds.get(from);
        markovMatrix[y][x] += to.getCurrentReadCount();
    }
    
    // starts the writer thread, unless it is already running; a running one waits the new interval
    private static void startWriteThread(){
        // A new daemon writer is created only if none is alive; otherwise the interrupt makes
        // DapThread abandon its sleep and start a fresh one with the current interval, skipping
        // that cycle's write. An interrupt arriving during a write makes the next sleep throw at
        // once, with the same effect.
        if (dapWriterThread == null || !dapWriterThread.isAlive()) {
            dapWriterThread = new DapThread();
            dapWriterThread.start();
        } else {
            dapWriterThread.interrupt();
        }
    }

    private static void startDebugThread(){
        new DebugThread().start();
    }
    
    /**
     * Takes effect from the next sleep. A sleep already running keeps its old length unless the
     * thread is interrupted, as startWriteThread does.
     */
    public static void setDapThreadSleepInterval(long sleepIntervalInSecs){
        SECONDS_BETWEEN_REPORTS = sleepIntervalInSecs;
    }
    
    public static long getDapThreadSleepInterval(){
        return(SECONDS_BETWEEN_REPORTS);
    }
    
    /**
     * Daemon thread, so it does not keep the JVM alive. It prints a line every interval, and
     * interrupts only shorten the current sleep.
     */
    static class DebugThread extends Thread{
        
        DebugThread(){
            this.setDaemon(true);
        }
        
        @Override
        public void run(){
	    System.out.println("Debug thread running!");
	    try {
		while(true){
		    try {
			//sleep for SECONDS_BETWEEN_REPORTS seconds
			sleep(SECONDS_BETWEEN_REPORTS * 1000);
		    }catch(InterruptedException ex){ }

		    System.out.println("Info collected so far:");
		}
	    } catch (Throwable e) {
		System.err.println("Found a problem in the debug thread.  Terminating it.");
		System.err.println("The problem was:"+e.getMessage());
		e.printStackTrace(System.err);
		StackTraceElement[] elems = e.getStackTrace();
		System.err.println("info: "+elems[0].getClassName()+" "+elems[0].getMethodName()+" "+elems[0].getLineNumber());
	    }


	}
        
    }

    /**
     * Daemon thread behind the periodic saves. It loops until any Throwable escapes, then reports
     * the error and ends; a dead writer is replaced only when startWriteThread runs again.
     */
    static class DapThread extends Thread {
        
        DapThread() {
            this.setDaemon(true);
        }
        
        @Override
	public void run() {
	    System.out.println("DAP writer thread running!");
	    try {

		while(true){
		    // The interval is in seconds, so it is multiplied by 1000 for sleep's milliseconds.
		    try {
			//sleep for SECONDS_BETWEEN_REPORTS seconds
			sleep(SECONDS_BETWEEN_REPORTS * 1000);
		    } catch(InterruptedException ex){
			//just keep running!
			continue;
		    }
		    System.out.println("Going to write stats");
		    // Stores first, dumps the raw CSV second and accumulates last, so both files of a
		    // cycle show the counts before accumulatePrevData runs.
		    storeStats();
		    writeRawDataToCSV(InstanceContextManager.path + "/");
		    accumulatePrevData();
		}
	    } catch (Throwable e) {
		// Prints the message, the full stack trace and the top frame's class, method and line
		// before the thread ends.
		System.err.println("Found a problem in the thread that writes the data-access patterns stats.  Terminating it.");
		System.err.println("The problem was:"+e.getMessage());
		e.printStackTrace(System.err);
		StackTraceElement[] elems = e.getStackTrace();
		System.err.println("info: "+elems[0].getClassName()+" "+elems[0].getMethodName()+" "+elems[0].getLineNumber());
	    }

	    

        }
    }
    
    /**
     * getDeclaredField searches only instanceType itself, not its superclasses, so instanceType
     * must be the class that declares fieldName. Any failure is logged and yields null.
     */
    public static Object getFieldValue(Object instance, Class instanceType, String fieldName) {
        Object res = null;
        
        try {
            Field f = instanceType.getDeclaredField(fieldName);
            f.setAccessible(true);
            res = f.get(instance);
        } catch (NoSuchFieldException ex) {
            Log.exception(ex, "getFieldValue");
        } catch (IllegalAccessException ex) {
            Log.exception(ex, "getFieldValue");
        } catch (Exception ex) {
            Log.exception(ex, "getFieldValue");
        }
        
        return res;
    }
    
    /**
     * Uses the same lookup as getFieldValue. Field.set unwraps a boxed value such as Long for a
     * primitive field, and any failure is logged, leaving the field unchanged.
     */
    public static void setFieldValue(Object instance, Class instanceType, String fieldName, Object value) {
        try {
            Field f = instanceType.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(instance,value);
        } catch (NoSuchFieldException ex) {
            Log.exception(ex, "setFieldValue");
        } catch (IllegalAccessException ex) {
            Log.exception(ex, "setFieldValue");
        } catch (Exception ex) {
            Log.exception(ex, "setFieldValue");
        }
    }
    
}
