/*
 * Points the configuration folder property at a temporary folder before each test and restores it
 * afterwards, so UserDataLibrary stores and reads its library there. The test builds an import
 * matrix on a CSV source registered with the model, adds the source and later a filtered query to
 * a library, and then reads the query back through a second library instance. Finally it
 * overwrites the stored library file with plain text and expects construction to fail.
 */
package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.iapi.preferences.FileConfiguration;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.internal.Plugin;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
import com.sytalin.engine.api.QModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * The user's data library keeps a query's filter for the next start, and does not take a
 * stored library it cannot read for an empty one.
 */
class DataBrowserLibraryTest
{
    @TempDir
    Path dir;

    /**
     * The value the property had before the test; null means it was unset, and
     * restoreConfiguration then clears it again.
     */
    private String savedFolder;

    @BeforeEach
    void useTemporaryConfiguration()
    {
        savedFolder = System.getProperty(FileConfiguration.cFolderProperty);
        System.setProperty(FileConfiguration.cFolderProperty, dir.resolve("config").toString());
    }

    @AfterEach
    void restoreConfiguration()
    {
        if (savedFolder == null)
            System.clearProperty(FileConfiguration.cFolderProperty);
        else
            System.setProperty(FileConfiguration.cFolderProperty, savedFolder);
    }

    private QAggregationMatrix salesMatrix(QModel model) throws IOException
    {
        // A fixed file name is used here, which is enough because each test gets its own temporary
        // folder.
        Path file = Files.writeString(dir.resolve("sales.csv"), "Region,Amount\nNorth,10\nSouth,20\n");
        XDelimitedText2DDataSource text = XDelimitedText2DDataSource.cFactory.create();
        text.setURL(file.toUri().toURL());
        text.setDelimiters(",");
        text.setFirstRowIsHeaders(true);
        // The source returned by addDataSource, not the one passed in, is labelled and used for
        // the matrix.
        IAggregatedDataSource source = XAggregatedDataSourceManager.cFactory.getManager(model)
            .addDataSource(XTwoDimensionalDataAggregatedDataSource.cFactory.create(text));
        source.setLabel("Sales CSV");
        return QAggregationMatrix.getAggregationMatrix(DataImportFactory.createDataImportMatrix(model, source, "Sales"));
    }

    @Test
    void aFilteredQueryIsKeptAndAnUnreadableLibraryIsNotTakenForAnEmptyOne() throws IOException
    {
        QAggregationMatrix sales = salesMatrix(new ModelDocument().getModel());
        UserDataLibrary library = new UserDataLibrary(false);
        // Sources and queries are added in separate calls, each passing null for the other stream.
        library.add(Stream.of(sales.getDataSource()), null);

        // A filter on fields is saved with the query and read back on the next start.
        IAggregationField region = sales.getDataSource().getTable().getField("Region");
        XComparatorQualifierTerm big = new XComparatorQualifierTerm(sales.getDataSource().getTable().getField("Amount"),
            AggregationQualifierComparators.GREATER_THAN);
        // The filter combines Amount greater than 15 with Region being null under one logical
        // term; the check below compares the qualifier trees, not the rows they select.
        big.setValue(15);
        sales.setQualifier(new XLogicalQualifierTerm(false,
            List.of(big, new XComparatorQualifierTerm(region, AggregationQualifierComparators.IS_NULL))));
        library.add(null, Stream.of(sales.getConfigurationIn(null)));
        // A new library instance reads the stored state, and the first query is realized into a
        // separate, fresh model.
        QAggregationMatrix read = new UserDataLibrary(false).getQueries().get(0).realize(new ModelDocument().getModel());
        assertTrue(read.getQualifier().isEquivalentTree(sales.getQualifier()));

        // A stored library that cannot be read is not taken for an empty one.
        Files.writeString(IConfiguration.create().getUserConfigurationNode(Plugin.getNamespace(), "library")
            .getAsFile().toPath(), "not a library");
        assertThrows(RuntimeException.class, () -> new UserDataLibrary(false));
    }
}
