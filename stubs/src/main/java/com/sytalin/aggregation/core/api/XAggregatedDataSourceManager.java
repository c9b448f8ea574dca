// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.AggregatedDataSourceManager;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;

import org.w3c.dom.Document;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The aggregated data sources a model's matrices read, and the names of the queries (the
 * matrices that import). There is one manager per model, kept on the model.
 */
public class XAggregatedDataSourceManager implements INotifier
{
    public static final Factory cFactory = new Factory();

    /**
     * Guards adding sources to a model.
     */
    public static final XPermission<XAggregatedDataSourceManager, Object> cCanAddDataSource =
        new XPermission<>("aggregation-add-data-source");

    private static final XPermission<XAggregatedDataSourceManager, Object> CAN_GET_DATA_SOURCES =
        new XPermission<>("aggregation-get-data-sources");
    private static final XPermission<XAggregatedDataSourceManager, IAggregatedDataSource> CAN_REMOVE_DATA_SOURCE =
        new XPermission<>("aggregation-remove-data-source");

    /**
     * The name of the query a matrix is, held on the matrix; the matrix's name until one is set.
     */
    private static final XAnonymousProperty<String> QUERY_NAME_PROPERTY =
        XAnonymousProperty.cFactory.get("aggregation-query-name", String.class, true, true);

    /**
     * Told about changes of the model's sources and queries. Every event has an empty default.
     */
    public interface Listener extends IListener
    {
        /**
         * Sources were added or removed.
         */
        default void dataSourcesDidChange(XAggregatedDataSourceManager sender)
        {
        }

        /**
         * A registered source's configuration changed.
         */
        default void dataSourceDidChange(XAggregatedDataSourceManager sender, IAggregatedDataSource source)
        {
        }

        default void queryAdded(XAggregatedDataSourceManager sender, QAggregationMatrix query)
        {
        }

        default void queryNameChanged(XAggregatedDataSourceManager sender, QAggregationMatrix query)
        {
        }

        /**
         * A matrix stopped reading the source.
         */
        default void queryUnlinked(XAggregatedDataSourceManager sender, QAggregationMatrix query,
            IAggregatedDataSource source)
        {
        }
    }

    /**
     * Finds or makes the manager of a model.
     */
    public static class Factory
    {
        private static final XAnonymousProperty<XAggregatedDataSourceManager> MANAGER_PROPERTY =
            XAnonymousProperty.cFactory.get("aggregated-data-source-manager", XAggregatedDataSourceManager.class,
                false, false);

        protected Factory()
        {
        }

        public synchronized XAggregatedDataSourceManager getManager(QModel model)
        {
            XAggregatedDataSourceManager manager = model.get(MANAGER_PROPERTY);
            if (manager == null)
            {
                manager = new AggregatedDataSourceManager(model);
                model.set(MANAGER_PROPERTY, manager);
            }
            return manager;
        }
    }

    private final QModel model;
    private final List<IAggregatedDataSource> dataSources = new ArrayList<>();
    private final IndirectNotifier notifier = new IndirectNotifier();
    private final Map<IAggregatedDataSource, Integer> suppressed = new HashMap<>();
    private final IAggregatedDataSource.Listener sourceListener = new IAggregatedDataSource.Listener()
    {
        @Override
        public void dataSourceDidChange(IAggregatedDataSource source)
        {
            for (Listener listener : getListeners())
            {
                listener.dataSourceDidChange(XAggregatedDataSourceManager.this, source);
            }
            sourceRowsChanged(source);
        }

        @Override
        public void dataDidRefresh(IAggregatedDataSource source)
        {
            sourceRowsChanged(source);
        }
    };

    /**
     * The matrices that read the source need an update, which those that update on changes get.
     */
    private void sourceRowsChanged(IAggregatedDataSource source)
    {
        for (QAggregationMatrix matrix : getReferences(source))
        {
            if (matrix instanceof AggregationMatrix)
            {
                ((AggregationMatrix)matrix).setNeedsUpdate(true);
            }
        }
    }

    protected XAggregatedDataSourceManager(QModel model)
    {
        this.model = model;
    }

    @Override
    public boolean addListener(IListener listener)
    {
        return notifier.addListener(listener);
    }

    @Override
    public boolean removeListener(IListener listener)
    {
        return notifier.removeListener(listener);
    }

    private Listener[] getListeners()
    {
        return notifier.getListenerArray(Listener.class);
    }

    public QModel getModel()
    {
        return model;
    }

    /**
     * @return whether the user may see the model's sources
     */
    public boolean canGetDataSources()
    {
        return CAN_GET_DATA_SOURCES.checkPermission(this, null);
    }

    public boolean canAddDataSource()
    {
        return cCanAddDataSource.checkPermission(this, null);
    }

    /**
     * @return whether the source is registered and may be removed
     */
    public boolean canRemoveDataSource(IAggregatedDataSource dataSource)
    {
        return isRegistered(dataSource) && CAN_REMOVE_DATA_SOURCE.checkPermission(this, dataSource);
    }

    /**
     * Registers a source with the model. When a source of the same configuration is registered
     * already, that one is kept and returned. A source that needs the model is given it.
     *
     * @return the registered source, which callers should use from now on
     */
    public IAggregatedDataSource addDataSource(IAggregatedDataSource dataSource)
    {
        synchronized (this)
        {
            IAggregatedDataSource equivalent = findEquivalent(dataSource);
            if (equivalent != null)
            {
                return equivalent;
            }
            if (dataSource instanceof INeedsModel)
            {
                ((INeedsModel)dataSource).setModel(model);
            }
        }
        // A change of the open transaction, so that undo or a rollback takes the source out again.
        Change.post(() -> register(dataSource, -1), () -> unregister(dataSource));
        return dataSource;
    }

    /**
     * Adds the source at the index, or at the end for -1, and tells the listeners.
     */
    private void register(IAggregatedDataSource dataSource, int index)
    {
        synchronized (this)
        {
            dataSources.add(index < 0 ? dataSources.size() : Math.min(index, dataSources.size()), dataSource);
        }
        dataSource.addListener(sourceListener);
        fireDataSourcesDidChange();
    }

    private void unregister(IAggregatedDataSource dataSource)
    {
        boolean removed;
        synchronized (this)
        {
            removed = dataSources.removeIf(registered -> registered == dataSource);
        }
        if (removed)
        {
            dataSource.removeListener(sourceListener);
            fireDataSourcesDidChange();
        }
    }

    /**
     * A registered source's configuration was changed. When another registered source now has
     * the same configuration, that one is returned and the changed one is left to be replaced.
     *
     * @return the source to use from now on
     */
    public IAggregatedDataSource updateDataSource(IAggregatedDataSource dataSource)
    {
        IAggregatedDataSource other;
        synchronized (this)
        {
            other = findOtherEquivalent(dataSource);
        }
        if (other == null && !isRegistered(dataSource))
        {
            return addDataSource(dataSource);
        }
        IAggregatedDataSource result = other != null ? other : dataSource;
        for (Listener listener : getListeners())
        {
            listener.dataSourceDidChange(this, result);
        }
        return result;
    }

    /**
     * @return whether the source, or one of the same configuration, is registered
     */
    public synchronized boolean hasEquivalentDataSource(IAggregatedDataSource dataSource)
    {
        return findEquivalent(dataSource) != null;
    }

    /**
     * @return whether the source was registered
     */
    public boolean removeDataSource(IAggregatedDataSource dataSource)
    {
        int index = -1;
        synchronized (this)
        {
            for (int i = 0; i < dataSources.size() && index < 0; i++)
            {
                index = dataSources.get(i) == dataSource ? i : -1;
            }
        }
        if (index < 0)
        {
            return false;
        }
        // A change of the open transaction, so that undo or a rollback puts the source back.
        int at = index;
        Change.post(() -> unregister(dataSource), () -> register(dataSource, at));
        return true;
    }

    /**
     * @return the registered sources, in the order they were added
     */
    public synchronized List<IAggregatedDataSource> getDataSources()
    {
        return new ArrayList<>(dataSources);
    }

    /**
     * @return the aggregation sides of the model's matrices that read the source
     */
    public List<QAggregationMatrix> getReferences(IAggregatedDataSource dataSource)
    {
        List<QAggregationMatrix> references = new ArrayList<>();
        for (QMatrix matrix : model.getMatrices())
        {
            QAggregationMatrix aggregationMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
            if (aggregationMatrix != null && aggregationMatrix.getDataSource() == dataSource)
            {
                references.add(aggregationMatrix);
            }
        }
        return references;
    }

    /**
     * Runs the operation while the matrices that read the source are not updated on its
     * changes; calls may nest.
     */
    public void performWithSuppressedUpdatesForDataSource(IAggregatedDataSource dataSource, Runnable operation)
    {
        synchronized (suppressed)
        {
            suppressed.merge(dataSource, 1, Integer::sum);
        }
        try
        {
            operation.run();
        }
        finally
        {
            synchronized (suppressed)
            {
                suppressed.computeIfPresent(dataSource, (source, depth) -> depth == 1 ? null : depth - 1);
            }
        }
    }

    /**
     * @return whether updates for the source are held back at present
     */
    public boolean isUpdateSuppressed(IAggregatedDataSource dataSource)
    {
        synchronized (suppressed)
        {
            return suppressed.containsKey(dataSource);
        }
    }

    /**
     * @return the name of the query the matrix is: the name set for it, else the matrix's name
     */
    public String getNameForQuery(QMatrix matrix)
    {
        String name = matrix.get(QUERY_NAME_PROPERTY);
        return name != null ? name : matrix.getName();
    }

    /**
     * @return whether the name is not empty and no query of the model has it
     */
    public boolean isLegalNameForQuery(String name)
    {
        if (name == null || name.isBlank())
        {
            return false;
        }
        for (QMatrix matrix : model.getMatrices())
        {
            QAggregationMatrix aggregationMatrix = QAggregationMatrix.getAggregationMatrix(matrix);
            if (aggregationMatrix != null && aggregationMatrix.getDataSource() != null
                && name.equals(getNameForQuery(matrix)))
            {
                return false;
            }
        }
        return true;
    }

    public void setNameForQuery(QMatrix matrix, String name)
    {
        if (Objects.equals(getNameForQuery(matrix), name))
        {
            return;
        }
        matrix.set(QUERY_NAME_PROPERTY, name);
        QAggregationMatrix query = QAggregationMatrix.getAggregationMatrix(matrix);
        for (Listener listener : getListeners())
        {
            listener.queryNameChanged(this, query);
        }
    }

    /**
     * Tells the listeners that a matrix began to read a source.
     */
    public void notifyQueryAdded(QAggregationMatrix query)
    {
        for (Listener listener : getListeners())
        {
            listener.queryAdded(this, query);
        }
    }

    /**
     * Tells the listeners that a matrix stopped reading the source.
     */
    public void notifyQueryUnlinked(QAggregationMatrix query, IAggregatedDataSource source)
    {
        for (Listener listener : getListeners())
        {
            listener.queryUnlinked(this, query, source);
        }
    }

    private void fireDataSourcesDidChange()
    {
        for (Listener listener : getListeners())
        {
            listener.dataSourcesDidChange(this);
        }
    }

    private boolean isRegistered(IAggregatedDataSource dataSource)
    {
        synchronized (this)
        {
            return dataSources.stream().anyMatch(registered -> registered == dataSource);
        }
    }

    /**
     * @return the registered source that is the source, else the first that has the same
     *         configuration as saved to XML, else null
     */
    private IAggregatedDataSource findEquivalent(IAggregatedDataSource dataSource)
    {
        return isRegistered(dataSource) ? dataSource : findOtherEquivalent(dataSource);
    }

    /**
     * @return the first registered source other than the source that has the same configuration
     *         as saved to XML, or null
     */
    private synchronized IAggregatedDataSource findOtherEquivalent(IAggregatedDataSource dataSource)
    {
        String configuration = configurationOf(dataSource);
        if (configuration == null)
        {
            return null;
        }
        for (IAggregatedDataSource registered : dataSources)
        {
            if (registered != dataSource && configuration.equals(configurationOf(registered)))
            {
                return registered;
            }
        }
        return null;
    }

    /**
     * @return the source's configuration as XML text, or null for a source that cannot be saved
     */
    private static String configurationOf(IAggregatedDataSource dataSource)
    {
        try
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(IAggregatedDataSource.cRegistry.write(document, dataSource));
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        }
        catch (IOException | ParserConfigurationException | TransformerException e)
        {
            return null;
        }
    }
}
