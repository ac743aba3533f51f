/*
 * Extends the context-forwarding scheme of PCollection to the index-based List operations: each
 * final List method calls identifyContext() and hands the result to an abstract overload with a
 * trailing Context parameter. Inherited Collection methods such as add(E) still forward through
 * PCollection, so a subclass implements both sets of overloads.
 */
package pt.ist.dap;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import pt.ist.dap.context.Context;

public abstract class PList<E> extends PCollection<E> implements List<E> {

	public final void add(int index, E element) {
		add(index, element, identifyContext());
	}

	public abstract void add(int index, E element, Context context);

	public final boolean addAll(int index, Collection<? extends E> c) {
		return addAll(index, c, identifyContext());
	}

	public abstract boolean addAll(int index, Collection<? extends E> c, Context context);

	public final E get(int index) {
		return get(index, identifyContext());
	}

	public abstract E get(int index, Context context);
	
	public final int indexOf(Object o) {
		return indexOf(o, identifyContext());
	}
	
	public abstract int indexOf(Object o, Context context);
	
	public final int lastIndexOf(Object o) {
		return lastIndexOf(o, identifyContext());
	}
	
	public abstract int lastIndexOf(Object o, Context context);

	public final ListIterator<E> listIterator() {
		return listIterator(identifyContext());
	}
	
	public abstract ListIterator<E> listIterator(Context context);
	
	public final ListIterator<E> listIterator(int index) {
		return listIterator(index, identifyContext());
	}
	
	public abstract ListIterator<E> listIterator(int index, Context context);
	
	/**
	 * remove(int) and the inherited remove(Object) forward to separate overloads, so an int
	 * argument picks this index-based one.
	 */
	public final E remove(int index) {
		return remove(index, identifyContext());
	}

	public abstract E remove(int index, Context context);

	public final E set(int index, E element) {
		return set(index, element, identifyContext());
	}

	public abstract E set(int index, E element, Context context);

	/**
	 * The returned view comes entirely from subList(int, int, Context), so whether it is backed by
	 * this list is up to the subclass.
	 */
	public final List<E> subList(int fromIndex, int toIndex) {
		return subList(fromIndex, toIndex, identifyContext());
	}
	
	public abstract List<E> subList(int fromIndex, int toIndex, Context context);
}
