/*
 * A PQueue backed by a java.util.PriorityQueue. Each method forwards to the matching queue call
 * and ignores its Context argument, and identifyContext always returns null. The head is the
 * smallest element by the comparator, or by natural order when none is given.
 */
package pt.ist.dap.implementation.simple;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

import pt.ist.dap.PQueue;
import pt.ist.dap.context.Context;

public class SimpleQueue<E> extends PQueue<E> {

    private PriorityQueue<E> queue;
    
    public SimpleQueue() {
	// With natural ordering, each element must be Comparable, or add throws ClassCastException.
	queue = new PriorityQueue<E>();	 
    }

    public SimpleQueue(Collection<? extends E> c) {
	queue = new PriorityQueue<E>(c); 
    }

    public SimpleQueue(int initialCapacity) {
	queue = new PriorityQueue<E>(initialCapacity); 
    }
    
    public SimpleQueue(int initialCapacity, Comparator<? super E> comparator) {
	queue = new PriorityQueue<E>(initialCapacity, comparator); 
    }
    
    public void provideContext(Context c) { /* do nothing */ }
    public Context identifyContext() { return null; }
    
    public boolean add(E o, Context ctx) {
	return queue.add(o);
    }
    public boolean addAll(Collection<? extends E> c, Context ctx) {
	return queue.addAll(c);
    }
    public void clear(Context ctx) {
	queue.clear();
    }
    public boolean contains(Object o, Context ctx) {
	return queue.contains(o);
    }
    public boolean containsAll(Collection<?> c, Context ctx) {
	return queue.containsAll(c);
    }
    public boolean equals(Object o, Context ctx) {
	return queue.equals(o);
    }
    public int hashCode(Context ctx) {
	return queue.hashCode();
    }
    public boolean isEmpty(Context ctx) {
	return queue.isEmpty();
    }
    public Iterator<E> iterator(Context ctx) {
	// The iterator walks the heap array, not priority order, so it does not return elements
	// smallest first.
	return queue.iterator(); 
    }
    public boolean remove(Object o, Context ctx) {
	return queue.remove(o);
    }
    public boolean removeAll(Collection<?> c, Context ctx) {
	return queue.removeAll(c); 
    }
    public boolean retainAll(Collection<?> c, Context ctx) {
	return queue.retainAll(c); 
    }
    public int size(Context ctx) {
	return queue.size(); 
    }
    public Object[] toArray(Context ctx) {
	return queue.toArray(); 
    }
    public <T> T[] toArray(T[] a, Context ctx) {
	return queue.toArray(a); 
    }
    public E element(Context ctx) {
	// element and remove() throw NoSuchElementException on an empty queue, while peek and poll
	// return null.
	return queue.element();
    }
    public boolean offer(E o, Context ctx) {
	return queue.offer(o); 
    }
    public E peek(Context ctx) {
	return queue.peek();
    }
    public E poll(Context ctx) {
	return queue.poll();
    }
    public E remove(Context ctx) {
	return queue.remove();
    }

}
