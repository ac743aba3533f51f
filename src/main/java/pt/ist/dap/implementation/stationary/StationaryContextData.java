/*
 * Holds no state; clone logs a debug message and returns a new instance.
 */
package pt.ist.dap.implementation.stationary;

import pt.ist.dap.util.Log;

public class StationaryContextData{
    public Object clone(){
        Log.debug("StationaryContextData::clone has not been implemented yet!!!!!");
        return new StationaryContextData();
    }
}
