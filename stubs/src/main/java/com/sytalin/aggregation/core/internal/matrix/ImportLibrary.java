// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A library of data sources and the import queries made on them, each known by its label.
 * The sources' configurations are saved as XML and read back; queries are held in memory only,
 * so a library read from a file has none.
 */
public class ImportLibrary
{
    private static final String LIBRARY_TAG = "library";
    private static final String SOURCE_TAG = "source";

    private final List<IAggregatedDataSource> sources = new ArrayList<>();
    private final List<QImportQueryConfiguration> queries = new ArrayList<>();

    /**
     * Adds a source. The same source is not added twice.
     *
     * @param overwrite whether a source of the same label is replaced
     * @throws IllegalArgumentException when another source has the label and is not to be replaced
     */
    public ImportLibrary addSource(IAggregatedDataSource source, boolean overwrite)
    {
        if (sources.contains(source))
        {
            return this;
        }
        Optional<IAggregatedDataSource> existing = getSource(source.getLabel());
        if (existing.isPresent())
        {
            if (!overwrite)
            {
                throw new IllegalArgumentException("The library has a data source labelled " + source.getLabel());
            }
            sources.set(sources.indexOf(existing.get()), source);
        }
        else
        {
            sources.add(source);
        }
        return this;
    }

    /**
     * Adds a query. The same query is not added twice.
     *
     * @param overwrite whether a query of the same label is replaced
     * @throws IllegalArgumentException when another query has the label and is not to be replaced
     */
    public ImportLibrary addQuery(QImportQueryConfiguration query, boolean overwrite)
    {
        if (queries.contains(query))
        {
            return this;
        }
        Optional<QImportQueryConfiguration> existing = getQuery(query.getLabel());
        if (existing.isPresent())
        {
            if (!overwrite)
            {
                throw new IllegalArgumentException("The library has a query labelled " + query.getLabel());
            }
            queries.set(queries.indexOf(existing.get()), query);
        }
        else
        {
            queries.add(query);
        }
        return this;
    }

    /**
     * Removes a source; the queries on it stay.
     */
    public ImportLibrary removeSource(IAggregatedDataSource source)
    {
        sources.remove(source);
        return this;
    }

    public ImportLibrary removeQuery(QImportQueryConfiguration query)
    {
        queries.remove(query);
        return this;
    }

    /**
     * Replaces the sources.
     */
    public ImportLibrary withSources(List<IAggregatedDataSource> sources)
    {
        this.sources.clear();
        this.sources.addAll(sources);
        return this;
    }

    /**
     * Replaces the queries.
     */
    public ImportLibrary withQueries(List<QImportQueryConfiguration> queries)
    {
        this.queries.clear();
        this.queries.addAll(queries);
        return this;
    }

    public boolean contains(IAggregatedDataSource source)
    {
        return sources.contains(source);
    }

    /**
     * @return the sources in the order they were added
     */
    public List<IAggregatedDataSource> getSources()
    {
        return new ArrayList<>(sources);
    }

    /**
     * @return the queries in the order they were added
     */
    public List<QImportQueryConfiguration> getQueries()
    {
        return new ArrayList<>(queries);
    }

    public Optional<IAggregatedDataSource> getSource(String label)
    {
        return sources.stream().filter(s -> Objects.equals(s.getLabel(), label)).findFirst();
    }

    public Optional<QImportQueryConfiguration> getQuery(String label)
    {
        return queries.stream().filter(q -> Objects.equals(q.getLabel(), label)).findFirst();
    }

    /**
     * @return the queries made on the source
     */
    public Stream<QImportQueryConfiguration> getQueriesLinkedTo(IAggregatedDataSource source)
    {
        return getQueries().stream().filter(q -> q.getSource() == source);
    }

    /**
     * @return a library with the sources saved in the file
     * @throws IOException when the file cannot be read or holds no library
     */
    public static ImportLibrary readFromFile(File file) throws IOException
    {
        ImportLibrary library = new ImportLibrary();
        try (InputStream stream = new FileInputStream(file))
        {
            library.readFromStream(stream);
        }
        return library;
    }

    /**
     * Replaces the library's sources by those saved in the stream, and drops its queries, which
     * refer to the sources replaced.
     *
     * @throws IOException when the stream holds no library or a source cannot be read
     */
    public void readFromStream(InputStream stream) throws IOException
    {
        Element root;
        try
        {
            root = newDocumentBuilder().parse(stream).getDocumentElement();
        }
        catch (SAXException e)
        {
            throw new IOException("The library cannot be read: " + e.getMessage(), e);
        }
        if (!LIBRARY_TAG.equals(root.getTagName()))
        {
            throw new IOException("Expected a <" + LIBRARY_TAG + "> but found <" + root.getTagName() + ">");
        }
        List<IAggregatedDataSource> read = new ArrayList<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && SOURCE_TAG.equals(((Element)child).getTagName()))
            {
                IAggregatedDataSource source = IAggregatedDataSource.cRegistry.readObject((Element)child);
                if (source != null)
                {
                    read.add(source);
                }
            }
        }
        withSources(read);
        queries.clear();
    }

    /**
     * Saves the sources' configurations as an XML file.
     *
     * @throws IOException when a source cannot be saved or the file cannot be written
     */
    public void saveToFile(File file) throws IOException
    {
        Document document = newDocumentBuilder().newDocument();
        Element root = document.createElement(LIBRARY_TAG);
        document.appendChild(root);
        for (IAggregatedDataSource source : getSources())
        {
            root.appendChild(IAggregatedDataSource.cRegistry.write(document, source));
        }
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            try (OutputStream out = new FileOutputStream(file))
            {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            }
        }
        catch (TransformerException e)
        {
            throw new IOException("The library cannot be saved to " + file + ": " + e.getMessage(), e);
        }
    }

    private static DocumentBuilder newDocumentBuilder() throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
