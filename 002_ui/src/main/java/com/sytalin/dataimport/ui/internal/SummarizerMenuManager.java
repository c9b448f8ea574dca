/*
 * Adds a summarizer submenu to the item and item-descriptor context menus of model document
 * frames, letting the user set one summarization method on all selected data items at once.
 * install hooks an application listener, which installs the menu configurations whenever a frame
 * with a document opens. When a menu is created, populateMenu reads the selected data items from
 * the action context, keeps the summarizer factories they have in common, and adds one check box
 * item per factory. Each item's action shows whether every selected item already uses that factory
 * and, when chosen, replaces their summarizers in a background operation.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QueryField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.core.api.grid.QItemDescriptor;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRange;
import com.sytalin.core.iapi.view.spreadsheet.QItemDescriptorSelection;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.iapi.actions.ActionUtilities;
import com.sytalin.ui.internal.Application;
import com.subx.document.ui.api.XDocumentApplicationUI;
import com.subx.document.ui.api.XDocumentFrame;
import com.subx.document.ui.iapi.XInternalDocumentApplicationUI;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.actions.swing.AbstractSimpleInspectorAction;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.general.ui.iapi.config.MenuConfiguration;
import com.subx.general.ui.iapi.config.MenuManager;
import com.subx.general.ui.iapi.widgets.InspectorCheckBoxMenuItem;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JMenu;

public class SummarizerMenuManager {
	private static final String ITEM_DESCRIPTOR_MENU_PATH = "ItemDescriptor/"; //$NON-NLS-1$
	private static final String ITEM_MENU_PATH = "Item/"; //$NON-NLS-1$

	private static final String SUMMARIZER_MENU = "summarizer_menu"; //$NON-NLS-1$

	private static final SummarizerMenuManager INSTANCE = new SummarizerMenuManager();

	public static SummarizerMenuManager getInstance() {
		return INSTANCE;
	}

	private class ApplicationListener extends XInternalDocumentApplicationUI.ListenerAdapter {
		@Override
		public void uiApplicationDocumentOpened(XDocumentApplicationUI sender, XDocumentFrame document) {
			final QModelDocumentFrame frame = (QModelDocumentFrame) document;
			// Frames without a document are skipped; otherwise the listener also adds itself to
			// that document before the menus are installed.
			if (frame.getDocument() != null) {
				frame.getDocument().addListener(this);
				installSummarizerMenu(frame);
			}
		}
	}

	public void install(final Application application) {
		application.addListener(new ApplicationListener());
	}

	/**
	 * Registers the same menu id and label twice, under the item-descriptor path and under the
	 * item path, so the submenu appears for both kinds of selection. Both configurations rebuild
	 * their contents through populateMenu when the menu is created, and each newly opened frame
	 * puts them again with the same id.
	 */
	public void installSummarizerMenu(QModelDocumentFrame frame) {
		final String label = Messages.getString("SummarizerMenuManager.Label");

		MenuManager.instance().putMenuConfiguration(
				MenuConfiguration.createMenu(SUMMARIZER_MENU, label)
					.onCreate(this::populateMenu),
				ITEM_DESCRIPTOR_MENU_PATH);

		MenuManager.instance().putMenuConfiguration(
				MenuConfiguration.createMenu(SUMMARIZER_MENU, label)
					.onCreate(this::populateMenu), 
				ITEM_MENU_PATH);
	}
	
	/**
	 * Only a descriptor whose text is exactly "Summarization Method" maps to a data item; any
	 * other descriptor gives null, which getDataItems filters out.
	 */
	protected QDataItem getDataItem(QItemDescriptor descriptor, QMatrix matrix) {
		return "Summarization Method".equals(descriptor.getDescriptor()) //$NON-NLS-1$
				? QDataItem.getDataItem(descriptor.getItem(), matrix)
				: null;
	}

	/**
	 * Builds a new stream on each call, so callers can ask twice. A node range yields data items
	 * only when exactly one category is selected and that category is a data item category; no
	 * selection, or any other kind of selection, gives an empty stream.
	 */
	protected Stream<QDataItem> getDataItems(final IActionContext context) {
		final QInternalProjectionRange selection = context.getInterface(QInternalProjectionRange.class);

		if (selection != null) {
			final QMatrix matrix = selection.getProjection().getMatrix();

			if (selection instanceof QItemDescriptorSelection) {
				return ((QItemDescriptorSelection) selection)
						.stream()
						.map(d -> getDataItem(d, matrix))
						.filter(Objects::nonNull);
			} else if (selection instanceof QInternalProjectionNodeRange) {
				final QInternalProjectionNodeRange range = (QInternalProjectionNodeRange) selection;

				if (range.isSingleCategorySelection()) {
					final QDataItemCategory cat =
							range.getCategoriesWithRanges().iterator().next().getInterface(QDataItemCategory.class);
					if (cat != null) {
						return
								range
										.getItemsForCategory(cat.getCategory())
										.stream()
										.map(item -> QDataItem.getDataItem(item, matrix))
										.filter(Objects::nonNull);
					}
				}
			}
		}

		return Stream.empty();
	}

	@SuppressWarnings("unchecked")
	private void populateMenu(JMenu menu, final IActionContext context) {
		// Clearing first stops entries from an earlier opening of the menu from piling up, since
		// the contents are rebuilt on each creation.
		menu.removeAll();

		final List<ISummarizer.Factory<?>> summarizers =
				getDataItems(context)
						.map(QDataItem::getField)
						.map(QueryField::getField)
						.map(IAggregationField::getAvailableSummarizers)
						.collect(CollectionUtilities.intersection());

		if (!summarizers.isEmpty()) {
			// getDataItems is called again because the first stream was consumed in collecting the
			// summarizers; every action added below shares this one list.
			final List<QDataItem> dataItems = getDataItems(context).collect(Collectors.toList());
			for (final ISummarizer.Factory<?> summarizer : summarizers) {
				menu.add(new InspectorCheckBoxMenuItem(new SetSummarizerAction(summarizer, dataItems, context)));
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private class SetSummarizerAction extends AbstractSimpleInspectorAction<Boolean> {
		private QModelDocumentFrame frame;
		private List<QDataItem> items;
		private ISummarizer.Factory<?> summarizerFactory;
		private ISummarizer prototype;

		public SetSummarizerAction(final ISummarizer.Factory<?> summarizerFactory, final List<QDataItem> items, final IActionContext context) {
			this.summarizerFactory = summarizerFactory;
			this.frame = ActionUtilities.getModelFrame(context);
			this.items = items;

			this.putValue("Name", summarizerFactory.getLabel()); //$NON-NLS-1$

			// Called only after all fields are set, because getValue reads items and
			// summarizerFactory.
			update();
		}

		@Override
		public Boolean getValue() {
			// return true if all items are using this summarizer
			return items.stream().map(QDataItem::getField).map(SummarizedField::getSummarizer).allMatch(summarizerFactory::created);
		}

		@Override
		public void setValue(Boolean t) {
			// The first selected item decides the starting summarizer. Its current summarizer is
			// reused when this factory created it, so its existing settings carry into the setup
			// dialog; otherwise a new one is created.
			SummarizedField firstField = items.get(0).getField();

			prototype = summarizerFactory.created(firstField.getSummarizer()) ? firstField.getSummarizer() : summarizerFactory.create();

			// The setup dialog runs against the first item's field. A null result leaves prototype
			// null, so nothing is changed.
			if (IAggregatorSetupPanel.Utilities.needsSetup(prototype)) {
				final SummarizedField setupResult =
						IAggregatorSetupPanel.Utilities.setupSummarizer(frame.getFrame(), firstField.getField(), prototype, false);
				prototype = setupResult == null ? null : setupResult.getSummarizer();
			}

			if (prototype != null) {
				final String opName = Messages.getString("SummarizerMenuManager.OperationName");

				AsyncUtilities.run(
						frame.getFrame(),
						Messages.getString("SummarizerMenuManager.ProgressLabel"),
						VoidAsyncTask.create(() -> frame.perform(opName, (VoidOperation) () -> {
							// Each item gets its own clone of the prototype, so no two items share
							// one summarizer instance; the loop runs inside frame.perform under
							// the operation name.
							for (final QDataItem item : items) {
								item.setField(new SummarizedField(item.getField().getField(), prototype.clone()), true);
							}
						}))
				);
			}
		}
	}
}
