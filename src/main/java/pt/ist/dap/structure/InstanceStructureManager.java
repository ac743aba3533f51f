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

/**
 * Holds type structures keyed by class name and instances keyed by class name, then object id.
 * Types are saved to path + fileName and instances to the same name + ".inst".
 */
public class InstanceStructureManager implements Serializable, Cloneable {
    /* objects accessed, grouped by class name and then by object id */
    private HashMap<String, HashMap<Long, PClass>> instances;
    /* types (or classes) seen */
    private HashMap<String, PClass> typeStructures;
    /**
     * Used as a plain prefix: the two-argument constructor appends "/", but setPath stores the
     * value as given. For example, path "data" and fileName "stats" give "data/stats" and
     * "data/stats.inst".
     */
    private String path;
    private String fileName;
    private static final String instanceTag = ".inst";
    private static final long serialVersionUID = 7526471155622776147L;

    /**
     * Path and fileName stay null here, so until they are set, the file names concatenate to
     * "nullnull" and "nullnull.inst".
     */
    public InstanceStructureManager() {
        System.out.println("InstanceStructureManager::defaultConstructor()");
        instances = new HashMap<String, HashMap<Long, PClass>>();
        typeStructures = new HashMap<String, PClass>();
    }

    public InstanceStructureManager(String path, String fileName) {
        this.path = path + "/";
        this.fileName = fileName;
        Log.debug("InstanceStructureManager::constructorWithPath() @ " + this.path + this.fileName);
        instances = new HashMap<String, HashMap<Long, PClass>>();
        typeStructures = new HashMap<String, PClass>();
    }

    /**
     * Deep copy used by clone. Both maps are rebuilt and every PClass is cloned, while path and
     * fileName are copied as they are, with no extra "/".
     */
    private InstanceStructureManager(HashMap<String, PClass> classes,
            HashMap<String, HashMap<Long, PClass>> instances,
            String path,
            String fileName) {
        Set<String> keys = instances.keySet();
        HashMap<String, HashMap<Long, PClass>> hash =
                new HashMap<String, HashMap<Long, PClass>>();
        HashMap<Long, PClass> temp = null, typeInstances = null;
        Set<Long> objectIds = null;
        for (String s : keys) {
            temp = new HashMap<Long, PClass>();
            typeInstances = instances.get(s);
            objectIds = typeInstances.keySet();
            for (Long l : objectIds) {
                temp.put(l, (PClass) typeInstances.get(l).clone());
            }
            hash.put(s, temp);
        }
        Set<String> keys2 = classes.keySet();
        HashMap<String, PClass> hash2 = new HashMap<String, PClass>();
        for (String s : keys2) {
            hash2.put(s, (PClass) classes.get(s).clone());
        }
        this.instances = hash;
        this.typeStructures = hash2;
        this.path = path;
        this.fileName = fileName;
    }

    /**
     * Replaces the types with the file contents. On a missing file or a read error, the failure is
     * logged and the current types are kept.
     */
    public void loadTypes() {
        FileInputStream fis2 = null;
        ObjectInputStream in2 = null;
        try {
            fis2 = new FileInputStream(path + fileName);
            in2 = new ObjectInputStream(fis2);
            typeStructures = (HashMap<String, PClass>) in2.readObject();
            in2.close();
            Log.debug("InstanceStructureManager::loadTypes() success @ " + path + fileName);
        } catch (IOException ex) {
            Log.exception(ex, "InstanceStructureManager::loadTypes");
        } catch (ClassNotFoundException ex) {
            Log.exception(ex, "InstanceStructureManager::loadTypes");
        }
    }

    /**
     * Replaces the instances with the file contents. On a missing file or a read error, the
     * failure is logged and the current instances are kept.
     */
    public void loadInstances() {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(path + fileName + instanceTag);
            in = new ObjectInputStream(fis);
            instances = (HashMap<String, HashMap<Long, PClass>>) in.readObject();
            in.close();
            Log.debug("InstanceStructureManager::loadInstances() success @ " + path + fileName + instanceTag);
        } catch (IOException ex) {
            Log.exception(ex, "InstanceStructureManager::loadInstances");
        } catch (ClassNotFoundException ex) {
            Log.exception(ex, "InstanceStructureManager::loadInstances");
        }
    }

    /* Saves the instances and the types of this structure manager to files under
     * path, using the serialization provided by Java
     */
    public void store() {

        // Instances are written first; if that fails, the types file is not written at all.
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        FileOutputStream fos2 = null;
        ObjectOutputStream out2 = null;
        try {
            fos = new FileOutputStream(Util.ensureDirs(path + fileName + instanceTag));
            out = new ObjectOutputStream(fos);
            out.writeObject(instances);
            out.close();

            fos2 = new FileOutputStream(Util.ensureDirs(path + fileName));
            out2 = new ObjectOutputStream(fos2);
            out2.writeObject(typeStructures);
            out2.close();
        } catch (IOException ex) {
            Log.exception(ex, "InstanceStructureManager::store");
            ex.printStackTrace();
        }
    }

    /* Adds the supplied PClass to the structure manager
     */
    public void addPClass(PClass cls) {
        // A class with the same name replaces the earlier entry.
        typeStructures.put(cls.getClassName(), cls);
    }

    /* Adds the supplied PClass to the structure manager as the instance
     * identified by objectId
     */
    public void addPClassInstance(PClass cls, Long objectId) {
        // The per-class map is created on the first instance of that class; a repeated objectId
        // replaces the earlier instance.
        if (!instances.containsKey(cls.getClassName())) {
            instances.put(cls.getClassName(), new HashMap<Long, PClass>());
        }
        instances.get(cls.getClassName()).put(objectId, cls);
    }

    /* Returns a reference to this structure manager's copy of the PClass specified
     * by the parameter name, if it exists, or throws a NoSuchPClassException
     * if it was not found
     */
    public PClass getPClass(String name) throws NoSuchPClassException {
        if (typeStructures.containsKey(name)) {
            return typeStructures.get(name);
        } else {
            throw new NoSuchPClassException("The requested " + name + " could not be found in this structure manager.");
        }
    }

    /* Returns a reference to this structure manager's PClass instance specified
     * by the parameters name and objectId, if it exists, or throws a
     * NoSuchPClassInstanceException if it was not found
     */
    public PClass getPClassInstance(String name, Long objectId) throws NoSuchPClassInstanceException {
        // Both the class name and the objectId must be present, otherwise the exception is thrown.
        if (instances.containsKey(name)
                && instances.get(name).containsKey(objectId)) {
            return instances.get(name).get(objectId);
        } else {
            throw new NoSuchPClassInstanceException("The requested " + name + "." + objectId + " could "
                    + "not be found in this structure manager.");
        }
    }


    /* Creates and returns a copy the PClass specified by the parameter name, if it
     * exists, or throws a NoSuchPClassException if it was not found
     */
    public PClass getPClassCopy(String name) throws NoSuchPClassException {
        if (typeStructures.containsKey(name)) {
            // Unlike getPClass, the caller receives a separate PClass and changes to it do not
            // reach this manager.
            return new PClass(typeStructures.get(name));
        } else {
            throw new NoSuchPClassException("The requested " + name + " could not be found in this structure manager.");
        }
    }

    /* Creates and returns a copy of the PField specified by the parameter fieldName, if its
     * class exists, or throws a NoSuchPFieldException if the class was not found
     */
    public PField getPFieldCopy(String className, String fieldName) throws NoSuchPFieldException {
        if (typeStructures.containsKey(className)) {
            // Only the class is checked here; a field name unknown to that class is left to
            // getPField.
            return new PField(typeStructures.get(className).getPField(fieldName));
        } else {
            throw new NoSuchPFieldException("There is no " + fieldName + " in " + className);
        }
    }

    /* Removes the PClass specified by the parameter name from the structure,
     * if it exists, doing nothing otherwise
     */
    public void removePClass(String name) {
        // Only the type is removed; stored instances of that class remain.
        typeStructures.remove(name);
    }

    /* Sets the path where this class should save (and load) itself
     */
    public void setPath(String path) {
        System.out.println("InstanceStructureManager::setPath to " + path);
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setFileName(String fileName) {
        System.out.println("InstanceStructureManager::setFileName to " + fileName);
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    /* Returns an int equal to the number of classes contained in the structure
     */
    public int getPClassCount() {
        return typeStructures.size();
    }

    /* Returns a new list holding the classes contained in the structure manager
     */
    public List<PClass> getAllPClasses() {
        // The list is new, but the PClass elements are the same objects held by this manager.
        List<PClass> pclasses = new ArrayList<PClass>(typeStructures.values());
        return pclasses;
    }

    /* Returns a reference to the core HashMap used to store the class instances type information
     * in this structure manager
     */
    public HashMap<String, HashMap<Long, PClass>> getAllInstances() {
        // Changes made through the returned map change this manager directly.
        return this.instances;
    }

    /* Replaces the instances of this structure manager with the sent in parameter
     */
    public void setAllInstances(HashMap<String, HashMap<Long, PClass>> newInstances) {
        // The map is kept as given, without copying.
        this.instances = newInstances;
    }

    /* Returns a string representation of the contents of this structure manager
     */
    public String getStoredInfo() {
        String result = "";
        for (PClass cls : this.typeStructures.values()) {
            result += "\n" + cls.toString();
        }
        return result;
    }

    /* Currently returns an empty string
     */
    public String getReadFrequenciesInfo() {
        String result = "";
        return result;
    }

    /* Currently returns an empty string
     */
    public String getWriteFrequenciesInfo() {
        String result = "";
        return result;
    }

    /* Converts the current structure to a solid csv table like string format
     */
    public String toCSVString() {
        String result = "";
        // Only instances are written, not types. Each one gives a newline, the id, a space, the
        // PClass CSV and another newline, in HashMap order, which is not stable.
        for (HashMap<Long, PClass> type : this.instances.values()) {
            for (Long id : type.keySet()) {
                result += "\n" + id + " ";
                result += type.get(id).toCSVString();
                result += "\n";
            }
        }
        return result;
    }

    /* Currently returns an empty string
     */
    public String toLDAString() {
        String result = "";
        return result;
    }

    /* Accumulates the previous data of every stored instance
     */
    public void accumulatePrevData() {
        // Types are not affected; only stored instances accumulate.
        for (HashMap<Long, PClass> type : this.instances.values()) {
            for (PClass cls : type.values()) {
                cls.accumulatePrevData();
            }
        }
    }

    @Override
    public Object clone() {
        // The copy shares no maps or PClass objects with this manager.
        return new InstanceStructureManager(this.typeStructures, this.instances, this.path, this.fileName);
    }
}
