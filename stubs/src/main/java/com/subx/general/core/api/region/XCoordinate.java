// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.region;

import java.util.Arrays;

/**
 * A position in a matrix: one item index per category axis.
 */
public class XCoordinate
{
    public static final Factory cFactory = new Factory();

    protected final int[] indices;

    protected XCoordinate(int[] indices)
    {
        this.indices = indices;
    }

    @Override
    public String toString()
    {
        return Arrays.toString(indices);
    }

    /**
     * A coordinate whose indices can be changed as it moves over the matrix.
     */
    public static class Mutable extends XCoordinate
    {
        protected Mutable(int arity)
        {
            super(new int[arity]);
        }
    }

    public static final class Factory
    {
        private Factory()
        {
        }

        /**
         * @param arity the number of axes; every index starts at 0
         */
        public Mutable createMutable(int arity)
        {
            return new Mutable(arity);
        }
    }
}
