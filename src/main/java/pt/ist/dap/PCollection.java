/*
 * Defines a Collection whose standard operations are final and forward to an abstract overload
 * that takes an extra Context argument. Each no-argument form calls identifyContext() once and
 * passes the result on. A subclass therefore implements only the context-taking overloads, plus
 * identifyContext and provideContext. Callers that already hold a Context can call those overloads
 * directly and skip the lookup.
 */
package pt.ist.dap;

import java.util.Collection;
import java.util.Iterator;

import pt.ist.dap.context.Context;

public abstract class PCollection<E> implements Collection<E> {
	/**
	 * Abstract hook for handing a Context to the collection; the subclass decides what it stores
	 * and whether identifyContext later returns it.
	 */
	public abstract void provideContext(Context context);
	
	public abstract Context identifyContext();

	public final boolean add(E o) {
		return add(o, identifyContext());
	}

	public abstract boolean add(E o, Context context);

	public final boolean addAll(Collection<? extends E> c) {
		return addAll(c, identifyContext());
	}

	public abstract boolean addAll(Collection<? extends E> c, Context context);

	public final void clear() {
		clear(identifyContext());
	}

	public abstract void clear(Context context);

	public final boolean contains(Object o) {
		return contains(o, identifyContext());
	}

	public abstract boolean contains(Object o, Context context);

	public final boolean containsAll(Collection<?> c) {
		return containsAll(c, identifyContext());
	}

	public abstract boolean containsAll(Collection<?> c, Context context);

	/**
	 * equals and hashCode are also final, so both depend on whatever Context identifyContext
	 * yields when they are called; hashCode(Context) must agree with equals(Object, Context) for
	 * the same context to keep the Object contract.
	 */
	@Override
	public final boolean equals(Object o) {
		return equals(o, identifyContext());
	}

	public abstract boolean equals(Object o, Context context);

	@Override
	public final int hashCode() {
		return hashCode(identifyContext());
	}

	public abstract int hashCode(Context context);

	public final boolean isEmpty() {
		return isEmpty(identifyContext());
	}

	public abstract boolean isEmpty(Context context);

	public final Iterator<E> iterator() {
		return iterator(identifyContext());
	}

	public abstract Iterator<E> iterator(Context context);

	public final boolean remove(Object o) {
		return remove(o, identifyContext());
	}

	public abstract boolean remove(Object o, Context context);

	public final boolean removeAll(Collection<?> c) {
		return removeAll(c, identifyContext());
	}

	public abstract boolean removeAll(Collection<?> c, Context context);

	public final boolean retainAll(Collection<?> c) {
		return retainAll(c, identifyContext());
	}

	public abstract boolean retainAll(Collection<?> c, Context context);

	public final int size() {
		return size(identifyContext());
	}

	public abstract int size(Context context);

	public final Object[] toArray() {
		return toArray(identifyContext());
	}

	public abstract Object[] toArray(Context context);

	public final <T> T[] toArray(T[] a) {
		return toArray(a, identifyContext());
	}

	public abstract <T> T[] toArray(T[] a, Context context);
}
