package pt.ist.dap.implementation;

/**
 * The settings that InstanceContextManager.init(DAPConfig, DomainModel) reads.
 */
public class DAPConfig {

    /**
     * Paths are joined by plain concatenation: path + statsPath + statsFileName. For example, the
     * statistics are read from path + "/statistics/" + "stats.data".
     */
    public String path = "/home/dapuser/work/alchemist/tpcw/newData/instance/";
    public String structPath = "/base/";
    public String statsPath = "/statistics/";
    public String structFileName = "struct.data";
    public String statsFileName = "stats.data";

    /**
     * These switches are copied into InstanceContextManager's static fields when init reads this
     * object. Changes made after that have no effect.
     */
    public boolean DAP_ENABLED = false;
    public boolean DAP_READ_STATISTICS = true;
    public boolean DAP_WRITE_STATISTICS = false;
    public boolean DAP_PERSISTENT_DATA = false;

    // seconds between successive writes of the statistics
    public long sleepIntervalInSecs = 60L;
}
