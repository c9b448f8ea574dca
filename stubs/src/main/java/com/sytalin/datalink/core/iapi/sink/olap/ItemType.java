// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.sink.olap;

import java.util.List;

/**
 * How an OLAP import summarizes a value column, named as the import's mapping names it.
 */
public final class ItemType
{
    public static final ItemType cSum = new ItemType("Sum");
    public static final ItemType cAverage = new ItemType("Average");
    public static final ItemType cCount = new ItemType("Count");
    public static final ItemType cCountA = new ItemType("CountA");
    public static final ItemType cMaximum = new ItemType("Maximum");
    public static final ItemType cMinimum = new ItemType("Minimum");
    public static final ItemType cNoSummary = new ItemType("No Summary");
    public static final ItemType cStdDev = new ItemType("StdDev");
    public static final ItemType cStdDevP = new ItemType("StdDevP");
    public static final ItemType cVar = new ItemType("Var");
    public static final ItemType cVarP = new ItemType("VarP");

    /**
     * Every type an import can name; "Product" (multiplying the values) is among them, though no
     * summarizer does it.
     */
    private static final List<ItemType> cAll = List.of(cSum, cAverage, cCount, cCountA, cMaximum, cMinimum,
        cNoSummary, cStdDev, cStdDevP, cVar, cVarP, new ItemType("Product"));

    private final String id;

    private ItemType(String id)
    {
        this.id = id;
    }

    /**
     * Finds a type by its id, ignoring case.
     *
     * @throws IllegalArgumentException when no type has that id
     */
    public static ItemType valueOf(String id)
    {
        for (ItemType type : cAll)
        {
            if (type.id.equalsIgnoreCase(id))
            {
                return type;
            }
        }
        throw new IllegalArgumentException("No item type " + id);
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
