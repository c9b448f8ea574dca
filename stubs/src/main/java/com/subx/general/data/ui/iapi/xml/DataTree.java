// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.ui.iapi.xml;

import com.subx.general.data.core.iapi.xml.MetaDataElement;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows the structure of an XML document: elements, with their attributes (in italics) before
 * their child elements. Repeating elements are marked with "*". A double-click on a node performs
 * the double-click action with that node as the value.
 */
public class DataTree extends JTree
{
    private static final long serialVersionUID = 1L;

    private final DoubleClickWidget doubleClickWidget = new DoubleClickWidget();

    public DataTree(MetaDataElement root)
    {
        super(new DefaultTreeModel(root));
        setRootVisible(true);
        setShowsRootHandles(true);
        setCellRenderer(new DefaultTreeCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
            {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                if (value instanceof MetaDataElement)
                {
                    MetaDataElement element = (MetaDataElement)value;
                    setText(element.isRepeating() ? element.getName() + " *" : element.getName());
                    setFont(getFont().deriveFont(element.isAttribute() ? Font.ITALIC : Font.PLAIN));
                }
                return this;
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null && path.getLastPathComponent() instanceof MetaDataElement)
                    {
                        doubleClickWidget.value = (MetaDataElement)path.getLastPathComponent();
                        WidgetAdapter.fireAction(doubleClickWidget);
                    }
                }
            }
        });
    }

    /**
     * @param action performed with the double-clicked node as its value
     */
    public void setDoubleClickInspectorAction(AbstractInspectorAction<MetaDataElement> action)
    {
        doubleClickWidget.setInspectorAction(action);
    }

    /**
     * Carries the double-clicked node to the action; the tree itself does not follow the action.
     */
    private static final class DoubleClickWidget implements IWidget<MetaDataElement>
    {
        private AbstractInspectorAction<MetaDataElement> action;
        private MetaDataElement value;

        @Override
        public void setInspectorAction(AbstractInspectorAction<MetaDataElement> newAction)
        {
            WidgetAdapter.willSetAction(this, newAction);
            action = newAction;
            WidgetAdapter.didSetAction(this, newAction);
        }

        @Override
        public AbstractInspectorAction<MetaDataElement> getInspectorAction()
        {
            return action;
        }

        @Override
        public MetaDataElement getValue()
        {
            return value;
        }

        @Override
        public void setValue(MetaDataElement value)
        {
            // The action's value is not shown; only double-clicks set it.
        }
    }
}
