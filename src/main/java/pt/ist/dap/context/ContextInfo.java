package pt.ist.dap.context;

import java.io.Serializable;

/**
 * Classe que define o conceito de uma AccessingContext.
 */
public abstract class ContextInfo implements Serializable, Cloneable, Comparable<ContextInfo> {

    /**
     * Comparable is declared, but compareTo is left to subclasses along with toCSVString and
     * clone.
     */
    private static final long serialVersionUID = 7526471155622776147L;

    public abstract String toCSVString();

    @Override
    public abstract Object clone();

}
