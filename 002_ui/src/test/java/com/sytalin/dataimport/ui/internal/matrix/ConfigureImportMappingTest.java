/*
 * Imports the shared sales CSV into an existing matrix, Plan, with the pane's check box ticked. In
 * the mapping dialog this opens, the Scenario category is given the fixed item Budget. The test
 * then checks the region items and where the amounts landed.
 */
package com.sytalin.dataimport.ui.internal.matrix;

import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.cell;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.choose;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.item;
import static com.sytalin.dataimport.ui.internal.matrix.ConfigureImportFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.subx.general.ui.iapi.widgets.CheckBox;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.sytalin.engine.internal.Category;
import com.sytalin.ui.internal.general.ModelFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Importing into a matrix of the model with "show dialog" on maps each of its categories to
 * a field or to one of its items.
 */
class ConfigureImportMappingTest
{
    @Test
    void categoriesTakeAFieldOrAFixedItem(@TempDir Path dir) throws Exception
    {
        ModelFrame frame = ConfigureImportFixture.start();
        QMatrix plan = ((QInternalModel)frame.getModel()).createEmptyMatrix("Plan");
        // region starts with only Old; after the import its items are exactly North, South and
        // East in first-seen order, so Old is not kept.
        Category region = new Category("region");
        region.addItem("Old");
        Category scenario = new Category("Scenario");
        scenario.addItem("Actual");
        scenario.addItem("Budget");
        Category measures = new Category("Measures");
        measures.addItem("amount");
        List.of(region, scenario, measures).forEach(plan::addCategory);

        ConfigureImportFixture.answeringDialogs(() -> ConfigureImportFixture.importCsv(frame, dir, ConfigureImportFixture.SALES,
            pane -> {
                // Chooses Plan as the target, then update() refreshes the pane before its first
                // check box is clicked.
                choose(pane, "Plan");
                pane.update();
                ConfigureImportFixture.find(pane, CheckBox.class, box -> true).doClick();
            }), mapping -> {
                // The first combo offering Measures gets it. In Scenario's row, the data location
                // action is chosen and then the item Budget.
                choose(mapping, "Measures");
                choose(row(mapping, "Scenario"), CategoryToFieldMappingPanel.Action.DATA_LOCATION.toString());
                choose(row(mapping, "Scenario"), "Budget");
            });

        assertEquals(List.of("North", "South", "East"), ConfigureImportFixture.names(region.getItems()));
        // South's rows hold 20 and 7, summed to 27.0 under Budget; Actual receives nothing and
        // stays null.
        assertEquals(27.0, cell(plan, item(plan, 0, "South"), item(plan, 1, "Budget"), item(plan, 2, "amount")));
        assertNull(cell(plan, item(plan, 0, "South"), item(plan, 1, "Actual"), item(plan, 2, "amount")));
    }
}
