// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.actions;

import com.subx.general.core.api.permission.PermissionException;
import com.subx.general.ui.api.actions.AbstractContextAction;
import com.subx.general.ui.api.actions.XActionEvent;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.swing.SOptionPane;
import com.sytalin.core.api.view.QMatrixView;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRange;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QParentNode;
import com.sytalin.engine.internal.Category;
import com.sytalin.engine.internal.CategoryNode;
import com.sytalin.engine.internal.ParentNode;
import com.sytalin.ui.api.grid.QMatrixViewSelection;
import com.sytalin.ui.internal.spreadsheet.StandAloneSpreadsheetComponent;

import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The user's own edits of a matrix's categories: in the grid's item menu a new item, a group, a
 * deletion or a new name for the selected items, and in the matrix's tab menu a new category. The
 * engine asks its permission managers first; a refused edit changes nothing, and its reason is
 * shown.
 */
public abstract class NodeEditAction extends AbstractContextAction
{
    /**
     * @return the items selected in the grid, category by category, or only those of the row
     *         category whose header column the menu was shown for; empty when there are none
     */
    protected static List<QItem> getSelectedItems(IActionContext context)
    {
        StandAloneSpreadsheetComponent spreadsheet = context.getInterface(StandAloneSpreadsheetComponent.class);
        QCategory menuCategory = spreadsheet == null ? null : spreadsheet.getMatrixGrid().getMenuCategory();
        QMatrixViewSelection selection = context.getInterface(QMatrixViewSelection.class);
        QInternalProjectionRange range = selection == null ? null : selection.getSelectedProjectionRange();
        List<QItem> items = new ArrayList<>();
        if (range instanceof QInternalProjectionNodeRange)
        {
            QInternalProjectionNodeRange nodes = (QInternalProjectionNodeRange)range;
            for (QCategory category : nodes.getCategoriesWithRanges())
            {
                if (menuCategory == null || category == menuCategory)
                {
                    items.addAll(nodes.getItemsForCategory(category));
                }
            }
        }
        return items;
    }

    /**
     * An edit the permission managers refused is reported to the user; other failures go on.
     */
    @Override
    protected void handleException(Throwable exception)
    {
        for (Throwable cause = exception; cause != null; cause = cause.getCause())
        {
            if (cause instanceof PermissionException)
            {
                SOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    cause.getMessage(), "Edit Refused", SOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        super.handleException(exception);
    }

    /**
     * Adds an item after the others of the parent of the last selected item.
     */
    public static class NewItem extends NodeEditAction
    {
        @Override
        protected boolean isEnabled(IActionContext context)
        {
            return !getSelectedItems(context).isEmpty();
        }

        @Override
        public void performAction(IActionContext context, XActionEvent event)
        {
            List<QItem> items = getSelectedItems(context);
            if (!items.isEmpty())
            {
                QItem last = items.get(items.size() - 1);
                ((ParentNode)last.getParent()).addItem("Item " + (last.getCategory().getItemCount() + 1));
            }
        }
    }

    /**
     * Puts the selected items, all of one parent, into a new group.
     */
    public static class NewGroup extends NodeEditAction
    {
        @Override
        protected boolean isEnabled(IActionContext context)
        {
            List<QItem> items = getSelectedItems(context);
            return !items.isEmpty() && items.stream().allMatch(item -> item.getParent() == items.get(0).getParent());
        }

        @Override
        public void performAction(IActionContext context, XActionEvent event)
        {
            if (isEnabled(context))
            {
                List<QItem> items = getSelectedItems(context);
                ParentNode parent = (ParentNode)items.get(0).getParent();
                parent.group(items, "Group " + (parent.getChildCount() - items.size() + 1));
            }
        }
    }

    /**
     * Deletes the selected items.
     */
    public static class Delete extends NodeEditAction
    {
        @Override
        protected boolean isEnabled(IActionContext context)
        {
            return !getSelectedItems(context).isEmpty();
        }

        @Override
        public void performAction(IActionContext context, XActionEvent event)
        {
            for (QItem item : getSelectedItems(context))
            {
                QParentNode parent = item.getParent();
                if (parent instanceof ParentNode)
                {
                    ((ParentNode)parent).remove(item);
                }
            }
        }
    }

    /**
     * Gives the one selected item the name the user types.
     */
    public static class Rename extends NodeEditAction
    {
        @Override
        protected boolean isEnabled(IActionContext context)
        {
            return getSelectedItems(context).size() == 1;
        }

        @Override
        public void performAction(IActionContext context, XActionEvent event)
        {
            List<QItem> items = getSelectedItems(context);
            if (items.size() != 1)
            {
                return;
            }
            Object name = SOptionPane.showInputDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                "Name:", "Rename", JOptionPane.QUESTION_MESSAGE, null, null, items.get(0).getName());
            if (name != null && !name.toString().isBlank())
            {
                ((CategoryNode)items.get(0)).setName(name.toString().trim());
            }
        }
    }

    /**
     * Adds a category with one item to the matrix of the view, shown on the rows.
     */
    public static class NewCategory extends NodeEditAction
    {
        @Override
        protected boolean isEnabled(IActionContext context)
        {
            return context.getInterface(QMatrixView.class) != null;
        }

        @Override
        public void performAction(IActionContext context, XActionEvent event)
        {
            QMatrixView view = context.getInterface(QMatrixView.class);
            if (view != null)
            {
                QMatrix matrix = view.getMatrix();
                Category category = new Category("Category " + (matrix.getCategories().size() + 1));
                category.addItem("Item 1");
                category.set(QInternalFullProjection.categoryAxisHint, "row");
                matrix.addCategory(category);
            }
        }
    }
}
