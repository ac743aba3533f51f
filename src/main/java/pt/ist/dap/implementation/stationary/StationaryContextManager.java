package pt.ist.dap.implementation.stationary;

import pt.ist.dap.structure.NoSuchPClassException;
import pt.ist.dap.structure.PClass;
import pt.ist.dap.structure.StructureManager;

/**
 * The static entry point of the stationary contexts: the instrumented methods announce themselves
 * here, and the contexts take their class structures from here.
 */
public class StationaryContextManager {

    /**
     * One provider serves every static caller of this class.
     */
    private static StationaryContextProvider ctxProvider = new StationaryContextProvider(StationaryContext.class);
    private static StructureManager structMng = new StructureManager();

    public static void updateContextStatistics(String contextName) {
        ctxProvider.updateContextStatistics(contextName);
    }

    /**
     * Later getPClassCopy calls read from the manager set here, not the one created at class load.
     */
    public static void setStructureManager(StructureManager mng) {
        structMng = mng;
    }

    public static PClass getPClassCopy(String name) throws NoSuchPClassException {
        return structMng.getPClassCopy(name);
    }
}
