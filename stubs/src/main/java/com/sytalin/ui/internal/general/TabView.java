// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.ui.internal.general;

import com.sytalin.ui.api.view.QTabView;
import com.sytalin.ui.api.view.QViewUI;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A tab of a model frame: a panel whose contents a view's UI sets.
 */
public class TabView implements QTabView
{
    private final ModelFrame frame;
    private final QViewUI view;
    private final JPanel component = new JPanel(new BorderLayout());
    private JComponent contents;
    private String title;
    private String toolTipText;

    public TabView(ModelFrame frame, QViewUI view, String title)
    {
        this.frame = frame;
        this.view = view;
        this.title = title;
    }

    @Override
    public QViewUI getView()
    {
        return view;
    }

    @Override
    public JComponent getComponent()
    {
        return component;
    }

    public JComponent getContents()
    {
        return contents;
    }

    /**
     * Shows the contents in the tab in place of the present ones.
     */
    public void setContents(JComponent contents)
    {
        if (this.contents == contents)
        {
            return;
        }
        component.removeAll();
        this.contents = contents;
        if (contents != null)
        {
            component.add(contents, BorderLayout.CENTER);
        }
        component.revalidate();
        component.repaint();
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        frame.tabChanged(this);
    }

    public String getToolTipText()
    {
        return toolTipText;
    }

    @Override
    public void setToolTipText(String text)
    {
        toolTipText = text;
        frame.tabChanged(this);
    }

    @Override
    public boolean isVisible()
    {
        return frame.isTabShowing(this);
    }

    /**
     * Showing a view brings its tab to the front.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            frame.showTab(this);
            frame.selectTab(this);
        }
        else
        {
            frame.hideTab(this);
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        if (selected)
        {
            frame.showTab(this);
            frame.selectTab(this);
        }
    }
}
