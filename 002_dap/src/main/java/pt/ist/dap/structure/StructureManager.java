package pt.ist.dap.structure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import pt.ist.dap.util.Log;

public class StructureManager implements Serializable {

    private TreeMap <String,PClass> classes;
    private String path;
    private String fileName;

    public StructureManager() {
        this.classes = new TreeMap<String, PClass>();
    }

    public StructureManager(String path, String fileName) {
        this.path = path + "/";
        this.fileName = fileName;
        this.classes = new TreeMap<String, PClass>();
    }

    public void load() {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(path + fileName);
            in = new ObjectInputStream(fis);
            this.classes = (TreeMap<String,PClass>) in.readObject();
            in.close();
        } catch(IOException ex) {
            Log.exception(ex,"StructureManager::load");
        } catch(ClassNotFoundException ex) {
            Log.exception(ex,"StructureManager::load");
        }
    }

    public void store() {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(path + fileName);
            out = new ObjectOutputStream(fos);
            out.writeObject(classes);
            out.close();
        } catch(IOException ex) {
            Log.exception(ex,"StructureManager::store");
        }
    }

    public void addPClass(PClass cls) {
        classes.put(cls.getClassName(), cls);
    }

    public PClass getPClass(String name) throws NoSuchPClassException {
        if(classes.containsKey(name))
            return classes.get(name);
        throw new NoSuchPClassException("The requested " + name +
                " could not be found in this structure manager.");
    }

    public PClass getPClassCopy(String name) throws NoSuchPClassException{
        if(classes.containsKey(name)) {
            return new PClass(classes.get(name));
        }
        throw new NoSuchPClassException("The requested " + name +
                " could not be found in this structure manager.");
    }
    
    public PField getPFieldCopy(String className, String fieldName) throws NoSuchPFieldException {
        if(classes.containsKey(className)) 
            return new PField(classes.get(className).getPField(fieldName));
        
        throw new NoSuchPFieldException("There is no " + fieldName + " in " + className);
    }

    public void removePClass(String name) {
        classes.remove(name);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getPClassCount() {
        return classes.size();
    }
    
    public List<PClass> getAllPClasses() {
        List<PClass> pclasses = new ArrayList<PClass>(classes.values());
        return pclasses;
    }
    
    public String getStoredInfo() {
        String result = "";

        for(PClass cls : classes.values()) {
            result = result + "\n" + cls.toString();
        }
        return result;
    }
    
    public String toCSVString() {
        String result = "";
        for(PClass cls : classes.values()) {
            result = result + cls.toCSVString();
            result = result + "\n";
        }
        return result;
    }

    public void accumulatePrevData() {
        for(PClass cls : classes.values())
            cls.accumulatePrevData();
    }
    
    
}
