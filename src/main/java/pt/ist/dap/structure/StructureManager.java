/*
 * Keeps the profiled classes in a map from class name to PClass and persists the whole map with
 * Java serialization to path+fileName. load replaces the map with the file's contents and store
 * writes it back; both join path and fileName with nothing in between, so path must end with a
 * separator. Lookups return either the live PClass or deep copies. accumulatePrevData rolls every
 * field of every class into its previous-round totals. clone copies each PClass, so the new
 * manager's statistics can change independently of this one.
 */
package pt.ist.dap.structure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import pt.ist.dap.util.Log;
import pt.ist.dap.util.Util;

public class StructureManager implements Serializable, Cloneable {

    private HashMap<String, PClass> classes;
    private String path;
    private String fileName;
    private static final long serialVersionUID = 7526471155622776147L;

    /**
     * Leaves path and fileName null; set both before load or store.
     */
    public StructureManager() {
        System.out.println("StructureManager::defaultConstructor()");
        classes = new HashMap<String, PClass>();
    }

    /**
     * Appends / so load and store can join path and fileName directly: path data and file p.ser
     * give data/p.ser.
     */
    public StructureManager(String path, String fileName) {
        this.path = path + "/";
        this.fileName = fileName;
        Log.debug("StructureManager::constructorWithPath() @ " + this.path + this.fileName);
        classes = new HashMap<String, PClass>();
    }

    /**
     * Backs clone(). Each PClass is cloned into a new map, while the Strings are shared.
     */
    private StructureManager(HashMap<String, PClass> classes, String path, String fileName) {
        Set<String> keys = classes.keySet();
        HashMap<String, PClass> hash = new HashMap<String, PClass>();
        for (String s : keys) {
            hash.put(s, (PClass) classes.get(s).clone());
        }
        this.classes = hash;
        this.path = path;
        this.fileName = fileName;
    }

    public void load() {

        FileInputStream fis = null;
        ObjectInputStream in = null;

        try {

            fis = new FileInputStream(path + fileName);
            in = new ObjectInputStream(fis);
            // Replaces the whole map, dropping classes added since construction. On an IO or
            // class-loading failure the exception is logged and the previous map stays.
            classes = (HashMap<String, PClass>) in.readObject();
            in.close();
            Log.debug("___ StructureManager::load() success @ "
                    + path + fileName);
        } catch (IOException ex) {
            Log.exception(ex, "StructureManager::load");
        } catch (ClassNotFoundException ex) {
            Log.exception(ex, "StructureManager::load");
        }
    }

    public void store() {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            // The joined path goes through Util.ensureDirs before opening. The whole HashMap is
            // serialized, which requires PClass and PField to be Serializable.
            fos = new FileOutputStream(Util.ensureDirs(path + fileName));
            out = new ObjectOutputStream(fos);
            out.writeObject(classes);
            out.close();
        } catch (IOException ex) {
            Log.exception(ex, "StructureManager::store");
        }
    }

    /**
     * Keyed by class name, so adding a second PClass with the same name replaces the first.
     */
    public void addPClass(PClass cls) {

        classes.put(cls.getClassName(), cls);

    }

    /**
     * Returns the stored instance; changes made through it affect what store() writes.
     */
    public PClass getPClass(String name) throws NoSuchPClassException {

        if (classes.containsKey(name)) {
            return classes.get(name);
        } else {
            throw new NoSuchPClassException("The requested " + name
                    + " could not be found in this structure manager.");
        }
    }

    /**
     * Deep copy through PClass's copy constructor, detached from later updates.
     */
    public PClass getPClassCopy(String name) throws NoSuchPClassException {
        if (classes.containsKey(name)) {
            return new PClass(classes.get(name));
        } else {
            throw new NoSuchPClassException("The requested " + name
                    + " could not be found in this structure manager.");
        }
    }

    /**
     * A missing class and a missing field both surface as NoSuchPFieldException.
     */
    public PField getPFieldCopy(String className, String fieldName) throws NoSuchPFieldException {
        if (classes.containsKey(className)) {
            PClass cls = classes.get(className);
            PField f = cls.getPField(fieldName);
            return new PField(f);
        } else {
            throw new NoSuchPFieldException("There is no " + fieldName + " in " + className);
        }
    }

    public void removePClass(String name) {
        classes.remove(name);
    }

    /**
     * Stored as given, without the trailing / that the two-argument constructor adds.
     */
    public void setPath(String path) {
        System.out.println("StructureManager::setPath to " + path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFileName(String fileName) {
        System.out.println("StructureManager::setFileName to " + fileName);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPClassCount() {
        return classes.size();
    }

    /**
     * A new list each call, but the PClass objects in it are the live ones.
     */
    public List<PClass> getAllPClasses() {

        List<PClass> pclasses = new ArrayList<PClass>(classes.values());
        return pclasses;
    }

    public String getStoredInfo() {
        String result = "";

        for (PClass cls : classes.values()) {
            result += "\n" + cls.toString();
        }
        return result;
    }

    public String getReadFrequenciesInfo() {
        String result = "";
        for (PClass cls : classes.values()) {
            result += cls.getReadFrequenciesInfo();
        }
        return result;
    }

    public String getWriteFrequenciesInfo() {
        String result = "";
        for (PClass cls : classes.values()) {
            result += cls.getWriteFrequenciesInfo();
        }
        return result;
    }

    /**
     * Each class block is followed by a blank line; class order follows HashMap iteration.
     */
    public String toCSVString() {
        String result = "";
        for (PClass cls : classes.values()) {
            result += cls.toCSVString();
            result += "\n";
        }
        return result;
    }

    public String toLDAString() {
        String result = "";
        for (PClass cls : classes.values()) {
            result += cls.toLDAString();
        }
        return result;
    }

    /**
     * Cascades to every PClass and from there to every PField.
     */
    public void accumulatePrevData() {
        for (PClass cls : classes.values()) {
            cls.accumulatePrevData();
        }
    }

    @Override
    public Object clone() {
        return new StructureManager(classes, path, fileName);
    }
}
