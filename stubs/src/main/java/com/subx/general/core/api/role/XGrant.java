// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.role;

import java.util.Objects;

/**
 * A right of one kind on a source (such as a model), either on the whole source or on one target
 * in it (such as a matrix). Grants are equal when kind, source and target are.
 */
public final class XGrant<S, T>
{
    /**
     * The target type of a grant that covers its whole source.
     */
    public static final class NullTarget
    {
        private NullTarget()
        {
        }
    }

    /**
     * A kind of grant. A grant on one target is covered by the grant of the same kind on the
     * whole source; that one is covered by the grant of the parent kind, if there is one.
     */
    public static class Kind<S, T>
    {
        private final String name;
        private final Kind<S, ?> parent;

        /**
         * @param parent the kind whose source-wide grant covers this kind's, or null
         */
        public Kind(String name, Kind<S, ?> parent)
        {
            this.name = Objects.requireNonNull(name, "name");
            this.parent = parent;
        }

        /**
         * The grant on the whole source.
         */
        public XGrant<S, NullTarget> create(S source)
        {
            return new XGrant<>(this, source, null);
        }

        public XGrant<S, T> create(S source, T target)
        {
            return new XGrant<>(this, source, Objects.requireNonNull(target, "target"));
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private final Kind<S, ?> kind;
    private final S source;
    private final T target;

    private XGrant(Kind<S, ?> kind, S source, T target)
    {
        this.kind = kind;
        this.source = Objects.requireNonNull(source, "source");
        this.target = target;
    }

    /**
     * @return the grant that covers this one, or null if none does
     */
    public XGrant<S, ?> getParentGrant()
    {
        if (target != null)
        {
            return kind.create(source);
        }
        return kind.parent == null ? null : kind.parent.create(source);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof XGrant))
        {
            return false;
        }
        XGrant<?, ?> grant = (XGrant<?, ?>)other;
        return kind == grant.kind && source.equals(grant.source) && Objects.equals(target, grant.target);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(kind, source, target);
    }

    @Override
    public String toString()
    {
        return kind + "(" + source + (target == null ? "" : ", " + target) + ")";
    }
}
