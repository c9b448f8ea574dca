/*
 * Turns a matrix whose categories and items carry OLAP import properties into an aggregation
 * matrix bound to summarized and quantized fields. checkDataSink only gathers warnings and errors
 * about those properties and changes nothing. convertSink walks the categories: the sink's item
 * category goes to convertDataItemCategory, categories with an import name go to
 * convertOlapCategory, and the rest get a data location or become the history category.
 * convertOlapCategory stores quantized, grouping and descriptor fields on a category, then
 * updateItemsAndGroups recurses through its tree and convertNode writes each node's value.
 * convertSink sets the inherited importNameKey that the helpers read, and each part's import
 * properties are cleared once it is converted.
 */
package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.iapi.matrix.QImportHistoryCategory;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.sql.SQLSummarizer;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.problems.Problem;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.iapi.sink.olap.ColumnDefinition;
import com.sytalin.datalink.core.iapi.sink.olap.DataSinkGroupData;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.datalink.core.iapi.sink.olap.ItemType;
import com.sytalin.datalink.core.iapi.sink.olap.OLAP2DDataSink;
import com.sytalin.datalink.core.iapi.sink.olap.QColumnDefinition;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.Sort;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Converter for data sources that support importing multiple summarized data items in a two dimensional table.
 *
 */

@SuppressWarnings("nls")
public class OLAPConverter extends DataLinkConverter {

	protected OLAPConverter(QMatrix matrix, QDataLink link, QModelDocument document) {
		super(matrix, link, document);
	}

	@SuppressWarnings("boxing")
	@Override
	protected void checkDataSink(List<ConversionProblem> feedback, ITwoDimensionalDataSource source, ITwoDimensionalDataSink dataSink) {

		// Counts categories whose default unmapped index is negative, i.e. history categories;
		// from the second one on, each such category adds an error.
		int histCatCount = 0;

		// Declared outside the category loop, so the missing-field warning is added at most once
		// for the whole matrix.
		boolean warnedOfMissingFields = false;
		for (QCategory cat : matrix.getCategories()) {
			String importName = cat.get(ImportPropertyKeys.cImportNameKey);
			Number unmappedIndex = (Number) cat.get(ImportPropertyKeys.cDefaultUnmappedIndexKey);

			// Reset for every category, so the countA and no-summary notes appear at most once per
			// category; index 0 is not used.
			boolean[] warnings = { false, false, false };
			// The item category is recognised by this literal import name; its items are checked
			// against the source fields and summarizer types.
			if ("__ItemCategory".equals(importName)) {

				for (QItem item : cat.getItems()) {
					String name = item.get(ImportPropertyKeys.cImportNameKey);
					if (name != null) {
						IAggregationField field = getField(name);
						if(null == field) {
							if(!warnedOfMissingFields) {
								feedback.add(new ConversionProblem(Problem.Level.WARNING, Messages.getString("OLAPConverter.MissingFieldMsg"), Messages.getString("OLAPConverter.MissingFieldDetail")));
							}
							warnedOfMissingFields = true;
							// An item without a matching source field has no summarizer to check,
							// so the type checks below are skipped.
							continue;
						}
						String type = (String) item.get(ImportPropertyKeys.cImportItemTypeKey);
						if (type != null) {
							// This warning is added for each item whose type has no summarizer for
							// its field, with the type and item name in the message.
							if(!SummarizerMapper.canMapType(field,  type)) {
								feedback.add(new ConversionProblem(Problem.Level.WARNING,  MessageFormat.format(Messages.getString("OLAPConverter.SummarizerNotSupportedMsg"), type, item.getName()) , Messages.getString("OLAPConverter.SummarizerNotSupportedDetail")));
							}
							if (type.equalsIgnoreCase("counta")) { //$NON-NLS-1$
								if (!warnings[1])
									feedback.add(new ConversionProblem(Problem.Level.INFO, Messages.getString("OLAPConverter.countAWarn"), Messages
											.getString("OLAPConverter.countADetail")));
								warnings[1] = true;
							}
							if (type.equalsIgnoreCase("no summary")) { //$NON-NLS-1$
								if (!warnings[2])
									feedback.add(new ConversionProblem(Problem.Level.INFO, Messages.getString("OLAPConverter.noSummaryWarn"), Messages
											.getString("OLAPConverter.noSummaryDetail")));
								warnings[2] = true;
							}
						}
					}
				}
			} else if (importName != null && unmappedIndex != null) {
				if (unmappedIndex.intValue() < 0)
					histCatCount++;
				if (histCatCount > 1)
					feedback.add(new ConversionProblem(Problem.Level.ERROR, Messages.getString("OLAPConverter.MultpleHistoryMsg"), Messages.getString("OLAPConverter.MultipleHistoryDetail")));
			}
		}


	}

	@Override
	protected void convertSink(ITwoDimensionalDataSink datasink) throws ConversionException {
		// The cast requires an OLAP2DDataSink; any other sink type throws ClassCastException.
		OLAP2DDataSink sink = (OLAP2DDataSink) datasink;
		// The helpers below read this inherited key, so it must be set before any category is
		// converted.
		importNameKey = ImportPropertyKeys.cImportNameKey;
		ColumnDefinition[] columns = sink.getColumns();
		Object itemCategory = sink.getItemCategory();
		boolean removePreviousItems = sink.getSynchronizeCategories();
		boolean suppressItemCategory = sink.isSuppressItemCategory();
		QAggregationMatrix aMatrix = getAggregationMatrix();
		for (QCategory cat : matrix.getCategories()) {
			// Categories are compared by identity with the sink's item category object.
			if (cat == itemCategory) {
				if (convertDataItemCategory(cat))
					itemCategory = cat;
			} else {
				// A category with an import name maps to a source field; one without it is first
				// offered to rendezvousQuantizedCategory.
				if (cat.get(importNameKey) != null)
					convertOlapCategory(cat,sink);
				else if (!rendezvousQuantizedCategory(aMatrix, cat)) {
					Number index = (Number) cat.get(ImportPropertyKeys.cDefaultUnmappedIndexKey);
					if (index != null) {
						// A non-negative index selects that item as the category's data location;
						// for example, index 2 makes the third item the location. A negative index
						// marks the category as the history category.
						if (index.intValue() >= 0)
							aMatrix.getImportOptions().setDataLocationForCategory(cat.getItemAt(index.intValue()));
						else {

							// Confirm that this is the only history category
							Optional<QImportHistoryCategory> historyCategory = ((QInternalAggregationMatrix) aMatrix).getHistoryCategory();
							// An existing history category is allowed only if it wraps this same
							// category; any other one stops the conversion.
							if (historyCategory.isPresent() && !Objects.equals(historyCategory.get().getCategory(), cat))
								throw new ConversionException(Messages.getString("OLAPConverter.MultipleHistoryError"));

							cat.set(Properties.HISTORY_DATA_SOURCE_PROPERTY, dataSource);
						}
					}
				}
			}
		}

		// Item Category was suppressed and no item category was specified
		if (suppressItemCategory && itemCategory == null) {
			// Keeps only columns that are not skipped and have the Item type; the hidden category
			// is built only when exactly one such column remains.
			List<ColumnDefinition> includedColumns = Arrays.stream(columns).filter(c -> !c.isSkipped() && (c.getType() == QColumnDefinition.Type.Item)).collect(Collectors.toList());
			if (includedColumns.size() == 1) {
				// A single item column becomes a hidden data item category
				IAggregationField fld = getField(includedColumns.get(0).getName());
				if (fld != null) {
					// Only the first item type of the column is used to choose the summarizer.
					ItemType type = (ItemType) includedColumns.get(0).getItemTypes().iterator().next();
					ISummarizer summarizer = SummarizerMapper.getSummarizer(fld, type.getId());
					// When the mapper has no summarizer for the field and type, the field's
					// default summarizer is used instead.
					if (summarizer == null) {
						summarizer = (ISummarizer) fld.getDefaultSummarizer().create();
					}
					SummarizedField sfld = new SummarizedField(fld, summarizer);
					QDataItemCategory hiddenItemCategory = QDataItemCategory.cFactory.create(Arrays.asList(sfld));
					matrix.addCategory(hiddenItemCategory.getCategory());
					aMatrix.getImportOptions().setHideItemCategory(true);
				}
			}
		}

		// Synchronizing categories means items no longer in the source are removed; otherwise
		// every existing item is kept.
		aMatrix.getImportOptions().setUpdateBehavior(removePreviousItems ? UpdateBehavior.REMOVE_ITEMS : UpdateBehavior.KEEP_ALL);
		// The skip list and synchronize flag were import-only settings, so they are cleared from
		// the matrix once conversion is done.
		matrix.set(ImportPropertyKeys.cSkipListKey, null);
		matrix.set(ImportPropertyKeys.cSynchronizeCategoriesKey, null);
	}


	/*
	 * If none of the items in the item category are in the source, then return false
	 */
	@Override
	@SuppressWarnings("nls")
	protected boolean convertDataItemCategory(QCategory cat) {
		// Becomes true as soon as one item's import name matches a source field; only then is the
		// category made an item category.
		boolean isInSource = false;
		for (QItem item : cat.getItems()) {
			String importName = item.get(importNameKey);
			if (importName != null) {
				IAggregationField fld = getField(importName);
				if (fld != null) {
					isInSource = true;
					String sumType = (String) item.get(ImportPropertyKeys.cImportItemTypeKey);
					ISummarizer summarizer = SummarizerMapper.getSummarizer(fld, sumType);
					// An item whose type has no summarizer keeps no data item state, yet its
					// import properties are still cleared below.
					if (summarizer != null) {
						SummarizedField sf = new SummarizedField(fld, summarizer);
						item.set(Properties.cDataItemStateProperty, sf);
					}
					item.set(ImportPropertyKeys.cImportItemTypeKey, null);
					item.set(importNameKey, null);
				}
			}
		}
		if (isInSource) {
			makeItemCategory(cat);
			cat.set(importNameKey, null);
		}
		return isInSource;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private void convertOlapCategory(QCategory cat, OLAP2DDataSink sink) {
		String name = cat.get(importNameKey);
		String order = (String) cat.get(ImportPropertyKeys.cImportCategoryOrderKey);
		// The number format and order are used by the identity quantizer, which keeps each
		// distinct value as its own item.
		INumberFormat.Single format = (INumberFormat.Single) cat.get(ImportPropertyKeys.cCategoryNumberFormatKey);
		final List<DataSinkGroupData> groups = (List<DataSinkGroupData>) cat.get(ImportPropertyKeys.cGroupByCategoryKey);
		Map<String, String> descriptors = (Map<String, String>) cat.get(ImportPropertyKeys.cDescriptorNameMapKey);

		IAggregationField field = getField(name);
		if (field != null) {

			Sort sort = order != null ? Sort.valueOf(order) : Sort.None;
			QuantizedField qf = new QuantizedField(field, getIdentityQuantizer(sort, format));

			cat.set(Properties.cQuantizedCategoryStateProperty, qf);

			if (groups != null && !groups.isEmpty()) {
				IQuantizer q;
				List<QuantizedField> diGroupings = new ArrayList<QuantizedField>();
				// Each grouping level needs a source field; a missing field stops the conversion
				// with an error naming it.
				for (DataSinkGroupData groupData : groups) {
					String fName = groupData.getName();
					IAggregationField fld = getField(fName);
					if (fld == null) {
						throw new ConversionException(MessageFormat.format(Messages.getString("OLAPConverter.FieldNotFoundMsg"), fName));
					}

					String grpOrder = groupData.getOrder();
					sort = grpOrder != null ? Sort.valueOf(grpOrder) : Sort.None;
					q = getIdentityQuantizer(sort, groupData.getFormat());
					diGroupings.add(new QuantizedField(fld, q));
				}
				cat.set(Properties.CATEGORY_GROUPINGS_PROPERTY, diGroupings);
				cat.set(ImportPropertyKeys.cGroupByCategoryKey, null);
			}
			if (descriptors != null && !descriptors.isEmpty()) {
				ISummarizer descriptorSummarizer;

				List<SummarizedField> descFields = new ArrayList<>();
				for (Map.Entry<String, String> entry : descriptors.entrySet()) {
					String fName = entry.getKey();
					IAggregationField fld = getField(fName);
					if (fld == null) {
						throw new ConversionException(MessageFormat.format(Messages.getString("OLAPConverter.FieldNotFoundMsg"), fName));
					}
					// The summarizer choice depends on whether the category's own field is a
					// primary key, not on the descriptor field: Identity when it is, otherwise the
					// descriptor field's default summarizer.
					if (field.isPrimaryKey())
						descriptorSummarizer = new SQLSummarizer.Identity();
					else
						descriptorSummarizer = (ISummarizer) fld.getDefaultSummarizer().create();
					descFields.add(new SummarizedField(fld, descriptorSummarizer));
				}
				cat.set(Properties.ITEM_DESCRIPTOR_FIELDS_PROPERTY, descFields);
				cat.set(ImportPropertyKeys.cDescriptorNameMapKey, null);
			}

			// The quantized field set above is read back through this interface and passed with
			// its groupings into the tree walk, starting at level 0.
			QQuantizedCategory qCat = cat.getInterface(QQuantizedCategory.class);

			updateItemsAndGroups(qCat, qCat.getGroupings(), cat, 0); // set the values and names of items and groups

			// A differing category name is flagged so the name taken from the matrix is kept apart
			// from the source name.
			if(!name.equals(cat.getName()))
				cat.set(Properties.cNodeNameChanged, true);

			cat.set(importNameKey, null);
			cat.set(ImportPropertyKeys.cImportCategoryOrderKey, null);
			cat.set(ImportPropertyKeys.cCategoryNumberFormatKey, null);
		}
	}

	/**
	 * Items take their value from the category's quantized field. Group nodes with an import name
	 * use groupings counted from the end of the list: with three groupings, level 0 uses index 2,
	 * level 1 uses index 1 and level 2 uses index 0. Group nodes without an import name do not
	 * advance the level.
	 */
	private void updateItemsAndGroups(QQuantizedCategory qCat, List<QuantizedField> groups, QParentNode parent, int level) {
		QuantizedField qf = qCat.getQuantizedField();

		for (QNode node : parent.getChildren()) {
			if (node instanceof QItem) {
				convertNode(node, qf);
			} else {
				String key = node.get(importNameKey);
				if (key != null) {
					QuantizedField groupField = groups.get(groups.size() - 1 - level);
					if(convertNode(node, groupField)) {
						// The grouping field is recorded only on nodes that convertNode actually
						// converted.
						node.set(Properties.GROUPING_FIELD_PROPERTY, groupField.getField());
					}
					updateItemsAndGroups(qCat, groups, (QParentNode) node, level + 1);
				} else {
					updateItemsAndGroups(qCat,groups,(QParentNode)node,level);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean convertNode(QNode node, QuantizedField quantizedField) {
		String key = node.get(importNameKey);
		if (key != null) {
			Double value = (Double) node.get(ImportPropertyKeys.cItemNumberValueKey);
			// Items and groups store their value under different properties, so the one used
			// depends on the node kind.
			XAnonymousProperty<Object> valueProperty = node instanceof QItem ? Properties.cQuantizedItemValueProperty : Properties.QUANTIZED_GROUP_VALUE_PROPERTY;
			if (value != null) {
				// The stored value follows the field type. A value of 3.9 stays 3.9 for Double and
				// becomes 3 for Integer, since intValue truncates. For Date and DateTime the
				// number is converted from a Sytalin date to milliseconds and wrapped in a
				// java.util.Date. Any other type stores the import name.
				switch (quantizedField.getField().getType()) {
					case Double:
						node.set(valueProperty, value);
						break;
					case Integer:
						node.set(valueProperty, value.intValue());
						break;
					case Date:
					case DateTime:
						Date date = new Date(SubxDateTime.convertSytalinDateToMillis(value));
						node.set(valueProperty, date);
						break;
					default:
						// Here we really use node name
						node.set(valueProperty, key);
				}
			} else {
				// Without a numeric value, the import name itself becomes the value, whatever the
				// field type.
				node.set(valueProperty, key);
			}

			// As for categories, the node is flagged when its displayed name differs from the
			// import name.
			if (!key.equals(node.getName()))
				node.set(Properties.cNodeNameChanged, true);

			node.set(ImportPropertyKeys.cImportNameKey, null); // clear converted properties
			node.set(ImportPropertyKeys.cItemNumberValueKey, null);
			node.set(ImportPropertyKeys.cImportParentNamesKey, null);
			return true;
		}
		return false;
	}

	@Override
	protected boolean checkForGroupsInAllRows() {
		return false;
	}


}
