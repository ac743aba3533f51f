package pt.ist.dap.structure;

import java.io.Serializable;

public class PField implements Comparable<PField>, Serializable {
    
    private String name;
    private String className;
    private String surroundingClassName;
    private boolean composite;
    private boolean collection;
    private boolean array;
    private double impact;
    private int prevReadCount;
    private int prevWriteCount;
    private int currentReadCount;
    private int currentWriteCount;
    private double localRelRead;
    private double prevLocalRelRead;
    private double currentLocalRelRead;
    private double globalRelRead;
    private double prevGlobalRelRead;
    private double currentGlobalRelRead;
    private boolean fresh;
    private int globalHistClass;
    private int prevGlobalHistClass;
    private int currentGlobalHistClass;

    public PField(String name, String className, String surroundingClassName,
            boolean composite, boolean collection, boolean array,
            double impact) {
        this.name = name;
        this.className = className;
        this.surroundingClassName = surroundingClassName;
        this.composite = composite;
        this.collection = collection;
        this.array = array;
        this.currentReadCount = 0;
        this.currentWriteCount = 0;
        this.prevReadCount = 0;
        this.prevWriteCount = 0;
        this.localRelRead = 0;
        this.prevLocalRelRead = 0;
        this.currentLocalRelRead = 0;
        this.globalRelRead = 0;
        this.prevGlobalRelRead = 0;
        this.currentGlobalRelRead = 0;
        this.impact = impact;
        this.fresh = false;
        this.globalHistClass = 0;
        this.prevGlobalHistClass = 0;
        this.currentGlobalHistClass = 0;
    }

    public PField (PField f) {
        this.name = f.name;
        this.className = f.className;
        this.surroundingClassName = f.surroundingClassName;
        this.composite = f.composite;
        this.collection = f.collection;
        this.array = f.array;
        this.currentReadCount = f.currentReadCount;
        this.currentWriteCount = f.currentWriteCount;
        this.prevReadCount = f.prevReadCount;
        this.prevWriteCount = f.prevWriteCount;
        this.localRelRead = f.localRelRead;
        this.prevLocalRelRead = f.prevLocalRelRead;
        this.currentLocalRelRead = f.currentLocalRelRead;
        this.globalRelRead = f.globalRelRead;
        this.prevGlobalRelRead = f.prevGlobalRelRead;
        this.currentGlobalRelRead = f.currentGlobalRelRead;
        this.impact = f.impact;
        this.fresh = f.fresh;
        this.globalHistClass = f.globalHistClass;
        this.prevGlobalHistClass = f.prevGlobalHistClass;
        this.currentGlobalHistClass = f.currentGlobalHistClass;
    }

    public synchronized void updateReadStatistics(int x) {
        this.currentReadCount = this.currentReadCount + x;
        fresh = true;
    }

    public synchronized void updateWriteStatistics(int x) {
        this.currentWriteCount = this.currentWriteCount + x;
        fresh = true;
    }
    
    public String getName() {
        return name;
    }
    
    public String getClassName() {
        return className;
    }

    public String getSurroundingClassName() {
        return surroundingClassName;
    }

    public int getPrevReadCount() {
    	return prevReadCount;
    }

    public int getCurrentReadCount() {
    	return currentReadCount;
    }

    public int getPrevWriteCount() {
    	return prevWriteCount;
    }

    public int getCurrentWriteCount() {
    	return currentWriteCount;
    }

    public double getLocalRelRead() {
        return localRelRead;
    }

    public double getPrevLocalRelRead() {
        return prevLocalRelRead;
    }

    public double getCurrentLocalRelRead() {
        return currentLocalRelRead;
    }

    public double getGlobalRelRead() {
        return globalRelRead;
    }

    public double getPrevGlobalRelRead() {
        return prevGlobalRelRead;
    }

    public double getCurrentGlobalRelRead() {
        return currentGlobalRelRead;
    }

    public double getImpact() {
        return impact;
    }
    
    public void setImpact(double val) {
        this.impact = val;
    }

    public void setLocalRelRead(double val) {
        this.localRelRead = val;
    }

    public void setPrevLocalRelRead(double val) {
        this.prevLocalRelRead = val;
    }

    public void setCurrentLocalRelRead(double val) {
        this.currentLocalRelRead = val;
    }

    public boolean isComposite() {
        return composite;
    }
    
    public boolean isCollection() {
        return collection;
    }
    
    public boolean isArray() {
        return array;
    }

    public void setGlobalRelRead(double val) {
        this.globalRelRead = val;
    }

    public void setPrevGlobalRelRead(double val) {
        this.prevGlobalRelRead = val;
    }

    public void setCurrentGlobalRelRead(double val) {
        this.currentGlobalRelRead = val;
    }

    public void accumulatePrevData() {
        accumulatePrevReads();
        accumulatePrevWrites();
    }

    public void accumulatePrevReads() {
        this.prevReadCount += currentReadCount;
        this.currentReadCount = 0;
        fresh = false;
    }

    public void accumulatePrevWrites() {
        this.prevWriteCount += currentWriteCount;
        this.currentWriteCount = 0;
        fresh = false;
    }
   
    public int compareTo(PField u) {
        if(this.equals(u))
            return 0;
        if(currentReadCount + currentWriteCount > u.currentReadCount + u.currentWriteCount)
            return 1;
        if(currentReadCount + currentWriteCount < u.currentReadCount + u.currentWriteCount)
            return -1;
        String s1 = className + name;
        String s2 = u.className + u.name;
        return s1.compareTo(s2);
    }

    @Override
    public boolean equals(Object something) {
        if(this == something)
            return true;

        if (!(something instanceof PField))
            return false;

         PField u = (PField)something;
         return (u.name.equals(this.name) && u.className.equals(this.className));
    }

    @Override
    public int hashCode() {
        String s = className + name + surroundingClassName;
        return s.hashCode();
    }

    @Override
    public String toString() {
        return "\n  PField " + name + " of type " + className + 
                "\n     composite = " + composite + 
                "\n     collection = " + collection +
                "\n     array = " + array +
                "\n     criticality = " + impact +
                "\n     c reads = " + currentReadCount+ 
                "\n     p reads = " + prevReadCount+ 
                "\n     c writes = " + currentWriteCount+ 
                "\n     p writes = " + prevWriteCount;
    }
    
    public String toCSVString() {
        String result = "";
        result = result + className + "," + name + ",,";
        result = result + currentReadCount + "," + prevReadCount + "," + currentWriteCount + "," + prevWriteCount + ",";
        result = result + localRelRead + "," + getLocalHistClass() + "," + prevLocalRelRead + ","
                + getPrevLocalHistClass() + "," + currentLocalRelRead + "," + getCurrentLocalHistClass() + "," ;
        result = result + globalRelRead + ","+ getGlobalHistClass() + "," + prevGlobalRelRead + ","
                + getPrevGlobalHistClass() +"," + currentGlobalRelRead + "," + getCurrentGlobalHistClass() + "," ;
        result = result + impact;
        result = result + "\n";
        return result;
    }
    
    public String toCSVStringMarkov() {
        String result = "";
        result = result + className + "," + name + "," + surroundingClassName;
        result = result + "," + currentReadCount;
        result = result + "\n";
        return result;
    }
    
    public int getLocalHistClass() {
        if(localRelRead == 0.0)
            return 1;
        if(localRelRead == 1.0)
            return 10;
        return (int)((localRelRead+0.1)/0.1);
    }
    
    public int getPrevLocalHistClass() {
        if(prevLocalRelRead == 0.0)
            return 1;
        if(prevLocalRelRead == 1.0)
            return 10;
        return (int)((prevLocalRelRead+0.1)/0.1);
    }
    
    public int getCurrentLocalHistClass() {
        if(currentLocalRelRead == 0.0)
            return 1;
        if(currentLocalRelRead == 1.0)
            return 10;
        return (int)((currentLocalRelRead+0.1)/0.1);
    }
    
    public int getGlobalHistClass() {
        return globalHistClass;
    }
    
    public int getPrevGlobalHistClass() {
        return prevGlobalHistClass;
    }
    
    public int getCurrentGlobalHistClass() {
        return currentGlobalHistClass;
    }
    
    public int getGlobalHistClass(double minRange, double maxRange) {
        int rank;
        double delta = (double)(maxRange - minRange)/(double)10.0;
        if(globalRelRead < minRange+delta)
            rank = 1;
        else
            rank = (int)Math.round((globalRelRead - minRange) / delta);
        globalHistClass = rank;
        return rank;
    }
    
    public int getPrevGlobalHistClass(double minRange, double maxRange) {
        int rank;
        double delta = (double)(maxRange - minRange)/(double)10.0;
        if(prevGlobalRelRead <= minRange+delta)
            rank = 1;
        else
            rank = (int)Math.round((prevGlobalRelRead - minRange) / delta);
        prevGlobalHistClass = rank;
        return rank;
    }
    
    public int getCurrentGlobalHistClass(double minRange, double maxRange) {
        int rank;
        double delta = (double)(maxRange - minRange)/(double)10.0;
        if(currentGlobalRelRead <= minRange+delta)
            rank = 1;
        else
            rank = (int)Math.round((currentGlobalRelRead - minRange) / delta);
        currentGlobalHistClass = rank;
        return rank;
    }
    
}
