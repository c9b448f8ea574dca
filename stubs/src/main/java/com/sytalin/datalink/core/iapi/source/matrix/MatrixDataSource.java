// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.datalink.core.iapi.source.matrix;

import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.AbstractTwoDimensionalDataSourceFactory;
import com.subx.general.data.core.iapi.TwoDimensionalData;
import com.sytalin.core.iapi.QInternalModelDocument;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalMatrix;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows read from a matrix of a model. Each category of the matrix but the measure category gives
 * a column of item names, and there is one row per combination of their items. Each item of the
 * measure category gives a column of the cells at that item; without a measure category there is
 * one column of cells, named "Value".
 */
public class MatrixDataSource implements ITwoDimensionalDataSource
{
    private static final String URL_KEY = "url";
    private static final String MATRIX_KEY = "matrix";
    private static final String MEASURE_KEY = "measure-category";
    private static final String TYPE_KEY_PREFIX = "column-type.";

    /**
     * Makes matrix sources; registered as "matrix-data-source".
     */
    public static final Factory cFactory = new Factory();

    public static class Factory extends AbstractTwoDimensionalDataSourceFactory<MatrixDataSource>
    {
        protected Factory()
        {
            super("matrix-data-source", true);
        }

        @Override
        public String getLabel()
        {
            return "Matrix";
        }

        @Override
        public String getDescription()
        {
            return "Reads rows from the cells of a matrix of a model.";
        }

        @Override
        public MatrixDataSource create()
        {
            return new MatrixDataSource();
        }
    }

    private QModel model;
    private SubxURL url;
    private QMatrix matrix;
    private String matrixName;
    private QInternalCategory measureCategory;
    private String measureCategoryName;
    private final Map<Integer, DataType> columnTypes = new TreeMap<>();
    private List<DataType> detectedTypes = List.of();

    protected MatrixDataSource()
    {
    }

    @Override
    public ITwoDimensionalDataSourceFactory<?> getFactory()
    {
        return cFactory;
    }

    /**
     * @return the model the source belongs to, whose matrices are read when there is no URL
     */
    public QModel getModel()
    {
        return model;
    }

    public void setModel(QModel model)
    {
        this.model = model;
    }

    /**
     * @return the file of another model to read, or null to read the source's own model
     */
    public SubxURL getURL()
    {
        return url;
    }

    public void setURL(SubxURL url)
    {
        this.url = url;
    }

    /**
     * @return the document of the model to read: the source's own model's when there is no URL
     * @throws TwoDimensionalDataSourceException for a URL: the application keeps no models in
     *         files, so there is no other model to open
     */
    public QInternalModelDocument getSourceModel() throws TwoDimensionalDataSourceException
    {
        if (url != null)
        {
            throw new TwoDimensionalDataSourceException("The model " + url + " cannot be opened: this application does not keep models in files.");
        }
        return model == null ? null : model.getInterface(QInternalModelDocument.class);
    }

    /**
     * @param resolve whether a matrix known only by name (after the configuration was read) is
     *        looked up in the source model
     * @return the matrix to read, or null
     */
    public QMatrix getTable(boolean resolve)
    {
        if (matrix == null && resolve && matrixName != null)
        {
            try
            {
                QInternalModelDocument document = getSourceModel();
                if (document != null)
                {
                    for (QMatrix candidate : document.getModel().getMatrices())
                    {
                        if (matrixName.equals(candidate.getName()))
                        {
                            matrix = candidate;
                            break;
                        }
                    }
                }
            }
            catch (TwoDimensionalDataSourceException e)
            {
                // The matrix stays unresolved.
            }
        }
        return matrix;
    }

    /**
     * @return the matrix to read, looked up by name when needed; null when there is none
     */
    public QMatrix getMatrix()
    {
        return getTable(true);
    }

    /**
     * Chooses the matrix to read; a measure category of another matrix is dropped.
     */
    public void setTable(QMatrix table)
    {
        this.matrix = table;
        this.matrixName = table == null ? null : table.getName();
        if (measureCategory != null && (table == null || !table.getCategories().contains(measureCategory)))
        {
            setMeasureCategory(null);
        }
    }

    /**
     * @param resolve whether a category known only by name is looked up in the matrix
     * @return the category whose items give the value columns, or null
     */
    public QInternalCategory getMeasureCategory(boolean resolve)
    {
        if (measureCategory == null && resolve && measureCategoryName != null && getMatrix() != null)
        {
            for (QCategory category : getMatrix().getCategories())
            {
                if (measureCategoryName.equals(category.getName()) && category instanceof QInternalCategory)
                {
                    measureCategory = (QInternalCategory)category;
                }
            }
        }
        return measureCategory;
    }

    public void setMeasureCategory(QInternalCategory category)
    {
        this.measureCategory = category;
        this.measureCategoryName = category == null ? null : category.getName();
    }

    /**
     * @return the type the user set for the column, or else the one found when the data was last
     *         read; String before it was read
     */
    public DataType getDataType(int column)
    {
        DataType type = columnTypes.get(column);
        if (type != null)
        {
            return type;
        }
        return column >= 0 && column < detectedTypes.size() ? detectedTypes.get(column) : DataType.String;
    }

    /**
     * Sets the type of a column's values; null goes back to the type found in the data.
     */
    public void setDataType(int column, DataType type)
    {
        if (type == null)
        {
            columnTypes.remove(column);
        }
        else
        {
            columnTypes.put(column, type);
        }
    }

    @Override
    public boolean canGetData()
    {
        return matrix != null || matrixName != null;
    }

    @Override
    public ITwoDimensionalData getData(IAuthInfoContext context) throws TwoDimensionalDataSourceException
    {
        QMatrix table = getMatrix();
        if (!(table instanceof QInternalMatrix))
        {
            throw new TwoDimensionalDataSourceException(matrixName == null ? "No matrix has been chosen."
                : "The matrix " + matrixName + " cannot be read.");
        }
        QInternalMatrix cells = (QInternalMatrix)table;
        List<QCategory> categories = table.getCategories();
        QCategory measure = getMeasureCategory(true);
        int measureIndex = categories.indexOf(measure);

        List<String> names = new ArrayList<>();
        List<QCategory> rowCategories = new ArrayList<>();
        for (QCategory category : categories)
        {
            if (category != measure)
            {
                rowCategories.add(category);
                names.add(category.getName());
            }
        }
        List<QItem> measureItems = measureIndex < 0 ? null : measure.getItems();
        if (measureItems == null)
        {
            names.add("Value");
        }
        else
        {
            for (QItem item : measureItems)
            {
                names.add(item.getName());
            }
        }

        List<Object[]> values = new ArrayList<>();
        for (List<QItem> combination : combinations(rowCategories))
        {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < combination.size(); i++)
            {
                row[i] = combination.get(i).getName();
            }
            if (measureItems == null)
            {
                row[combination.size()] = cells.getCellValue(combination);
            }
            else
            {
                for (int m = 0; m < measureItems.size(); m++)
                {
                    List<QItem> coordinate = new ArrayList<>(combination);
                    coordinate.add(measureIndex, measureItems.get(m));
                    row[combination.size() + m] = cells.getCellValue(coordinate);
                }
            }
            values.add(row);
        }

        List<DataType> found = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (int column = 0; column < names.size(); column++)
        {
            DataType detected = typeOf(values, column);
            found.add(detected);
            DataType set = columnTypes.get(column);
            types.add(set != null ? set : detected);
        }
        detectedTypes = found;
        for (Object[] row : values)
        {
            for (int column = 0; column < row.length; column++)
            {
                row[column] = convert(row[column], types.get(column));
            }
        }
        return new TwoDimensionalData(names, types, values);
    }

    /**
     * @return every combination of one item of each category, the last category changing fastest
     */
    private static List<List<QItem>> combinations(List<QCategory> categories)
    {
        List<List<QItem>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (QCategory category : categories)
        {
            List<List<QItem>> next = new ArrayList<>();
            for (List<QItem> prefix : result)
            {
                for (QItem item : category.getItems())
                {
                    List<QItem> combination = new ArrayList<>(prefix);
                    combination.add(item);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }

    private static DataType typeOf(List<Object[]> rows, int column)
    {
        DataType type = null;
        for (Object[] row : rows)
        {
            Object value = row[column];
            DataType valueType;
            if (value == null)
            {
                continue;
            }
            else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            {
                valueType = DataType.Integer;
            }
            else if (value instanceof Number)
            {
                valueType = DataType.Double;
            }
            else if (value instanceof Boolean)
            {
                valueType = DataType.Boolean;
            }
            else if (value instanceof Date)
            {
                valueType = DataType.DateTime;
            }
            else
            {
                return DataType.String;
            }
            if (type == null || type == valueType)
            {
                type = valueType;
            }
            else if ((type == DataType.Integer && valueType == DataType.Double)
                || (type == DataType.Double && valueType == DataType.Integer))
            {
                type = DataType.Double;
            }
            else
            {
                return DataType.String;
            }
        }
        return type == null ? DataType.String : type;
    }

    /**
     * @return the value as the type: numbers as Integer or Double, text read as a number when it
     *         is one; null when it cannot be had as the type
     */
    private static Object convert(Object value, DataType type)
    {
        if (value == null)
        {
            return null;
        }
        switch (type)
        {
            case Integer:
                if (value instanceof Number)
                {
                    return ((Number)value).intValue();
                }
                try
                {
                    return java.lang.Integer.valueOf(value.toString().trim());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            case Double:
                if (value instanceof Number)
                {
                    return ((Number)value).doubleValue();
                }
                try
                {
                    return java.lang.Double.valueOf(value.toString().trim());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            case Boolean:
                return value instanceof Boolean ? value
                    : value.toString().equalsIgnoreCase("true") ? Boolean.TRUE
                    : value.toString().equalsIgnoreCase("false") ? Boolean.FALSE : null;
            case Date:
            case DateTime:
                return value instanceof Date ? value : null;
            default:
                return value.toString();
        }
    }

    /**
     * @return the columns, empty when the matrix cannot be read
     */
    @Override
    public IField[] getDescription()
    {
        return TwoDimensionalData.getFields(this);
    }

    @Override
    public void readConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        String location = (String)config.get(URL_KEY);
        this.url = location == null || location.isEmpty() ? null : new SubxURL(location);
        this.matrix = null;
        this.matrixName = (String)config.get(MATRIX_KEY);
        this.measureCategory = null;
        this.measureCategoryName = (String)config.get(MEASURE_KEY);
        columnTypes.clear();
        for (String key : config.keySet())
        {
            if (key.startsWith(TYPE_KEY_PREFIX))
            {
                columnTypes.put(java.lang.Integer.parseInt(key.substring(TYPE_KEY_PREFIX.length())),
                    DataType.valueOf((String)config.get(key)));
            }
        }
        if (context instanceof QModel)
        {
            this.model = (QModel)context;
        }
    }

    @Override
    public void storeConfiguration(XTwoDimensionalDataSourceConfiguration config, Object context)
    {
        config.put(URL_KEY, url == null ? null : url.toString());
        config.put(MATRIX_KEY, matrixName);
        config.put(MEASURE_KEY, measureCategoryName);
        columnTypes.forEach((column, type) -> config.put(TYPE_KEY_PREFIX + column, type.name()));
    }

    /**
     * @return a source with the same settings, reading the same matrix; it belongs to the model
     *         given as context, or else to this source's model
     */
    @Override
    public MatrixDataSource copy(Object context)
    {
        MatrixDataSource copy = cFactory.create();
        XTwoDimensionalDataSourceConfiguration config = XTwoDimensionalDataSourceConfiguration.create();
        storeConfiguration(config, context);
        copy.readConfiguration(config, context);
        if (copy.model == null)
        {
            copy.model = model;
        }
        copy.matrix = matrix;
        copy.measureCategory = measureCategory;
        return copy;
    }
}
