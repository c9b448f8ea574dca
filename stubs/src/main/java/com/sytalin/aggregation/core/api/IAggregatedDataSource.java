// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.collection.NameValuePair;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.ITwoDimensionalDataSourceFactory;
import com.subx.general.data.core.api.XTwoDimensionalDataSourceConfiguration;
import com.subx.general.data.core.iapi.TwoDimensionalDataSourceRegistry;
import com.subx.jdbc.core.api.ConnectionInfo;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A source of rows that matrices aggregate: a database table or query, or the data of a
 * two-dimensional data source.
 */
public interface IAggregatedDataSource extends IHasSource, INotifier
{
    /**
     * Reads and writes the kinds of sources as XML.
     */
    Registry cRegistry = new Registry();

    /**
     * Guards changes to a source's configuration.
     */
    XPermission<IAggregatedDataSource, Object> cCanModifyDataSource = new XPermission<>("aggregation-modify-data-source");

    /**
     * Told when a source's configuration changes or its data is read again.
     */
    interface Listener extends IListener
    {
        default void dataSourceDidChange(IAggregatedDataSource source)
        {
        }

        default void dataDidRefresh(IAggregatedDataSource source)
        {
        }
    }

    /**
     * A listener that ignores every event; subclasses override those they want.
     */
    class ListenerAdapter implements Listener
    {
    }

    /**
     * @return the table the source reads
     * @throws AggregatorRuntimeException when the source cannot be read
     */
    IAggregationTable getTable();

    /**
     * @return the tables shown for the source: its table, the root of any joined tables
     */
    default List<? extends IAggregationTable> getAvailableTables()
    {
        return List.of(getTable());
    }

    /**
     * A source is its own source.
     */
    @Override
    default IAggregatedDataSource getSource()
    {
        return this;
    }

    /**
     * @return the name the user knows the source by
     */
    String getLabel();

    void setLabel(String label);

    /**
     * @return the settings that describe where the source reads from, as name and value pairs
     */
    List<NameValuePair> getDescription();

    /**
     * @return whether the user may change the source's configuration
     */
    default boolean canModify()
    {
        return cCanModifyDataSource.checkPermission(this, null);
    }

    /**
     * @return whether the source's data can be read again
     */
    boolean canRefresh();

    /**
     * @return whether the source's configuration can be saved to a library file
     */
    boolean canExport();

    /**
     * Reads the source's data again; the listeners are told.
     *
     * @throws AggregatorRuntimeException when the data cannot be read
     */
    void refresh();

    /**
     * @return whether reading the source's data can be cancelled
     */
    boolean isCancelable();

    /**
     * Holds back the effect of changes while several settings are made, so that no half-made
     * configuration is read and the listeners are told once.
     *
     * @param suppress true to hold back, false to let the changes made meanwhile take effect
     * @param notify when ending the hold, true to tell the listeners once of the changes made
     *        meanwhile; false to leave that to a later hold's end
     */
    void setSuppressNotification(boolean suppress, boolean notify);

    /**
     * @return a source of the same configuration that shares no state with this one
     */
    IAggregatedDataSource clone();

    /**
     * Writes a source's configuration as a &lt;source&gt; element and reads it back: an SQL
     * source with its connection, catalog, schema and table or query; a source on
     * two-dimensional data with its data source's kind and settings.
     */
    final class Registry implements XMLObjectTag.ObjectReader
    {
        private static final String SOURCE_TAG = "source";
        private static final String KIND = "kind";
        private static final String SQL_KIND = "sql";
        private static final String TWO_DIMENSIONAL_KIND = "two-dimensional";
        private static final String LABEL = "label";

        private Registry()
        {
        }

        /**
         * @return a &lt;source&gt; element of the document holding the source's configuration
         * @throws IOException when the source is of a kind that cannot be written
         */
        public Element write(Document document, IAggregatedDataSource source) throws IOException
        {
            Element element = document.createElement(SOURCE_TAG);
            setAttribute(element, LABEL, source.getLabel());
            if (source instanceof XSQLAggregatedDataSource)
            {
                writeSQL(document, element, (XSQLAggregatedDataSource)source);
            }
            else if (source instanceof XTwoDimensionalDataAggregatedDataSource)
            {
                writeTwoDimensional(document, element, (XTwoDimensionalDataAggregatedDataSource)source);
            }
            else
            {
                throw new IOException("Cannot save the data source " + source.getLabel() + " of kind "
                    + source.getClass().getName());
            }
            return element;
        }

        private static void writeSQL(Document document, Element element, XSQLAggregatedDataSource source)
        {
            element.setAttribute(KIND, SQL_KIND);
            setAttribute(element, "connection-name", source.getConnectionName());
            setAttribute(element, "catalog", source.getCatalog());
            setAttribute(element, "schema", source.getSchema());
            setAttribute(element, "table", source.getTableName());
            element.setAttribute("auto-discover-joins", String.valueOf(source.isAutoDiscoverJoins()));
            element.setAttribute("max-rows-enabled", String.valueOf(source.isMaxRowsEnabled()));
            element.setAttribute("max-rows-value", String.valueOf(source.getMaxRowsValue()));
            ConnectionInfo info = source.getConnectionInfo();
            if (info != null)
            {
                Element connection = document.createElement("connection");
                setAttribute(connection, "url", info.getUrl());
                setAttribute(connection, "driver", info.getDriverClassName());
                Properties properties = info.getProperties();
                for (String name : properties.stringPropertyNames())
                {
                    Element property = document.createElement("property");
                    property.setAttribute("name", name);
                    property.setAttribute("value", properties.getProperty(name));
                    connection.appendChild(property);
                }
                element.appendChild(connection);
            }
            if (source.getSQL() != null)
            {
                Element sql = document.createElement("sql");
                sql.setTextContent(source.getSQL());
                element.appendChild(sql);
            }
            // A source of several root tables names each of them.
            List<String> roots = source.getTableNames();
            for (String name : roots.size() > 1 ? roots : List.<String>of())
            {
                Element root = document.createElement("root-table");
                root.setAttribute("name", name);
                element.appendChild(root);
            }
        }

        private static void writeTwoDimensional(Document document, Element element,
            XTwoDimensionalDataAggregatedDataSource source) throws IOException
        {
            String factoryId = source.getDataSourceFactoryId();
            if (factoryId == null)
            {
                throw new IOException("Cannot save the data source " + source.getLabel()
                    + ": its data source kind is not registered");
            }
            element.setAttribute(KIND, TWO_DIMENSIONAL_KIND);
            element.setAttribute("factory", factoryId);
            XTwoDimensionalDataSourceConfiguration configuration = XTwoDimensionalDataSourceConfiguration.create();
            source.getDataSource().storeConfiguration(configuration, null);
            for (String key : configuration.keySet())
            {
                Object value = configuration.get(key);
                Element setting = document.createElement("setting");
                setting.setAttribute("key", key);
                setting.setAttribute("type", value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Double ? value.getClass().getSimpleName() : "String");
                setting.setTextContent(value.toString());
                element.appendChild(setting);
            }
        }

        /**
         * @return the source the element describes, or null when it names no kind of source
         * @throws IOException when the element is incomplete or names an unknown data source kind
         */
        @Override
        public IAggregatedDataSource readObject(Element element) throws IOException
        {
            IAggregatedDataSource source;
            switch (element.getAttribute(KIND))
            {
                case SQL_KIND:
                    source = readSQL(element);
                    break;
                case TWO_DIMENSIONAL_KIND:
                    source = readTwoDimensional(element);
                    break;
                default:
                    return null;
            }
            source.setLabel(getAttribute(element, LABEL));
            return source;
        }

        private static XSQLAggregatedDataSource readSQL(Element element)
        {
            ConnectionInfo info = null;
            String sql = null;
            List<String> roots = new ArrayList<>();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child instanceof Element && "connection".equals(((Element)child).getTagName()))
                {
                    info = readConnection((Element)child);
                }
                else if (child instanceof Element && "sql".equals(((Element)child).getTagName()))
                {
                    sql = child.getTextContent();
                }
                else if (child instanceof Element && "root-table".equals(((Element)child).getTagName()))
                {
                    roots.add(((Element)child).getAttribute("name"));
                }
            }
            String label = getAttribute(element, LABEL);
            XSQLAggregatedDataSource source = sql != null
                ? XSQLAggregatedDataSource.cFactory.createWithView(label, info, sql)
                : XSQLAggregatedDataSource.cFactory.create(label, info, null, null, getAttribute(element, "table"),
                    Boolean.parseBoolean(element.getAttribute("max-rows-enabled")),
                    parseInt(element.getAttribute("max-rows-value"), 1000));
            // The catalog and schema are kept for a query as well.
            source.setCatalog(getAttribute(element, "catalog"));
            source.setSchema(getAttribute(element, "schema"));
            source.setConnectionName(getAttribute(element, "connection-name"));
            source.setAutoDiscoverJoins(Boolean.parseBoolean(element.getAttribute("auto-discover-joins")));
            if (roots.size() > 1 && source instanceof SQLAggregatedDataSource)
            {
                ((SQLAggregatedDataSource)source).setRootTableNames(roots);
            }
            return source;
        }

        private static ConnectionInfo readConnection(Element connection)
        {
            Properties properties = new Properties();
            for (Node child = connection.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child instanceof Element && "property".equals(((Element)child).getTagName()))
                {
                    properties.setProperty(((Element)child).getAttribute("name"), ((Element)child).getAttribute("value"));
                }
            }
            return new ConnectionInfo(getAttribute(connection, "url"), getAttribute(connection, "driver"), properties);
        }

        private static XTwoDimensionalDataAggregatedDataSource readTwoDimensional(Element element) throws IOException
        {
            String factoryId = element.getAttribute("factory");
            ITwoDimensionalDataSourceFactory<?> factory = TwoDimensionalDataSourceRegistry.instance().findFactory(factoryId);
            if (factory == null)
            {
                throw new IOException("Unknown kind of data source: " + factoryId);
            }
            XTwoDimensionalDataSourceConfiguration configuration = XTwoDimensionalDataSourceConfiguration.create();
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child instanceof Element && "setting".equals(((Element)child).getTagName()))
                {
                    Element setting = (Element)child;
                    configuration.put(setting.getAttribute("key"),
                        readValue(setting.getAttribute("type"), setting.getTextContent()));
                }
            }
            ITwoDimensionalDataSource dataSource = factory.create();
            dataSource.readConfiguration(configuration, null);
            return XTwoDimensionalDataAggregatedDataSource.cFactory.create(dataSource);
        }

        private static Object readValue(String type, String text) throws IOException
        {
            try
            {
                switch (type)
                {
                    case "Boolean":
                        return Boolean.valueOf(text);
                    case "Integer":
                        return Integer.valueOf(text);
                    case "Long":
                        return Long.valueOf(text);
                    case "Double":
                        return Double.valueOf(text);
                    default:
                        return text;
                }
            }
            catch (NumberFormatException e)
            {
                throw new IOException("Not a " + type + ": " + text, e);
            }
        }

        private static int parseInt(String text, int fallback)
        {
            try
            {
                return Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                return fallback;
            }
        }

        /**
         * A null value is left out, so that it reads back as null.
         */
        private static void setAttribute(Element element, String name, String value)
        {
            if (value != null)
            {
                element.setAttribute(name, value);
            }
        }

        private static String getAttribute(Element element, String name)
        {
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        }
    }
}
