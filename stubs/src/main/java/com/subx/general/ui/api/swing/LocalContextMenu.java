// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A context menu made of a list of actions, shown on a component's popup trigger. Each action
 * is one menu item, greyed out while the action is disabled.
 */
public class LocalContextMenu {

    private final List<Action> actions = new ArrayList<>();

    /**
     * Adds an action at the end of the menu.
     *
     * @return this menu, for chaining
     */
    public LocalContextMenu withAction(Action action) {
        actions.add(action);
        return this;
    }

    /**
     * Shows this menu on the tree's popup trigger. A trigger over a row that is not selected
     * selects that row first, so the actions work on what was clicked.
     */
    public void wire(JTree tree) {
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showIfTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showIfTrigger(e);
            }

            private void showIfTrigger(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && !tree.isPathSelected(path)) {
                    tree.setSelectionPath(path);
                }
                show(tree, e.getX(), e.getY());
                e.consume();
            }
        });
    }

    private void show(Component invoker, int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        for (Action action : actions) {
            menu.add(action);
        }
        if (menu.getComponentCount() > 0) {
            menu.show(invoker, x, y);
        }
    }
}
