// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.internal.matrix;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;
import com.subx.general.data.core.api.qualifier.QualifierBuilder;
import com.subx.general.data.core.api.qualifier.QualifierComparator;
import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.api.qualifier.QualifierTermFactory;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.matrix.ImportQueryConfiguration.FieldUse;
import com.sytalin.aggregation.core.internal.qualifier.InvalidQualifier;
import com.sytalin.aggregation.core.internal.sql.PrimaryKeySQLLabelQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.aggregation.core.internal.sql.SQLIdentityQuantizer;
import com.sytalin.aggregation.core.internal.sql.SQLSummarizer;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.internal.Expression;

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
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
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
 * The sources' configurations and the queries are saved as XML and read back. A query is saved
 * with the index of its source, the fields of its categories and data items by name, their
 * quantizers and summarizers, and its filter: SQL text, or conditions on fields by name with the
 * logic that combines them. A quantizer's format, which the engine does not apply, is not kept.
 * A query read back is made on the fields of its source only when it is realized, so reading
 * needs no source data.
 */
public class ImportLibrary
{
    private static final String LIBRARY_TAG = "library";
    private static final String SOURCE_TAG = "source";
    private static final String QUERY_TAG = "query";
    private static final String CATEGORY_TAG = "category";
    private static final String DATA_ITEM_TAG = "data-item";
    private static final String FILTER_TAG = "filter";
    private static final String CONDITION_TAG = "condition";
    private static final String VALUE_TAG = "value";
    private static final String FORMULA_TAG = "formula";
    private static final String LOGIC = "logic";
    private static final String FIELD = "field";
    private static final String SUMMARIZER = "summarizer";
    private static final String QUANTIZER = "quantizer";
    private static final String ALL_VALUES = "all-values";
    private static final String SQL_IDENTITY = "sql-identity";
    private static final String PRIMARY_KEY_LABEL = "primary-key-label";
    private static final String LABEL_FIELD = "label-field";
    private static final String SQL_FUNCTION = "sql";
    private static final String COLUMN_SUMMARIZER_PACKAGE = "com.sytalin.aggregation.core.internal.columnstore.summarizer.";
    private static final QualifierTermFactory TERM_FACTORY = new QualifierTermFactory();
    /**
     * Reads the text of a filter's value, by the kind of value it was saved from.
     */
    private static final Map<String, Function<String, Object>> VALUE_READERS = Map.of("String", text -> text,
        "Integer", Integer::valueOf, "Long", Long::valueOf, "Short", Short::valueOf, "Float", Float::valueOf,
        "Double", Double::valueOf, "BigDecimal", BigDecimal::new, "Boolean", Boolean::valueOf,
        "Date", text -> new java.sql.Date(Long.parseLong(text)), "Timestamp", text -> new Timestamp(Long.parseLong(text)));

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
     * Replaces the library's sources and queries by those saved in the stream.
     *
     * @throws IOException when the stream holds no library, a source cannot be read or a query
     *         names no source of it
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
        List<Element> queryElements = new ArrayList<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && SOURCE_TAG.equals(((Element)child).getTagName()))
            {
                // A source of no known kind keeps its place, so the queries' indexes stay right.
                read.add(IAggregatedDataSource.cRegistry.readObject((Element)child));
            }
            else if (child instanceof Element && QUERY_TAG.equals(((Element)child).getTagName()))
            {
                queryElements.add((Element)child);
            }
        }
        List<QImportQueryConfiguration> readQueries = new ArrayList<>();
        for (Element element : queryElements)
        {
            QImportQueryConfiguration query = readQuery(element, read);
            if (query != null)
            {
                readQueries.add(query);
            }
        }
        read.removeIf(Objects::isNull);
        // Set here rather than through withSources and withQueries, which a subclass may make
        // into changes of its own.
        sources.clear();
        sources.addAll(read);
        queries.clear();
        queries.addAll(readQueries);
    }

    /**
     * @return the query, or null when its source is of no known kind and was left out
     */
    private static QImportQueryConfiguration readQuery(Element element, List<IAggregatedDataSource> read) throws IOException
    {
        IAggregatedDataSource source;
        try
        {
            source = read.get(Integer.parseInt(element.getAttribute(SOURCE_TAG)));
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            throw new IOException("The query " + element.getAttribute("name") + " names no data source of the library", e);
        }
        return source == null ? null : new SavedQuery(element.getAttribute("name"), source, element);
    }

    /**
     * @return the query saved in the element, its filter and quantizers made on the source's fields
     * @throws IOException when a part of the query is of no known kind or names no field of the source
     */
    private static ImportQueryConfiguration readQuery(Element element, IAggregatedDataSource source) throws IOException
    {
        Map<String, FieldUse<IQuantizer>> categoryFields = new LinkedHashMap<>();
        List<FieldUse<ISummarizer>> dataItemFields = new ArrayList<>();
        XQualifierTerm filter = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (!(child instanceof Element))
            {
                continue;
            }
            Element part = (Element)child;
            String field = part.hasAttribute(FIELD) ? part.getAttribute(FIELD) : null;
            if (CATEGORY_TAG.equals(part.getTagName()))
            {
                categoryFields.put(part.getAttribute("name"), new FieldUse<>(field, readQuantizer(part, source)));
            }
            else if (DATA_ITEM_TAG.equals(part.getTagName()))
            {
                dataItemFields.add(new FieldUse<>(field, readSummarizer(part)));
            }
            else if (FILTER_TAG.equals(part.getTagName()))
            {
                filter = readFilter(part, source);
            }
        }
        return new ImportQueryConfiguration(element.getAttribute("name"), source, categoryFields, dataItemFields,
            Boolean.parseBoolean(element.getAttribute("include-all-rows")), filter);
    }

    /**
     * @return SQL text, or the conditions combined by the logic; logic that does not parse gives an
     *         invalid filter that keeps it
     */
    private static XQualifierTerm readFilter(Element filter, IAggregatedDataSource source) throws IOException
    {
        if (!filter.hasAttribute(LOGIC))
        {
            return XSQLQualifierTerm.cFactory.create(filter.getTextContent());
        }
        List<XComparatorQualifierTerm> conditions = new ArrayList<>();
        for (Element condition : children(filter))
        {
            IAggregationField field = findField(source, condition.getAttribute(FIELD));
            String id = condition.getAttribute("comparator");
            QualifierComparator comparator = TERM_FACTORY.getComparatorRegistry().getComparators(field).stream()
                .filter(c -> c.getId().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Unknown comparator " + id + " of the field " + field.getName()));
            XComparatorQualifierTerm term = new XComparatorQualifierTerm(field, comparator);
            List<XQualifierExpression> arguments = new ArrayList<>();
            for (Element argument : children(condition))
            {
                arguments.add(readArgument(argument, source));
            }
            term.replaceRHS(arguments);
            conditions.add(term);
        }
        try
        {
            return (XQualifierTerm)new QualifierBuilder(TERM_FACTORY).composeQuery(filter.getAttribute(LOGIC), conditions);
        }
        catch (ParseException e)
        {
            return new InvalidQualifier(filter.getAttribute(LOGIC), conditions, e.getMessage());
        }
    }

    /**
     * @return a field, a formula, a literal value, or null for an empty slot
     */
    private static XQualifierExpression readArgument(Element argument, IAggregatedDataSource source) throws IOException
    {
        if (FIELD.equals(argument.getTagName()))
        {
            return XQualifierExpression.Field.cFactory.create(findField(source, argument.getAttribute("name")));
        }
        if (!argument.hasAttribute("type"))
        {
            return null;
        }
        DataType type = DataType.valueOf(argument.getAttribute("type"));
        if (FORMULA_TAG.equals(argument.getTagName()))
        {
            return XQualifierExpression.QFormulaExpression.cFactory.create(new Expression(null, argument.getTextContent()),
                type, Boolean.parseBoolean(argument.getAttribute("list")));
        }
        Function<String, Object> reader = VALUE_READERS.get(argument.getAttribute("kind"));
        return XQualifierExpression.Value.cFactory.create(reader == null ? null : reader.apply(argument.getTextContent()), type);
    }

    private static List<Element> children(Element parent)
    {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                children.add((Element)child);
            }
        }
        return children;
    }

    /**
     * @throws IOException when the source has no field of the name
     */
    private static IAggregationField findField(IAggregatedDataSource source, String name) throws IOException
    {
        IAggregationField field = source.getTable().getField(name);
        if (field == null)
        {
            throw new IOException("The data source " + source.getLabel() + " has no field " + name);
        }
        return field;
    }

    private static IQuantizer readQuantizer(Element category, IAggregatedDataSource source) throws IOException
    {
        Sort sort;
        try
        {
            sort = Sort.valueOf(category.getAttribute("sort"));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Unknown sort of the category " + category.getAttribute("name") + ": " + category.getAttribute("sort"), e);
        }
        switch (category.getAttribute(QUANTIZER))
        {
            case ALL_VALUES:
                return new AllValues(sort, null);
            case SQL_IDENTITY:
                return new SQLIdentityQuantizer(sort, null);
            case PRIMARY_KEY_LABEL:
                return new PrimaryKeySQLLabelQuantizer(findField(source, category.getAttribute(LABEL_FIELD)));
            default:
                throw new IOException("Unknown quantizer of the category " + category.getAttribute("name") + ": " + category.getAttribute(QUANTIZER));
        }
    }

    private static ISummarizer readSummarizer(Element item) throws IOException
    {
        String kind = item.getAttribute(SUMMARIZER);
        try
        {
            if (SQL_IDENTITY.equals(kind))
            {
                return new SQLSummarizer.Identity();
            }
            if (SQL_FUNCTION.equals(kind))
            {
                return SQLFunctionSummarizerFactory.get(AggregationFunction.valueOf(item.getAttribute("function"))).create();
            }
            // Only the summarizers of values held in memory are made from their class.
            if (kind.startsWith(COLUMN_SUMMARIZER_PACKAGE))
            {
                Class<?> type = Class.forName(kind);
                if (ISummarizer.class.isAssignableFrom(type))
                {
                    return (ISummarizer)type.getConstructor().newInstance();
                }
            }
        }
        catch (ReflectiveOperationException | IllegalArgumentException e)
        {
            throw new IOException("Unknown summarizer " + kind + ": " + e.getMessage(), e);
        }
        throw new IOException("Unknown summarizer " + kind);
    }

    /**
     * Saves the sources' configurations and the queries as an XML file.
     *
     * @throws IOException when a source or query cannot be saved or the file cannot be written
     */
    public void saveToFile(File file) throws IOException
    {
        Document document = newDocumentBuilder().newDocument();
        Element root = document.createElement(LIBRARY_TAG);
        document.appendChild(root);
        List<IAggregatedDataSource> saved = getSources();
        for (IAggregatedDataSource source : saved)
        {
            root.appendChild(IAggregatedDataSource.cRegistry.write(document, source));
        }
        for (QImportQueryConfiguration query : getQueries())
        {
            root.appendChild(writeQuery(document, query, saved));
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

    private static Element writeQuery(Document document, QImportQueryConfiguration query, List<IAggregatedDataSource> saved)
        throws IOException
    {
        int index = -1;
        for (int i = 0; i < saved.size() && index < 0; i++)
        {
            index = saved.get(i) == query.getSource() ? i : -1;
        }
        if (index < 0 || !(query instanceof ImportQueryConfiguration))
        {
            throw new IOException("The query " + query.getName() + " cannot be saved without its data source");
        }
        Element element = query instanceof SavedQuery ? (Element)document.importNode(((SavedQuery)query).element, true)
            : document.createElement(QUERY_TAG);
        element.setAttribute("name", query.getName());
        element.setAttribute(SOURCE_TAG, String.valueOf(index));
        if (query instanceof SavedQuery)
        {
            return element;
        }
        ImportQueryConfiguration configuration = (ImportQueryConfiguration)query;
        element.setAttribute("include-all-rows", String.valueOf(configuration.isIncludeAllRows()));
        for (Map.Entry<String, FieldUse<IQuantizer>> entry : configuration.getCategoryFields().entrySet())
        {
            Element category = document.createElement(CATEGORY_TAG);
            category.setAttribute("name", entry.getKey());
            setField(category, entry.getValue());
            writeQuantizer(category, entry.getValue().how(), query);
            element.appendChild(category);
        }
        for (FieldUse<ISummarizer> field : configuration.getDataItemFields())
        {
            Element item = document.createElement(DATA_ITEM_TAG);
            setField(item, field);
            writeSummarizer(item, field.how(), query);
            element.appendChild(item);
        }
        if (configuration.getQualifier() != null)
        {
            element.appendChild(writeFilter(document, configuration.getQualifier(), query));
        }
        return element;
    }

    /**
     * Writes SQL text as it is, and any other filter as its conditions with the logic that numbers
     * them from 1.
     */
    private static Element writeFilter(Document document, XQualifierTerm qualifier, QImportQueryConfiguration query)
        throws IOException
    {
        Element filter = document.createElement(FILTER_TAG);
        if (qualifier instanceof XSQLQualifierTerm)
        {
            filter.setTextContent(((XSQLQualifierTerm)qualifier).getSQL());
            return filter;
        }
        List<XComparatorQualifierTerm> conditions = new ArrayList<>();
        gatherConditions(qualifier, conditions);
        filter.setAttribute(LOGIC, qualifier instanceof InvalidQualifier ? ((InvalidQualifier)qualifier).getLogic()
            : new QualifierBuilder(TERM_FACTORY).getLogicalExpression(qualifier, conditions));
        for (XComparatorQualifierTerm term : conditions)
        {
            Element condition = document.createElement(CONDITION_TAG);
            condition.setAttribute(FIELD, term.getField().getName());
            condition.setAttribute("comparator", term.getComparator().getId());
            for (XQualifierExpression argument : term.getArguments().subList(1, term.getArguments().size()))
            {
                condition.appendChild(writeArgument(document, argument, query));
            }
            filter.appendChild(condition);
        }
        return filter;
    }

    /**
     * Collects the conditions of the filter in the order they appear, each once.
     */
    private static void gatherConditions(XQualifierTerm term, List<XComparatorQualifierTerm> conditions)
    {
        if (term instanceof XComparatorQualifierTerm && !conditions.contains(term))
        {
            conditions.add((XComparatorQualifierTerm)term);
        }
        else if (term instanceof XGroupingTerm)
        {
            gatherConditions(((XGroupingTerm)term).getGroupedTerm(), conditions);
        }
        else if (term instanceof XLogicalQualifierTerm)
        {
            ((XLogicalQualifierTerm)term).getTerms().forEach(child -> gatherConditions(child, conditions));
        }
        else if (term instanceof InvalidQualifier)
        {
            conditions.addAll(((InvalidQualifier)term).getTerms());
        }
    }

    private static Element writeArgument(Document document, XQualifierExpression argument, QImportQueryConfiguration query)
        throws IOException
    {
        if (argument instanceof XQualifierExpression.Field)
        {
            Element field = document.createElement(FIELD);
            field.setAttribute("name", ((XQualifierExpression.Field)argument).getField().getName());
            return field;
        }
        Element element = document.createElement(argument instanceof XQualifierExpression.QFormulaExpression ? FORMULA_TAG : VALUE_TAG);
        if (argument instanceof XQualifierExpression.QFormulaExpression)
        {
            element.setAttribute("list", String.valueOf(((XQualifierExpression.QFormulaExpression)argument).isDesiresList()));
            element.setTextContent(((XQualifierExpression.QFormulaExpression)argument).getExpression().getText());
        }
        else if (argument != null && ((XQualifierExpression.Value)argument).getValue() != null)
        {
            Object value = ((XQualifierExpression.Value)argument).getValue();
            String kind = value instanceof Timestamp ? "Timestamp" : value instanceof Date ? "Date" : value.getClass().getSimpleName();
            if (!VALUE_READERS.containsKey(kind))
            {
                throw new IOException("The filter of the query " + query.getName() + " cannot be saved: it compares with " + value);
            }
            element.setAttribute("kind", kind);
            element.setTextContent(value instanceof Date ? String.valueOf(((Date)value).getTime()) : value.toString());
        }
        if (argument != null)
        {
            element.setAttribute("type", argument.getType().name());
        }
        return element;
    }

    private static void setField(Element element, FieldUse<?> field)
    {
        if (field.fieldName() != null)
        {
            element.setAttribute(FIELD, field.fieldName());
        }
    }

    private static void writeQuantizer(Element category, IQuantizer quantizer, QImportQueryConfiguration query)
        throws IOException
    {
        String kind = quantizer.getClass() == AllValues.class ? ALL_VALUES
            : quantizer.getClass() == SQLIdentityQuantizer.class ? SQL_IDENTITY
            : quantizer.getClass() == PrimaryKeySQLLabelQuantizer.class ? PRIMARY_KEY_LABEL : null;
        if (kind == null)
        {
            throw new IOException("The category " + category.getAttribute("name") + " of the query " + query.getName()
                + " cannot be saved: it is split " + quantizer);
        }
        category.setAttribute(QUANTIZER, kind);
        category.setAttribute("sort", ((AllValues)quantizer).getSort().name());
        if (quantizer instanceof PrimaryKeySQLLabelQuantizer)
        {
            category.setAttribute(LABEL_FIELD, ((PrimaryKeySQLLabelQuantizer)quantizer).getLabelField().getName());
        }
    }

    private static void writeSummarizer(Element item, ISummarizer summarizer, QImportQueryConfiguration query)
        throws IOException
    {
        if (summarizer.getClass() == SQLSummarizer.Identity.class)
        {
            item.setAttribute(SUMMARIZER, SQL_IDENTITY);
        }
        else if (summarizer.getClass() == SQLSummarizer.class)
        {
            item.setAttribute(SUMMARIZER, SQL_FUNCTION);
            item.setAttribute("function", ((SQLSummarizer)summarizer).getAggregationFunction().name());
        }
        else if (summarizer.getClass().getName().startsWith(COLUMN_SUMMARIZER_PACKAGE))
        {
            item.setAttribute(SUMMARIZER, summarizer.getClass().getName());
        }
        else
        {
            throw new IOException("A data item of the query " + query.getName() + " cannot be saved: it is summarized by " + summarizer);
        }
    }

    /**
     * A query as a library saved it: made on the fields of its source when it is realized, and
     * saved again as it was read.
     */
    private static final class SavedQuery extends ImportQueryConfiguration
    {
        private final Element element;

        SavedQuery(String name, IAggregatedDataSource source, Element element)
        {
            super(name, source, Map.of(), List.of(), false, null);
            this.element = element;
        }

        @Override
        public SavedQuery clone()
        {
            return new SavedQuery(getName(), getSource(), element);
        }

        /**
         * @throws IllegalStateException when a part of the query is of no known kind or names no
         *         field of the source
         */
        @Override
        public QAggregationMatrix realize(QModel model)
        {
            try
            {
                return readQuery(element, getSource()).name(getName()).realize(model);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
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
