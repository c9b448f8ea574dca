/*
 * Builds the Swing panel that configures a text-based two-dimensional data source and shows a
 * preview of it. The panel holds a source picker, or a plain label for clipboard data, plus a
 * delimited/fixed-width type combo, skip-row and skip-column choices, a header checkbox, an
 * advanced panel and a preview. Each widget is bound through a ValueAction to a getter/setter pair
 * that reads and writes the current dataSource, so the panel keeps almost no state of its own.
 * Changing between delimited and fixed-width replaces the source object through setDataSource and
 * swaps the advanced panel contents. setup must run first, because the other methods dereference
 * dataSource, previewPanel and advancedConfigurationPanel.
 */
package com.sytalin.dataimport.ui.internal.source.text;

import com.sytalin.dataimport.ui.api.AbstractDataSourcePanel;
import com.sytalin.dataimport.ui.api.AdvancedConfigurationPanel;
import com.sytalin.dataimport.ui.iapi.source.DataSourceFileOrURLSelector;
import com.sytalin.dataimport.ui.internal.source.DataSourcePreviewPanel;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.SubxURL;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.iapi.fixed.XFixedWidthFileDataSource;
import com.subx.general.data.core.iapi.text.TextFileChecker;
import com.subx.general.data.core.iapi.text.XClipboardText2DDataSource;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.general.ui.api.swing.SOptionPane;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Text2DDataSourcePanel extends AbstractDataSourcePanel implements DataSourcePreviewPanel.DataSourceAgent {

	/**
	 * The two choices shown in the type combo; toString returns the localized label so the combo
	 * displays it.
	 */
	enum TextType {
		CSV(Messages.getString("Text2DDataSourcePanel.DelimitedTextRadio")),
		FIXED_WIDTH(Messages.getString("Text2DDataSourcePanel.FixedWidthRadio"));

		private final String label;

		TextType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}

	}

	/**
	 * The current source. A type change replaces this object instead of changing it, so widgets
	 * reach it only through the accessor methods below.
	 */
	protected XText2DDataSource dataSource;
	protected AdvancedConfigurationPanel advancedConfigurationPanel;
	protected DataSourcePreviewPanel previewPanel;

	/**
	 * Calls removeAll first so that calling setup again rebuilds the panel instead of adding a
	 * second set of widgets. The cast throws ClassCastException for a source that is not an
	 * XText2DDataSource.
	 */
	@Override
	public void setup(ITwoDimensionalDataSource dataSource, QMatrix matrix, QModelDocumentFrame modelFrame) {
		this.dataSource = (XText2DDataSource) dataSource;

		removeAll();

		add(new JLabel(Messages.getString("Text2DDataSourcePanel.SourceLabel")), "split 3, aligny top, gaptop 4");

		// A clipboard source gets only a label, with no file selector and no type combo, so its
		// type cannot be changed from this panel.
		if (dataSource instanceof XClipboardText2DDataSource) {
			add(new JLabel(Messages.getString("Text2DDataSourcePanel.ClipboardDataLabel")),
				"alignx left, gapx 10, aligny top, gaptop 4, pushx, growx, wrap 10");
		}
		else {
			// The selector reads and writes the location through getURL/setURL, so picking a file
			// runs the detection in setURL.
			add(new DataSourceFileOrURLSelector(
				new ValueAction<SubxURL>(this::getURL, this::setURL), "^(.*\\.csv)|(.*\\.txt)|(.*\\.text)|(.*\\.tab)|(.*\\.dat)$",
					Messages.getString("Text2DDataSourcePanel.TextFileDescription"), true),
				"wmin 200, alignx left, aligny top, pushx,growx,growy");
			ComboBox<TextType> typeCombo = new ComboBox<>(
				new ValueAction<>(this::getType, this::setType, () -> Arrays.asList(TextType.values())));
			typeCombo.setToolTipText(Messages.getString("Text2DDataSourcePanel.DataTypeComboTip"));
			typeCombo.setTooltipProvider(v -> {
				if (v == TextType.FIXED_WIDTH) {
					return Messages.getString("Text2DDataSourcePanel.FixedWidthTip");
				}
				return Messages.getString("Text2DDataSourcePanel.DelimitedTip");

			});
			add(typeCombo, "gapx 10, aligny top, wrap 10");
		}

		JPanel simpleConfigPanel = new JPanel(new MigLayout("insets 0"));

		simpleConfigPanel.add(new JLabel(Messages.getString("Text2DDataSourcePanel.SkipRowsLabel")));
		ComboBox<Integer> rowCombo = new ComboBox<>(
			new ValueAction<>(this::getSkipRows, this::setSkipRows, this::getSkipOptions).setEnabler(this::canSkipRows));
		rowCombo.setToolTipText(Messages.getString("Text2DDataSourcePanel.SkipRowsTip"));
		simpleConfigPanel.add(rowCombo, "gapx 6");
		JLabel skipColsLabel = new JLabel(Messages.getString("Text2DDataSourcePanel.SkipColumnsLabel"));
		simpleConfigPanel.add(skipColsLabel, "gapx 12");
		ComboBox<Integer> colCombo = new ComboBox<>(new ValueAction<>(this::getSkipColumns, this::setSkipColumns, this::getSkipOptions)
			.setEnabler(this::canSkipColumns));
		colCombo.setToolTipText(Messages.getString("Text2DDataSourcePanel.SkipColumsTip"));
		simpleConfigPanel.add(colCombo, "gapx 6");
		CheckBox firstRowBox = new CheckBox(new ValueAction<>(
			Messages.getString("Text2DDataSourcePanel.FirstRowAsHeadersCheckbox"), this::isFirstRowHeader,
				this::setFirstRowHeader));
		firstRowBox.setToolTipText(Messages.getString("Text2DDataSourcePanel.FirstRowAsHeaderTip"));
		simpleConfigPanel.add(firstRowBox, "gapx 20, pushx");
		add(simpleConfigPanel, "spanx, pushx, wrap 10");

		// Runs on each update(), so the column-skip label and combo are hidden while the source is
		// fixed width and shown again after switching back to delimited.
		addUpdatable(() -> {
			colCombo.setVisible(!isFixedWidth());
			skipColsLabel.setVisible(!isFixedWidth());
		});

		// The contents are chosen from the type of the current source; setType and setFixedWidth
		// replace them later when the type changes.
		UpdatablePanel contents = createAdvancedPanel();
		contents.setMinimumSize(new Dimension(300, 100));
		advancedConfigurationPanel = new AdvancedConfigurationPanel(contents);
		add(advancedConfigurationPanel, "spanx, growx, pushx, growy, wrap 10");

		previewPanel = new DataSourcePreviewPanel(dataSource, this);
		add(previewPanel, "hmin 180, spanx, growx, pushx, growy, pushy, wrap");

		// Applies the updatables once, so the visibility rule holds for the initial source.
		update();
	}

	/**
	 * Copies charset, URL, skip counts and the header flag from the old source to the new one, so
	 * a type switch keeps those settings. Column types, labels and delimiters are not copied.
	 * Nothing is copied when there is no previous source. The preview is then rebound and the
	 * widgets refreshed.
	 */
	public void setDataSource(XText2DDataSource ds) {
		if (dataSource != null) {
			ds.setCharset(dataSource.getCharset());
			ds.setURL(dataSource.getURL());
			ds.setSkipColumns(dataSource.getSkipColumns());
			ds.setSkipRows(dataSource.getSkipRows());
			ds.setFirstRowIsHeaders(dataSource.getFirstRowIsHeaders());
		}
		dataSource = ds;
		previewPanel.setDataSource(dataSource);
		update();
	}

	@Override
	public XText2DDataSource getDataSource() {
		return dataSource;
	}

	protected SubxURL getURL() {
		return dataSource.getURL();
	}

	/**
	 * Ignores null and an unchanged URL. A detected fixed-width result switches the source type
	 * first, so the new source created by setFixedWidth receives the charset, URL and skip rows
	 * set after it. The detected skip count is used only when the user left it at 0, and the
	 * delimiter only for a delimited source. If the checker returns null, only the URL is set. On
	 * IOException an error dialog is shown and the URL stays unchanged.
	 */
	protected void setURL(SubxURL value) {
		if (value != null && !Objects.equals(value, dataSource.getURL())) {
			TextFileChecker checker = new TextFileChecker();
			try {
				TextFileChecker.TextFileCharacteristics result = checker.checkTextFile(value);
				if (result != null) {
					setFixedWidth(result.isFixedWidth());
					dataSource.setCharset(result.getCharset());
					dataSource.setURL(value);
					if (dataSource.getSkipRows() == 0) {
						dataSource.setSkipRows(result.getSkipRows());
					}
					if (dataSource instanceof XDelimitedText2DDataSource) {
						((XDelimitedText2DDataSource) dataSource).setDelimiters(Character.toString(result.getDelimiter()));
					}
					return;
				}
			}
			catch (IOException e) {
				SOptionPane.showMessageDialog(this, Messages.getString("Text2DDataSourcePanel.ErrorMsgPrefix") + e.getMessage(),
					Messages.getString("Text2DDataSourcePanel.ErrorTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			dataSource.setURL(value);
		}

	}

	/**
	 * The end of the range is exclusive, so this gives 0 through 20, which is 21 entries, built as
	 * a new list on each call.
	 */
	private List<Integer> getSkipOptions() {
		List<Integer> values = new ArrayList<>();
		IntStream.range(0, 21).map(Integer::valueOf).forEach(values::add);
		return values;
	}

	protected boolean canSkipRows() {
		return dataSource.canSkipRows();
	}

	protected boolean canSkipColumns() {
		return dataSource.canSkipColumns();
	}

	protected Integer getSkipRows() {
		return dataSource.getSkipRows();
	}

	/**
	 * A null value from the combo is ignored, which keeps the current count.
	 */
	protected void setSkipRows(Integer value) {
		if (value != null) {
			dataSource.setSkipRows(value);
		}
	}

	protected Integer getSkipColumns() {
		return dataSource.getSkipColumns();
	}

	protected void setSkipColumns(Integer value) {
		if (value != null) {
			dataSource.setSkipColumns(value);
		}
	}

	/**
	 * Any source that is not fixed width is cast to the delimited type, so another source class
	 * would throw ClassCastException here.
	 */
	protected UpdatablePanel createAdvancedPanel() {
		if (dataSource instanceof XFixedWidthFileDataSource) {
			return new AdvancedFixedWidthConfigPanel((XFixedWidthFileDataSource) dataSource);
		}
		return new AdvancedDelimiterConfigPanel((XDelimitedText2DDataSource) dataSource);

	}

	protected boolean isFirstRowHeader() {
		return dataSource.getFirstRowIsHeaders();
	}

	protected void setFirstRowHeader(boolean value) {
		dataSource.setFirstRowIsHeaders(value);
	}

	@Override
	public DataType getType(int column) {
		return dataSource.getColumnType(column);
	}

	/**
	 * Called by the preview for one column; update() afterwards refreshes the widgets so they show
	 * the new type.
	 */
	@Override
	public void setType(int column, DataType type) {
		dataSource.setColumnType(column, type);
		update();
	}

	@Override
	public String getColumnNameOverride(int column) {
		return dataSource.getColumnLabel(column);
	}

	@Override
	public boolean canSetColumnNameOverride(int column) {
		// Every column name can be edited.
		return true;
	}

	@Override
	public void setColumnNameOverride(int column, String name) {
		dataSource.setColumnLabel(column, name);
	}

	/**
	 * Derived only from the class of the source, so any source that is not fixed width reports
	 * CSV.
	 */
	protected TextType getType() {
		return isFixedWidth() ? TextType.FIXED_WIDTH : TextType.CSV;
	}

	/**
	 * Does nothing when the source already has the requested type. Otherwise a new source from the
	 * factory goes through setDataSource, which copies the shared settings, and the advanced panel
	 * is rebuilt around the new source.
	 */
	protected void setType(TextType value) {
		if (value == TextType.FIXED_WIDTH && !(dataSource instanceof XFixedWidthFileDataSource)) {
			XFixedWidthFileDataSource ds = XFixedWidthFileDataSource.cFactory.create();
			setDataSource(ds);
			advancedConfigurationPanel.setContents(new AdvancedFixedWidthConfigPanel(ds));
		}
		else if (value == TextType.CSV && !(dataSource instanceof XDelimitedText2DDataSource)) {
			XDelimitedText2DDataSource ds = XDelimitedText2DDataSource.cFactory.create();
			setDataSource(ds);
			advancedConfigurationPanel.setContents(new AdvancedDelimiterConfigPanel(ds));
		}
	}

	protected boolean isFixedWidth() {
		return dataSource instanceof XFixedWidthFileDataSource;
	}

	/**
	 * Boolean form of setType, used when setURL applies the detected format.
	 */
	protected void setFixedWidth(boolean fw) {
		if (fw && !(dataSource instanceof XFixedWidthFileDataSource)) {
			XFixedWidthFileDataSource ds = XFixedWidthFileDataSource.cFactory.create();
			setDataSource(ds);
			advancedConfigurationPanel.setContents(new AdvancedFixedWidthConfigPanel(ds));
		}
		else if (!fw && !(dataSource instanceof XDelimitedText2DDataSource)) {
			XDelimitedText2DDataSource ds = XDelimitedText2DDataSource.cFactory.create();
			setDataSource(ds);
			advancedConfigurationPanel.setContents(new AdvancedDelimiterConfigPanel(ds));

		}
	}
}
