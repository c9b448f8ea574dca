// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.engine.iapi;

import com.sytalin.engine.api.QCategory;

import java.util.Comparator;

/**
 * Orders categories by name.
 */
public class CategoryComparator implements Comparator<QCategory>
{
    private final boolean caseSensitive;

    /**
     * @param caseSensitive whether names that differ only in case are told apart
     */
    public CategoryComparator(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public int compare(QCategory a, QCategory b)
    {
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return caseSensitive ? nameA.compareTo(nameB) : String.CASE_INSENSITIVE_ORDER.compare(nameA, nameB);
    }
}
