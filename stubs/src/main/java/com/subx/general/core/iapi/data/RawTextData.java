// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of texts, one list of cell texts per row, as read from the clipboard or a spreadsheet.
 * Rows may differ in length.
 */
public class RawTextData
{
    private final List<List<String>> rows;

    public RawTextData(List<? extends List<String>> rows)
    {
        List<List<String>> copy = new ArrayList<>();
        for (List<String> row : rows)
        {
            copy.add(Collections.unmodifiableList(new ArrayList<>(row)));
        }
        this.rows = Collections.unmodifiableList(copy);
    }

    public List<List<String>> getRows()
    {
        return rows;
    }

    @Override
    public String toString()
    {
        return rows.size() + " rows of text";
    }
}
