/*
 * Lets the user set the encoding, locale and column boundaries of a fixed-width text source by
 * editing lines drawn over a preview of the file. The panel keeps a working list of fields copied
 * from the source. Edits split, merge or move boundaries in that list and then push it back with
 * setFields. update reloads both the preview text and the list from the source. DataView reads up
 * to 50 lines after the source's skip rows, draws every character on a fixed column pitch, and
 * draws a vertical line at the end of each field. Its mouse handler turns pixel x into a column by
 * dividing by that pitch, and maps presses, drags, releases and modifier clicks onto the edit
 * methods.
 */
package com.sytalin.dataimport.ui.internal.source.text;

import com.subx.general.core.api.SubxURL;
import com.subx.general.core.api.numberformat.SubxLocale;
import com.subx.general.core.api.preferences.FontDefaults;
import com.subx.general.core.iapi.Platform;
import com.subx.general.core.iapi.SoftException;
import com.subx.general.core.iapi.io.UnicodeBOMInputStream;
import com.subx.general.core.iapi.numberformat.LocaleManager;
import com.subx.general.core.iapi.util.FontUtilities;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.iapi.UrlHelper;
import com.subx.general.data.core.iapi.fixed.XFixedWidthField;
import com.subx.general.data.core.iapi.fixed.XFixedWidthFileDataSource;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.actions.swing.VoidInspectorAction;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.api.widgets.WidgetAdapter;
import com.subx.general.ui.iapi.KeyboardUtilities;
import com.subx.general.ui.iapi.UIUtilities;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.ComboBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class AdvancedFixedWidthConfigPanel extends UpdatablePanel {

	/**
	 * Working copy of the source's fields. The merge and split code treats it as ordered by start,
	 * with each field beginning where the previous one ends. Edits here reach the source only
	 * through setFields.
	 */
	List<XFixedWidthField> fields = new ArrayList<XFixedWidthField>();
	private DataView dataView;
	private XFixedWidthFileDataSource dataSource;

	public AdvancedFixedWidthConfigPanel(XFixedWidthFileDataSource source) {
		dataSource = source;
		setLayout(new MigLayout("insets dialog, gapy 6", "[][fill][]"));

		add(new JLabel(Messages.getString("AdvancedFixedWidthConfigPanel.CharacterEncodingLabel")),
				"split 2");
		ValueAction<Charset> encodingAction = new ValueAction<>(dataSource::getCharset,
				dataSource::setCharset,
				XText2DDataSource::getSupportedCharsets);
		ComboBox<Charset> encodingBox = new ComboBox<Charset>(encodingAction);
		encodingBox.setToolTipText(Messages.getString("AdvancedFixedWidthConfigPanel.EncodingTip"));
		add(encodingBox, "gapx 6, pushx, growx");
		add(new JPanel(), "wmin 20, growx");

		JLabel label = new JLabel(Messages.getString("AdvancedFixedWidthConfigPanel.LocaleLabel"));
		String tip = Messages.getString("AdvancedFixedWidthConfigPanel.LocaleTip");
		label.setToolTipText(tip);
		add(label, "split 2");
		// The combo works with SubxLocale, while the source stores a plain java.util.Locale; the
		// getter and setter below convert between them.
		ValueAction<SubxLocale> localeAction = new ValueAction<SubxLocale>(this::getSubxLocale, this::setSubxLocale)
				.setOptionsGetter(this::getLocaleOptions);
		localeAction.setTooltip(tip);
		ComboBox<SubxLocale> localeCombo = new ComboBox<SubxLocale>(localeAction);
		add(localeCombo, "gapx 6, growx, pushx, wrap 10");

		String instruction = MessageFormat.format(
				Messages.getString("AdvancedFixedWidthConfigPanel.FieldDefinitionInstructions"),
				Platform.isOSX() ? Messages.getString("AdvancedFixedWidthConfigPanel.CMD")
						: Messages.getString("AdvancedFixedWidthConfigPanel.CTL"));
		JTextArea instructionArea = UIUtilities.createNonInteractiveTextArea(instruction);
		instructionArea.setSize(new Dimension(300, 60));
		add(instructionArea, "spanx, pushx, growx, growy, wrap");

		// The view's action is built from setFields, so WidgetAdapter.fireAction on the view
		// pushes the working list to the source.
		dataView = new DataView(new VoidInspectorAction(this::setFields));
		JScrollPane pane = new JScrollPane(dataView);
		add(pane, "spanx, h 60:200:600, w 300:pref:, growx, pushx, growy, pushy");

		// Loads the preview and copies the source's fields; until this runs, the working list is
		// empty.
		update();
	}

	public XFixedWidthFileDataSource getSource() {
		return dataSource;
	}

	public void setFields() {
		getSource().setFields(fields);
	}

	protected void setSubxLocale(SubxLocale locale) {
		getSource().setLocale(locale.getJavaLocale());
	}

	protected SubxLocale getSubxLocale() {
		return new SubxLocale(getSource().getLocale());
	}

	protected Collection<SubxLocale> getLocaleOptions() {
		return LocaleManager.instance().getSupportedLocales();
	}

	public Locale getSourceLocale() {
		return getSource().getLocale();
	}

	/**
	 * Discards any unsaved working edits, such as a drag in progress, and clears the view's cached
	 * markers so they are rebuilt from the new list.
	 */
	public void updateFromFields() {
		fields.clear();
		fields.addAll(getSource().getFields());
		dataView.update();
	}

	/**
	 * Finds the field whose end column equals charIndex, that is, the field whose right boundary
	 * is drawn at that column; returns null when no boundary is there.
	 */
	protected XFixedWidthField getField(int charIndex) {
		for (XFixedWidthField field : fields) {
			if (charIndex == field.getStart() + field.getWidth()) {
				return field;
			}
		}
		return null;
	}

	protected void removeField(int charIndex) {
		XFixedWidthField field = getField(charIndex);
		if (field == null) {
			return;
		}
		removeField(field);
	}

	/**
	 * Removes the boundary at the end of the given field by merging it with its neighbour; the
	 * merged field takes the label and type of the field that survives. Example: [0,5) [5,8)
	 * [8,12) with the middle field removed gives [0,5) [5,12), with the merged field starting at 5
	 * and having width 3 + 4 = 7.
	 */
	protected void removeField(XFixedWidthField field) {
		int index = fields.indexOf(field);
		XFixedWidthField newField;

		// The first field is merged into the second, which is rebuilt to start at column 0.
		if (index == 0 && fields.size() > 1) {
			fields.remove(0);
			XFixedWidthField adjustedField = fields.get(0);
			newField = XFixedWidthField.cFactory.create(adjustedField.getLabel(), adjustedField.getType(),
					getSourceLocale(), 0, adjustedField.getWidth() + field.getWidth());
			fields.set(0, newField);

		} else if (index >= fields.size() - 1) {
			return;
		} else {
			XFixedWidthField adjustedField = fields.get(index + 1);
			newField = XFixedWidthField.cFactory.create(adjustedField.getLabel(), adjustedField.getType(),
					getSourceLocale(), field.getStart(), adjustedField.getWidth() + field.getWidth());
			fields.remove(index);
			fields.set(index, newField);
		}
		setFields();
	}

	/**
	 * Splits the field that strictly contains charIndex into two unlabeled fields of the same
	 * type. Example: a field starting at 4 with width 6, split at 7, becomes start 4 width 3 and
	 * start 7 width 3. A column on an existing boundary or past the last field changes nothing.
	 */
	protected void insertField(int charIndex) {
		XFixedWidthField field = null;
		int index;
		for (index = 0; index < fields.size(); index++) {
			XFixedWidthField f = fields.get(index);
			if (charIndex > f.getStart() && charIndex < f.getStart() + f.getWidth()) {
				field = f;
				break;
			}
		}

		if (field != null) {
			XFixedWidthField field1 = XFixedWidthField.cFactory.create(null, field.getType(), getSourceLocale(),
					field.getStart(), charIndex - field.getStart());
			XFixedWidthField field2 = XFixedWidthField.cFactory.create(null, field.getType(), getSourceLocale(),
					charIndex, field.getStart() + field.getWidth() - charIndex);

			fields.set(index, field1);
			fields.add(index + 1, field2);
			setFields();
		}
	}

	/**
	 * Moves the boundary between a field and the one after it to charIndex. Both fields keep their
	 * labels and types, and their combined span is unchanged. Example: start 0 width 5 followed by
	 * start 5 width 3, moved to 6, gives start 0 width 6 and start 6 width 2.
	 */
	protected void adjustFieldLocation(XFixedWidthField field, int charIndex, boolean setOnSource) {
		int index = fields.indexOf(field);
		if (index + 1 >= fields.size()) {
			return;
		}
		XFixedWidthField field2 = fields.get(index + 1);
		// The strict bounds keep both fields at least one column wide; a column outside them is
		// ignored.
		if (charIndex > field.getStart() && charIndex < field2.getStart() + field2.getWidth()) {
			XFixedWidthField newField = XFixedWidthField.cFactory.create(field.getLabel(), field.getType(),
					getSourceLocale(), field.getStart(), charIndex - field.getStart());
			fields.set(index, newField);

			XFixedWidthField newField2 = XFixedWidthField.cFactory.create(field2.getLabel(), field2.getType(),
					getSourceLocale(), charIndex, field2.getStart() + field2.getWidth() - charIndex);
			fields.set(index + 1, newField2);
			// Drags pass false so that only the working list changes while the mouse moves; the
			// drop passes true to commit.
			if (setOnSource) {
				setFields();
			}
		}
	}

	/**
	 * Order matters: the preview text is reloaded with the current charset and skip rows before
	 * the fields are recopied and the view is repainted.
	 */
	@Override
	public void update() {
		super.update();
		dataView.refreshText();
		updateFromFields();
	}

	/**
	 * Preview component. All column math uses charWidth, which is reset on every size query and
	 * paint, so mouse positions map to the same grid that was drawn.
	 */
	private class DataView extends JComponent implements IWidget<Void>, IUpdatable  {
		private Color lineColor = UIManager.getColor("secondaryGreen");
		private int charWidth = -1;
		protected List<Marker> markers = new ArrayList<>();
		protected AbstractInspectorAction<Void> action;
		private String text ;
		/**
		 * refreshText in the constructor makes the text non-null, so paintComponent can split it
		 * without a null check.
		 */
		DataView(AbstractInspectorAction<Void> action) {
			setFont(FontUtilities.getFont(Font.MONOSPACED, Font.PLAIN, 12));
			setBackground(Color.WHITE);
			setForeground(FontDefaults.getDefaultFontColor());

			MouseHandler handler = new MouseHandler();
			addMouseListener(handler);
			addMouseMotionListener(handler);
			refreshText();
			setInspectorAction(action);
		}

		@Override
		public void setInspectorAction(AbstractInspectorAction<Void> action) {
			WidgetAdapter.willSetAction(this, action);
			this.action = action;
			WidgetAdapter.didSetAction(this, action);
		}

		/**
		 * Layout and repaint are requested only when the text really changes.
		 */
		public void  setText(String text) {
			
			if (!Objects.equals(this.text, text)) {
				this.text = text;
				revalidate();
				repaint();				
			}
		}
		
		public String getText() {
			return this.text;
		}

		@Override
		public AbstractInspectorAction<Void> getInspectorAction() {
			return action;
		}

		@Override
		public Void getValue() {
			return null;
		}

		@Override
		public void setValue(Void value) {
		}

		@Override
		public Dimension getPreferredSize() {
			FontMetrics fm = getFontMetrics(getFont());
			// The pitch is the width of 'm' plus 3 pixels. Every character gets this same slot, so
			// columns line up whatever the font's real glyph widths are.
			charWidth = fm.charWidth('m') + 3;
			int maxWidth = 0;
			int height = 0;
			if (getText() != null) {
				// Both CR and LF split lines. The text built by refreshText joins its lines with
				// LF only.
				String[] textLines = getText().split("[\\n\\r]");
				for (String line : textLines) {
					maxWidth = Math.max(maxWidth, line.length() * charWidth + 2);
					height += fm.getHeight();
				}
			}
			Insets insets = getInsets();
			return new Dimension(maxWidth + insets.left + insets.right, height+ insets.top + insets.bottom );
		}

		@Override
		protected void paintComponent(Graphics g) {
			// paint background
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());

			// draw text
			g.setColor(this.getForeground());
			String[] texts = getText().split("[\\n\\r]");
			FontMetrics metrics = g.getFontMetrics(getFont());
			charWidth = metrics.charWidth('m') + 3;
			Insets insets = getInsets();
			int y = metrics.getAscent() + insets.top;
			for (String line : texts) {
				paintTextLine(g, line, y);
				y += metrics.getHeight();
			}
			g.setColor(lineColor);
			for (XFixedWidthField field : fields) {
				// The line sits at the column where the field ends, which is also where the next
				// field starts.
				int x = (field.getStart() + field.getWidth()) * charWidth + insets.left;
				g.drawLine(x, 0, x, getHeight());
			}
		}

		/**
		 * Draws the line one character at a time at a fixed step, 2 pixels in from the inset, so
		 * that column i starts at i times charWidth.
		 */
		protected void paintTextLine(Graphics g, String line, int y) {
			Insets insets = getInsets();
			int x = 2 + insets.left;
			char[] chars = line.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				g.drawChars(chars, i, 1, x, y);
				x += charWidth;
			}
		}

		/**
		 * Dropping the markers matters because they hold list indexes that a change in the field
		 * list can make stale.
		 */
		@Override
		public void update() {
			clearMarkers();
			repaint();
		}

		/**
		 * Returns null when the source has no URL or no content stream; refreshText then leaves
		 * the preview empty.
		 */
		protected BufferedReader getReader() throws IOException {
			SubxURL url = getSource().getURL();
			if (url != null) {
				InputStream stream = UrlHelper.getContents(url.toURL(), null);
				if (stream != null) {
					// The BOM-aware stream is decoded with the charset chosen in the encoding
					// combo.
					return new BufferedReader(new InputStreamReader(new UnicodeBOMInputStream(stream, true),
							getSource().getCharset()));
				}
			}
			return null;
		}

		protected void refreshText() {
			StringBuilder builder = new StringBuilder();
			if (getSource() != null && getSource().hasPreviewData()) {
				try (BufferedReader reader = getReader()) {
					if (reader != null) {
						int count = 0;
						int skipRows = getSource().getSkipRows();
						String line;

						while (count < 50 && (line = reader.readLine()) != null) {
							if (skipRows > 0) {
								skipRows--;
								continue;
							}
							if (builder.length() > 0) {
								builder.append("\n");
							}
							builder.append(line);
							count++;
						}
					}
				} catch (IOException e) {
					// The failure is reported, and whatever lines were read before it are still
					// shown.
					SoftException.raise(getClass(), e);
				}
			}

			setText(builder.toString());
		}

		protected void clearMarkers() {
			markers = null;
		}

		/**
		 * Markers are built lazily, one for each field in list order, so marker i refers to field
		 * i.
		 */
		protected List<Marker> getMarkers() {
			if (markers == null) {
				markers = new ArrayList<Marker>(fields.size());
				for (XFixedWidthField field : fields) {
					markers.add(new Marker(field));
				}
			}
			return markers;
		}

		private class MouseHandler extends MouseAdapter {
			Marker selected;
			private boolean isDragging = false;

			@Override
			public void mouseClicked(MouseEvent e) {
				// Menu-shortcut click on a boundary: that is, Cmd on OS X and Ctrl elsewhere, as
				// the instruction text says. selected was set by the preceding mousePressed.
				if (KeyboardUtilities.isMenuShortcutKey(e) && !e.isPopupTrigger() && selected != null) {
					removeMarker(selected);
					WidgetAdapter.fireAction(DataView.this);
				} else if (e.isShiftDown() && selected == null) { // shift-click
					Point location = e.getPoint();
					// Integer division turns the pixel into a column. Example: x = 47 with a
					// 10-pixel pitch gives column 4.
					int loc = location.x / charWidth;
					insertField(loc);
					clearMarkers();
					WidgetAdapter.fireAction(DataView.this);
				}
				e.consume();
			}

			private void removeMarker(Marker marker) {
				removeField(marker.getField());
				clearMarkers();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (selected != null) {
					drag(selected, e.getPoint());
				}
				repaint();
				e.consume();
			}

			/**
			 * isDragging is set only when a marker was pressed, so mouseReleased never calls drop
			 * with a null marker.
			 */
			private void drag(Marker marker, Point point) {
				isDragging = true;
				int loc = point.x / charWidth;
				if (marker.canSetLocation(loc)) {
					// The marker keeps its index, and getLocation reads the rebuilt field, so
					// later hit tests follow the moved boundary.
					adjustFieldLocation(marker.getField(), loc, false);
				}
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				Marker marker = findMarker(e.getPoint());
				// The last field's end cannot move, so only the other boundaries show a resize
				// cursor.
				if (marker != null && marker.fieldIndex < fields.size() - 1) {
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				} else {
					setCursor(null);
				}
				e.consume();
			}

			private Marker findMarker(Point point) {
				for (Marker marker : getMarkers()) {
					// A hit is any pointer within 2 pixels of the boundary's x position.
					if (Math.abs(marker.getLocation() * charWidth - point.x) < 3) {
						return marker;
					}
				}
				return null;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				selected = findMarker(e.getPoint());
				e.consume();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (isDragging) {
					drop(selected, e.getPoint());
				}
				repaint();
				e.consume();
			}

			private void drop(Marker marker, Point point) {
				isDragging = false;
				// Releasing left of the view is clamped to column 0. Released out of range, the
				// boundaries go back to those of the source.
				int loc = Math.max(0, point.x / charWidth);
				if (marker.canSetLocation(loc)) {
					adjustFieldLocation(marker.getField(), loc, true);
					WidgetAdapter.fireAction(DataView.this);
				} else {
					updateFromFields();
				}
				clearMarkers();
			}
		}
	}

	/**
	 * Refers to a boundary by the index of the field it ends, so it stays valid only until fields
	 * are inserted or removed.
	 */
	private class Marker implements Comparable<Marker> {
		final int fieldIndex;

		Marker(XFixedWidthField field) {
			fieldIndex = fields.indexOf(field);
		}

		/**
		 * Orders markers by their boundary column, left to right.
		 */
		@Override
		public int compareTo(Marker o) {
			return this.getLocation() - o.getLocation();
		}

		/**
		 * Uses the same bounds as adjustFieldLocation: the new column must lie after the field's
		 * start and before the next field's end, and the last field has no next field, so its
		 * marker never moves.
		 */
		public boolean canSetLocation(int location) {
			return (location > getField().getStart()) && (fieldIndex + 1 < fields.size())
					&& (location < fields.get(fieldIndex + 1).getStart() + fields.get(fieldIndex + 1).getWidth());
		}

		private XFixedWidthField getField() {
			return fields.get(fieldIndex);
		}

		int getLocation() {
			return getField().getStart() + getField().getWidth();
		}
	}
}
