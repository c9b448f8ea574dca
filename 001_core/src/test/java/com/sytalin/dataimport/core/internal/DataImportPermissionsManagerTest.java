package com.sytalin.dataimport.core.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.core.internal.ModelDocument;
import com.sytalin.dataimport.core.iapi.DataImportFactory;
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
import java.util.List;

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
        QItem first = history.addItem("Import 1");
        history.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, DataImportFactoryTest.csvSource(dir));

        assertThrows(IllegalStateException.class, () -> history.addItem("Import 2"));
        assertDoesNotThrow(() -> first.setName("First import"));
        assertDoesNotThrow(() -> history.remove(first));
    }

    @Test
    void hiddenItemCategoryRefusesStructuralEdits() throws Exception
    {
        IAggregatedDataSource source = DataImportFactoryTest.csvSource(dir);
        QMatrix imported = DataImportFactory.createDataImportMatrix(model, source, "Sales");
        DataImportFactory.setup2DTable(imported, DataImportFactoryTest.fieldsWithRowField(source));
        QAggregationMatrix aggregation = QAggregationMatrix.getAggregationMatrix(imported);
        Category items = (Category)aggregation.getDataItemCategory().getCategory();
        QItem amount = items.getItems().get(1);
        assertDoesNotThrow(() -> items.addItem("Shown"));

        aggregation.getImportOptions().setHideItemCategory(true);
        assertThrows(IllegalStateException.class, () -> items.addItem("Hidden"));
        assertThrows(IllegalStateException.class, () -> items.remove(amount));
        assertThrows(IllegalStateException.class, () -> items.group(List.of(amount), "Group"));
        assertDoesNotThrow(() -> amount.setName("Total"));
    }

    @Test
    void readOnlyQuantizedCategoryRefusesNewItemsAndRenames() throws Exception
    {
        Category region = category("Region");
        QItem north = region.addItem("North");
        IAggregatedDataSource source = DataImportFactoryTest.csvSource(dir);
        region.set(Properties.cQuantizedCategoryStateProperty,
            new QuantizedField(source.getTable().getField("Region"), new AllValues()));
        assertDoesNotThrow(() -> region.addItem("South"));

        region.set(Properties.cQuantizedCategoryReadOnlyProperty, true);
        assertThrows(IllegalStateException.class, () -> region.addItem("East"));
        assertThrows(IllegalStateException.class, () -> north.setName("Northern"));
    }
}
