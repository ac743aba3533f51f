package pt.ist.dap.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import pt.ist.dap.statistics.StatisticsCalculator;

public class PClass implements Comparable<PClass>, Serializable {

    private String className;
    private int visitCount;
    private int hash;
    private SortedMap<String,PField> compositePFields;
    private SortedMap<String,PField> primitivePFields;

    public PClass(String className) {
        this.className = className;
        this.visitCount = 0;
        this.compositePFields = new TreeMap<String, PField>();
        this.primitivePFields = new TreeMap<String, PField>();
        this.hash = this.className.hashCode();
    }

    public PClass(PClass cls) {
        this.className = cls.className;
        this.visitCount = cls.visitCount;
        this.hash = cls.hash;
        this.compositePFields = new TreeMap<String, PField>(cls.compositePFields);
        this.primitivePFields = new TreeMap<String, PField>(cls.primitivePFields);
    }
    
    public PField getCompositePField(String name) throws NoSuchPFieldException {
        if(!compositePFields.containsKey(name))
            throw new NoSuchPFieldException(
                "The composite attribute " + name + " cannot be found in " + className);
        return compositePFields.get(name);
    }

    public PField getPrimitivePField(String name) throws NoSuchPFieldException {
        if(!primitivePFields.containsKey(name))
            throw new NoSuchPFieldException(
                "The primitive attribute " + name + " cannot be found in " + className);
        return primitivePFields.get(name);
    }

    public PField getPField(String name) throws NoSuchPFieldException {
        if(primitivePFields.containsKey(name))
            return primitivePFields.get(name);
        if(compositePFields.containsKey(name))
            return compositePFields.get(name);
        throw new NoSuchPFieldException(
                "The attribute " + name + " cannot be found in " + className);
    }

    public List<PField> getAllPFields() {
        List<PField> pfields = new ArrayList<PField>(primitivePFields.values());
        pfields.addAll(compositePFields.values());
        return pfields;
    }
    
    public void addPField(String name, PField field) {
        if(field.isComposite())
            compositePFields.put(name, field);
        else
            primitivePFields.put(name, field);
    }

    public String getClassName() {
        return className;
    }

    public void accumulatePrevData() {
        List<PField> pfields = new ArrayList<PField>(primitivePFields.values());
        pfields.addAll(compositePFields.values());
        for(PField f : pfields) {
            f.accumulatePrevData();
        }
    }

    public int compareTo(PClass c) {
        if(this.equals(c))
            return 0;
        if(visitCount > c.visitCount)
            return 1;
        if(visitCount < c.visitCount)
            return -1;
        else
            return className.compareTo(c.className);
    }
    
    @Override
    public boolean equals(Object something) {
        if(this == something)
            return true;

        if (!(something instanceof PClass))
            return false;

        PClass c = (PClass)something;
        return c.className.equals(this.className);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        String result = "PClass of type " + className + " has ";
        result = result + "\n " + primitivePFields.size() + " primitive fields";
        result = result + "\n " + compositePFields.size() + " composite fields";
        if(primitivePFields.size() > 0) {
            result = result + "\n primitive fields:";
            for(PField f : primitivePFields.values())
                result = result + f.toString();
        }
        if(compositePFields.size() > 0) {
            result = result + "\n composite fields:";
            for(PField f : compositePFields.values())
                result = result + f.toString();
        }
        return result;
    }
    
    public String toCSVString() {
        String result = "";
        List<PField> pfields = new ArrayList<PField>(primitivePFields.values());
        pfields.addAll(compositePFields.values());
        Collections.sort(pfields, new PFieldComparator());
        result = result + "className,name,,currentReadCount,prevReadCount,currentWriteCount,prevWriteCount,";
        result = result + "localRelRead,localHistClass,prevLocalRelRead,prevLocalHistClass,currentLocalRelRead,currentLocalHistClass,";
        result = result + "globalRelRead,globalHistClass,prevGlobalRelRead,prevGlobalHistClass,";
        result = result + "currentGlobalRelRead,currentGlobalHistClass,impact\n";
        for(PField f : pfields) {
            result = result + f.toCSVString();
        }
        result = result + "hist:\n";
        
        int[] lHist = StatisticsCalculator.generateLocalHistogram(this);
        int[] gHist = StatisticsCalculator.generatePartialGlobalHistogram(
                            StatisticsCalculator.getMinGlobHistRange(),
                            StatisticsCalculator.getMaxGlobHistRange(),
                            this);
        
        for(int i = 0; i < 10; i++)
            result = result + (i+1) + "," + lHist[i] + "," + gHist[i] +"\n";
        return result;
    }

}
