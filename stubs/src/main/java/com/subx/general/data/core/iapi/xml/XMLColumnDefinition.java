// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.iapi.xml;

import com.subx.general.data.core.api.DataType;

/**
 * A column of an XML source: the text of the element or attribute at a path, with a name and,
 * when the user chose one, a type.
 */
public class XMLColumnDefinition
{
    private final String path;
    private String label;
    private DataType type;

    public XMLColumnDefinition(String path, String label)
    {
        this.path = path;
        this.label = label;
    }

    public String getPath()
    {
        return path;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * @return the type the user chose, or null to find it from the values
     */
    public DataType getType()
    {
        return type;
    }

    public void setType(DataType type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
