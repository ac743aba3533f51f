/*
 * Adds the Queue operations to the context-forwarding scheme: each one fetches the current Context
 * through identifyContext() and delegates to an abstract overload that takes it.
 */
package pt.ist.dap;

import java.util.Queue;

import pt.ist.dap.context.Context;

public abstract class PQueue<E> extends PCollection<E> implements Queue<E> {

	@Override
	public E element() {
		return element(identifyContext());
	}
	
	public abstract E element(Context context);

	public final boolean offer(E o) {
		return offer(o, identifyContext());
	}
	
	public abstract boolean offer(E o, Context context);
	
	public final E peek() {
		return peek(identifyContext());
	}
	
	public abstract E peek(Context context);
	
	public final E poll() {
		return poll(identifyContext());
	}
	
	public abstract E poll(Context context);
	
	public final E remove() {
		return remove(identifyContext());
	}
	
	public abstract E remove(Context context);
}
