/*
 * Set type built on PCollection, adding no members of its own.
 */
package pt.ist.dap;

import java.util.Set;

public abstract class PSet<E> extends PCollection<E> implements Set<E> {
	
	
}
