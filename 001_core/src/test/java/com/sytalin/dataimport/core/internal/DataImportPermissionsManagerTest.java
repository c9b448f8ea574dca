/*
 * Checks that a category marked as the history of a data source refuses new items but still lets
 * existing items be renamed and removed. The plugin is started before each test and stopped after
 * it, around a fresh model and matrix. The history source is the CSV source built by
 * DataImportFactoryTest's helper.
 */
package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.iapi.DataImportFactoryTest;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.Category;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

class DataImportPermissionsManagerTest
{
    @TempDir
    Path dir;

    private final Plugin plugin = new Plugin();
    private final QModel model = new ModelDocument().getModel();
    private final QMatrix matrix = ((QInternalModel)model).createEmptyMatrix("Plan");

    @BeforeEach
    void start() throws Exception
    {
        plugin.start();
    }

    @AfterEach
    void stop() throws Exception
    {
        plugin.stop();
    }

    private Category category(String name)
    {
        Category category = new Category(name);
        matrix.addCategory(category);
        return category;
    }

    @Test
    void historyCategoryRefusesOnlyNewItems() throws Exception
    {
        Category history = category("Imports");
        // The first item is added before the history property is set, so nothing refuses it yet.
        QItem first = history.addItem("Import 1");
        history.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, DataImportFactoryTest.csvSource(dir));

        // Once the category is marked, adding an item is expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> history.addItem("Import 2"));
        assertDoesNotThrow(() -> first.setName("First import"));
        assertDoesNotThrow(() -> history.remove(first));
    }
}
