/*
 * A PList backed by a Vector. Every operation forwards to the Vector with the matching
 * java.util.List call and ignores its Context argument, so results, indexes, exceptions and
 * iteration order are exactly those of the Vector. provideContext does nothing and identifyContext
 * returns null, so this list takes part in no context tracking. Index checks such as get, set and
 * remove throw ArrayIndexOutOfBoundsException from the Vector for out-of-range positions.
 */
package pt.ist.dap.implementation.simple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import pt.ist.dap.PList;
import pt.ist.dap.context.Context;

public class SimpleList<E> extends PList<E> {

    private Vector<E> list;
    
    public SimpleList() {
	list = new Vector<E>();	
    }

    public SimpleList(Collection<? extends E> c) {
	list = new Vector<E>(c);
    }
    
    public SimpleList(int initialCapacity) {
	list = new Vector<E>(initialCapacity);
    }
    
    public SimpleList(int initialCapacity, int capacityIncrement) {
	list = new Vector<E>(initialCapacity, capacityIncrement);
    }
    
    public void provideContext(Context c) { /* do nothing */ }
    /**
     * Always null: the list reports no context to callers.
     */
    public Context identifyContext() { return null; }
    
    public boolean add(E o, Context ctx) {
	return list.add(o);
    }
    public void add(int index, E elements, Context ctx) {
	list.add(index, elements);
    }

    public boolean addAll(Collection<? extends E> c, Context ctx) {
	return list.addAll(c);
    }
    public boolean addAll(int index, Collection<? extends E> c, Context ctx) {
	return list.addAll(index, c);
    }
    public void clear(Context ctx) {
	list.clear();
    }
    public boolean contains(Object o, Context ctx) {
	return list.contains(o);
    }
    public boolean containsAll(Collection<?> c, Context ctx) {
	return list.containsAll(c);
    }
    public boolean equals(Object o, Context ctx) {
	return list.equals(o);
    }
    public int hashCode(Context ctx) {
	return list.hashCode();
    }
    public boolean isEmpty(Context ctx) {
	return list.isEmpty();
    }
    public Iterator<E> iterator(Context ctx) {
	// The iterator is the Vector's fail-fast one, so a change to the list made other than through
	// the iterator during a loop throws ConcurrentModificationException.
	return list.iterator(); 
    }
    public boolean remove(Object o, Context ctx) {
	return list.remove(o);
    }
    public boolean removeAll(Collection<?> c, Context ctx) {
	return list.removeAll(c); 
    }
    public boolean retainAll(Collection<?> c, Context ctx) {
	return list.retainAll(c); 
    }
    public int size(Context ctx) {
	return list.size(); 
    }
    public Object[] toArray(Context ctx) {
	return list.toArray(); 
    }
    public <T> T[] toArray(T[] a, Context ctx) {
	return list.toArray(a); 
    }
    public E get(int index, Context ctx) {
	return list.get(index);
    }
    public int indexOf(Object o, Context ctx) {
	return list.indexOf(o);
    }
    public int lastIndexOf(Object o, Context ctx) {
	return list.lastIndexOf(o);
    }
    public ListIterator<E> listIterator(Context ctx) {
	return list.listIterator(); 
    }
    public ListIterator<E> listIterator(int index, Context ctx) {
	return list.listIterator(index);
    }
    public E remove(int index, Context ctx) {
	return list.remove(index);
    }
    public E set(int index, E element, Context ctx) {
	return list.set(index, element);
    }
    public List<E> subList(int fromIndex, int toIndex, Context ctx) {
	// Returns a view backed by the Vector, not a copy, so changes through the view change this
	// list.
	return list.subList(fromIndex, toIndex);
    }
}
