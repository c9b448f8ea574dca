/*
 * Builds the Swing panel for importing from an XML source. A file or URL selector and a locale
 * combo configure the XMLDataSource, whose metadata is loaded in the background and shown as a
 * tree above a preview table of the chosen columns. Selecting tree elements and pressing add (or
 * double-clicking an element) adds display columns. Selecting preview columns and pressing remove,
 * Delete or Backspace drops them. Changing the URL or locale, or adding the panel to a component
 * hierarchy, refetches metadata, and setMetaData then swaps the tree and rewires a
 * SelectionSynchronizer between tree and preview; setup must run first, because every other method
 * uses dataSource and previewPanel.
 */
package com.sytalin.dataimport.ui.internal.source.xml;

import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.iapi.source.DataSourceFileOrURLSelector;
import com.sytalin.dataimport.ui.internal.source.DataSourcePreviewPanel;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.SubxURL;
import com.subx.general.core.api.numberformat.SubxLocale;
import com.subx.general.core.iapi.numberformat.LocaleManager;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.iapi.xml.MetaDataElement;
import com.subx.general.data.core.iapi.xml.XMLColumnDefinition;
import com.subx.general.data.core.internal.xml.XMLDataSource;
import com.subx.general.data.ui.iapi.xml.DataTree;
import com.subx.general.ui.api.actions.swing.SimpleAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.IAsyncTask;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.general.ui.iapi.Images;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.swing.IconRolloverButton;
import com.subx.general.ui.iapi.viewui.SplitView;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.ExplanationWidget;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class XMLDataSourcePanel extends AbstractDataSourcePanel implements DataSourcePreviewPanel.DataSourceAgent {

	/**
	 * Set only by setup through a cast, so a source of any other class fails there with a
	 * ClassCastException.
	 */
	protected XMLDataSource dataSource;
	protected JTree tree;
	private JScrollPane scrollPane;
	protected DataSourcePreviewPanel previewPanel;
	/**
	 * Root of the metadata tree currently shown; setMetaData compares new metadata to it by
	 * identity.
	 */
	protected MetaDataElement root;
	protected MetaDataElement selectedNode;
	/**
	 * Links the tree and the preview panel; it is unwired before a new tree replaces the old one
	 * and when metadata is cleared.
	 */
	private SelectionSynchronizer selectionSync;

	@Override
	public void setup(ITwoDimensionalDataSource dataSource, QMatrix matrix, QModelDocumentFrame modelFrame) {
		this.dataSource = (XMLDataSource) dataSource;
		// Clearing first makes a repeated setup rebuild the layout instead of appending a second
		// copy of every widget.
		removeAll();
		add(new JLabel(Messages.getString("XMLDataSourcePanel.SourceLabel")),
				"split 3, aligny top, gaptop 4");
		// The pattern accepts names ending in ".xml"; the selector reads and writes the location
		// through getURL and setURL.
		add(new DataSourceFileOrURLSelector(
				new ValueAction<SubxURL>(this::getURL, this::setURL),
				"^(.*\\.xml)$", Messages.getString("XMLDataSourcePanel.FileDescription"), true),
				"wmin 200, alignx left, aligny top,growx, pushx, wrap 10");
		JLabel label = new JLabel(Messages.getString("XMLDataSourcePanel.LocaleLabel"));
		String tip = Messages.getString("XMLDataSourcePanel.LocaleTip");
		label.setToolTipText(tip);
		add(label, "split");
		ValueAction<SubxLocale> localeAction =
				new ValueAction<SubxLocale>(this::getSourceLocale, this::setSourceLocale).setOptionsGetter(this::getLocaleOptions);
		localeAction.setTooltip(tip);
		ComboBox<SubxLocale> localeCombo =
				new ComboBox<SubxLocale>(localeAction);
		add(localeCombo, "gapx 6, wrap 10");
		SplitView splitPane = new SplitView();
		JPanel top = new JPanel(new MigLayout("insets 0"));
		// Placeholder shown until the first metadata arrives; setMetaData replaces this tree
		// instance.
		tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(Messages.getString("XMLDataSourcePanel.ConnectMsg")))); //$NON-NLS-1$
		tree.setName("XMLTree");
		scrollPane = new JScrollPane(tree);
		scrollPane.setName("XMLTreeScrollPane");
		label = new JLabel(Messages.getString("XMLDataSourcePanel.TreeStructureLabel"));
		label.setFont(label.getFont().deriveFont(Font.BOLD, 12));
		top.add(label, "split");
		String explanation = Messages.getString("XMLDataSourcePanel.Explanation");
		top.add(new ExplanationWidget(() -> explanation), "gapx 12,wrap");
		top.add(scrollPane, "spanx 2, growx, pushx, growy, pushy");
		JButton addButton =
				new IconRolloverButton(
						new SimpleAction(Images.instance().getIcon("Add_20.png"), this::addNodes, this::canAddNodes)); //$NON-NLS-1$
		addButton.setRolloverEnabled(true);
		addButton.setToolTipText(Messages.getString("XMLDataSourcePanel.AddTip"));//$NON-NLS-1$
		top.add(addButton, "pushy, aligny top, wrap");
		splitPane.setTopComponent(top);
		previewPanel = new DataSourcePreviewPanel(dataSource, this);
		// Delete and Backspace on the table or its header remove the selected columns, with the
		// same canRemoveNodes guard the remove button uses.
		KeyAdapter tableKeyListener = new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					if (canRemoveNodes()) {
						removeNodes();
					}
				}
			}
		};
		previewPanel.getTable().addKeyListener(tableKeyListener);
		previewPanel.getTable().getTableHeader().addKeyListener(tableKeyListener);
		final JPanel bottom = new JPanel(new MigLayout("insets 0")); //$NON-NLS-1$
		bottom.add(previewPanel, "push, grow");
		JButton removeButton =
				new IconRolloverButton(
						new SimpleAction(Images.instance().getIcon("TrashCan_20.png"), this::removeNodes,
								this::canRemoveNodes)); //$NON-NLS-1$
		removeButton.setRolloverEnabled(true);
		removeButton.setToolTipText(Messages.getString("XMLDataSourcePanel.RemoveTip"));//$NON-NLS-1$
		bottom.add(removeButton, "gapy 18, pushy, aligny top");
		splitPane.setBottomComponent(bottom);
		add(splitPane, "grow, push, wrap");
		splitPane.setBorder(null);
		splitPane.setSplitterPosition(0.5d);
		// The preview stays disabled until setMetaData receives non-null metadata.
		previewPanel.setEnabled(false);
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// ignore
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
				// ignore
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Deferred so that metadata is fetched again each time the panel is added to a
				// hierarchy, after the current event finishes.
				XSwingUtilities.invokeLater(
						XMLDataSourcePanel.this,
						() -> XMLDataSourcePanel.this.fetchMetaData());
			}
		});
		update();
	}

	protected SubxURL getURL() {
		return dataSource.getURL();
	}

	/**
	 * The fetch runs even when the URL is unchanged, so choosing the same file again reloads it.
	 */
	protected void setURL(SubxURL url) {
		if (!Objects.equals(url, dataSource.getURL())) {
			dataSource.setURL(url);
		}
		fetchMetaData();
	}

	protected void fetchMetaData() {
		// Disabled for the whole fetch; only a successful setMetaData enables it again.
		previewPanel.setEnabled(false);
		// When the source cannot provide data, nothing is fetched, and the tree and disabled
		// preview stay as they are.
		if (dataSource.canGetData()) {
			AsyncUtilities.run(
					this,
					Messages.getString("XMLDataSourcePanel.ProgressMsg"), //$NON-NLS-1$
					IAsyncTask.create(() -> dataSource.getMetaData(), md -> setMetaData(md)).handle(
							e -> {
								// The root cause's message is the one shown, and a cancellation
								// produces no dialog.
								Throwable t = ExceptionUtilities.getRootCause(e);
								if (!(t instanceof OperationCanceledException)) {
									SOptionPane
											.showMessageDialog(
													this,
													Messages.getString("XMLDataSourcePanel.ErrorMsgPrefix") //$NON-NLS-1$
															+ t.getMessage(),
													Messages.getString("XMLDataSourcePanel.ErrorTitle"), //$NON-NLS-1$
													JOptionPane.ERROR_MESSAGE);
								}
								// Both errors and cancellations end with the placeholder tree and
								// a disabled preview.
								setMetaData(null);
							}));
		}
	}

	protected void setMetaData(MetaDataElement metaData) {
		if (metaData != null) {
			// rebuild the tree only when the root instance changes
			if (metaData != root) {
				// The old synchronizer is detached before its tree is dropped, so only the new
				// tree stays linked to the preview.
				if (selectionSync != null) {
					selectionSync.unwire();
				}
				root = metaData;
				tree = new DataTree(metaData);
				((DataTree) tree).setDoubleClickInspectorAction(new ValueAction<MetaDataElement>(() -> null,
						this::doAddNode));
				selectionSync = new SelectionSynchronizer(tree, previewPanel, this);
			}
		} else {
			if (selectionSync != null) {
				selectionSync.unwire();
				selectionSync = null;
			}
			// Clearing root means the next non-null metadata always rebuilds the tree, even if it
			// is the same instance as before.
			root = null;
			tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode(
					Messages.getString("XMLDataSourcePanel.NoTreeMsg")))); //$NON-NLS-1$
		}
		previewPanel.setEnabled(metaData != null);
		// Each path creates a new JTree, so it must be placed in the scroll pane or the old tree
		// would stay visible.
		scrollPane.setViewportView(tree);
		update();
	}

	protected boolean canRemoveNodes() {
		if (!dataSource.canGetData()) {
			return false;
		}
		// The result is true only for a loadable source with at least one selected preview column.
		int[] selectedColumns = previewPanel.getTable().getSelectedColumns();
		return selectedColumns != null && selectedColumns.length > 0;
	}

	protected void removeNodes() {
		int[] selectedColumns = previewPanel.getTable().getSelectedColumns();
		if (selectedColumns != null) {
			// Definitions are collected before any removal because removal shifts indexes. For
			// example, with columns 1 and 2 selected, removing index 1 first would move the old
			// column 2 to index 1.
			List<XMLColumnDefinition> definitions =
					Arrays
							.stream(selectedColumns)
							.mapToObj(i -> dataSource.getColumnDefinitions().get(i))
							.collect(Collectors.toList());
			for (XMLColumnDefinition d : definitions) {
				dataSource.removeColumnDefinition(d);
			}
		}
		update();
	}

	/**
	 * The result is true when at least one selected path ends in a MetaDataElement the source
	 * accepts; with nothing selected it returns false.
	 */
	protected boolean canAddNodes() {
		if (tree.getSelectionCount() > 0) {
			for (TreePath path : tree.getSelectionPaths()) {
				if (path.getLastPathComponent() instanceof MetaDataElement) {
					if (dataSource.canAddDisplayNodes((MetaDataElement) path.getLastPathComponent())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void addNodes() {
		// Each selected MetaDataElement is added; paths ending in other node types are skipped.
		for (TreePath path : tree.getSelectionPaths()) {
			Object obj = path.getLastPathComponent();
			if (obj instanceof MetaDataElement) {
				dataSource.addDisplayNodes((MetaDataElement) obj);
			}
		}
		update();
	}

	/**
	 * Target of the tree's double-click action.
	 */
	protected void doAddNode(
			MetaDataElement element) {
		dataSource.addDisplayNodes(element);
		update();
	}

	@Override
	public XMLDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public void setType(int column, DataType type) {
		dataSource.setDataType(column, type);
		update();
	}

	@Override
	public DataType getType(int column) {
		return dataSource.getDataType(column);
	}

	public void setSourceLocale(SubxLocale locale) {
		// Nothing happens when the same locale is chosen again; a real change reloads the metadata
		// with the new locale.
		if (!Objects.equals(locale, getSourceLocale())) {
			dataSource.setLocale(locale.getJavaLocale());
			fetchMetaData();
		}
	}

	public SubxLocale getSourceLocale() {
		return new SubxLocale(dataSource.getLocale());
	}

	public Collection<SubxLocale> getLocaleOptions() {
		return LocaleManager.instance().getSupportedLocales();
	}

	@Override
	public String getColumnNameOverride(int column) {
		// The column index selects the column definition at that position, and its label is the
		// displayed name.
		return dataSource.getColumnDefinitions().get(column).getLabel();
	}

	@Override
	public boolean canSetColumnNameOverride(int column) {
		// Every column may be renamed.
		return true;
	}

	@Override
	public void setColumnNameOverride(int column, String name) {
		dataSource.getColumnDefinitions().get(column).setLabel(name);
		update();
	}

	@Override
	public boolean canProceed() {
		// At least one column must be defined, in addition to the base class checks.
		return super.canProceed() && getDataSource().getColumnCount() > 0;
	}

}
