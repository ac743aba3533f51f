/*
 * A PSet backed by a TreeSet. Each method forwards to the TreeSet and ignores its Context
 * argument, and identifyContext always returns null.
 */
package pt.ist.dap.implementation.simple;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

import pt.ist.dap.PSet;
import pt.ist.dap.context.Context;
import pt.ist.dap.context.ContextInfo;

public class SimpleSet<E> extends PSet<E> {

    private Collection<E> collection;
    
    private static Stack<ContextInfo> stackInf;
    
    public SimpleSet() {
	// Elements are kept in natural order and must be Comparable. Null is rejected. Duplicates are
	// found by compareTo returning 0 rather than by equals, so two elements that compare as 0 are
	// stored only once.
	collection = new TreeSet<E>(); 
    }

    public SimpleSet(Collection<? extends E> c) {
	collection = new TreeSet<E>(c); 
    }
    
    public void provideContext(Context c) { /* do nothing */ }
    public Context identifyContext() { return null; }
    
    public boolean add(E o, Context ctx) {
	return collection.add(o);
    }
    public boolean addAll(Collection<? extends E> c, Context ctx) {
	return collection.addAll(c);
    }
    public void clear(Context ctx) {
	collection.clear();
    }
    public boolean contains(Object o, Context ctx) {
	return collection.contains(o);
    }
    public boolean containsAll(Collection<?> c, Context ctx) {
	return collection.containsAll(c);
    }
    public boolean equals(Object o, Context ctx) {
	return collection.equals(o);
    }
    public int hashCode(Context ctx) {
	return collection.hashCode();
    }
    public boolean isEmpty(Context ctx) {
	return collection.isEmpty();
    }
    public Iterator<E> iterator(Context ctx) {
	// Iterates in ascending natural order, and the iterator is fail-fast on changes made outside
	// it.
	return collection.iterator(); 
    }
    public boolean remove(Object o, Context ctx) {
	return collection.remove(o);
    }
    public boolean removeAll(Collection<?> c, Context ctx) {
	return collection.removeAll(c); 
    }
    public boolean retainAll(Collection<?> c, Context ctx) {
	return collection.retainAll(c); 
    }
    public int size(Context ctx) {
	return collection.size(); 
    }
    public Object[] toArray(Context ctx) {
	return collection.toArray(); 
    }
    public <T> T[] toArray(T[] a, Context ctx) {
	return collection.toArray(a); 
    }

}
