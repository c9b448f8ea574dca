/*
 * Turns a data link attached to a matrix (a two-dimensional source feeding a sink) into an
 * aggregated data source bound to that matrix. create picks a subclass by sink type, and each
 * subclass supplies the sink conversion and its own checks. prepareToConvert loads the source data
 * into the sink, builds the aggregated data source and gathers problems. performConversion then
 * builds the source if still needed, registers it with the model's manager, lets the subclass
 * convert the sink inside a configuration bracket, and realigns role grants. The dataSource field
 * is the shared state: convertSource sets it, setDataSource replaces it, and the protected helpers
 * read it while convertSink runs.
 */
package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.aggregation.core.api.AggregationGrants;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationRowField;
import com.sytalin.aggregation.core.api.INeedsModel;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.XAggregatedDataSourceManager;
import com.sytalin.aggregation.core.api.XTwoDimensionalDataAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItemCategory;
import com.sytalin.aggregation.core.api.matrix.QQuantizedCategory;
import com.sytalin.aggregation.core.iapi.AggregationUtils;
import com.sytalin.aggregation.core.iapi.matrix.QInternalAggregationMatrix;
import com.sytalin.aggregation.core.internal.columnstore.quantizer.AllValues;
import com.sytalin.aggregation.core.internal.matrix.AggregationMatrix;
import com.sytalin.aggregation.core.internal.matrix.AllRowsCategory;
import com.sytalin.aggregation.core.internal.matrix.Properties;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategory;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.SQLIdentityQuantizer;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.core.api.problems.Problem;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.dataimport.core.internal.DatabaseDataSource;
import com.sytalin.datalink.core.api.DataLinkGrants;
import com.sytalin.datalink.core.api.ITwoDimensionalDataSink;
import com.sytalin.datalink.core.api.QDataLink;
import com.sytalin.datalink.core.iapi.DataLink;
import com.sytalin.datalink.core.iapi.sink.datatable.DataTableDataSink;
import com.sytalin.datalink.core.iapi.sink.matrix.Matrix2DDataSink;
import com.sytalin.datalink.core.iapi.sink.olap.OLAP2DDataSink;
import com.sytalin.datalink.core.iapi.source.jdbc.JDBC2DDataSource;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.iapi.QInternalCategory;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.api.role.XGrant;
import com.subx.general.core.api.role.XRole;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.role.XInternalRole;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;
import com.subx.general.data.core.api.ITwoDimensionalDataSource;
import com.subx.general.data.core.api.Sort;
import com.subx.general.data.core.api.TwoDimensionalDataSourceException;
import com.subx.general.data.core.api.auth.IAuthInfoContext;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DataLinkConverter
{
	/**
	 * Picks the converter by the runtime type of the link's sink, tested in the order data table,
	 * matrix 2D, OLAP. A sink of any other type, or a null sink (instanceof is false for null),
	 * ends in the RuntimeException.
	 */
	public static DataLinkConverter create(final QModelDocument document, final QMatrix matrix, final QDataLink link)
	{
		final ITwoDimensionalDataSink sink = link.getSink();

		if (sink instanceof DataTableDataSink)
			return new DataTableConverter(matrix, link, document);

		if (sink instanceof Matrix2DDataSink)
			return new Matrix2DSinkConverter(matrix, link, document);

		if (sink instanceof OLAP2DDataSink)
				return new OLAPConverter(matrix, link, document);

		//now fail
		throw new RuntimeException("No recognized DataLink");
	}

	protected QModelDocument document;
	protected QDataLink dataLink;
	protected QMatrix matrix;
	/**
	 * Stays null until convertSource runs, and performConversion uses that null to decide whether
	 * to build it. After setDataSource it holds the instance returned by the model's data source
	 * manager.
	 */
	protected IAggregatedDataSource dataSource;

	//Item has import name property
	protected XAnonymousProperty<String> importNameKey;

	protected DataLinkConverter(final QMatrix matrix, final QDataLink link, final QModelDocument document)
	{
		this.document = document;
		this.matrix = matrix;
		this.dataLink = link;
	}

	/**
	 * Returns the problems found; an empty list means none. A connection failure or a failed
	 * source conversion returns at once with a single ERROR. Otherwise the data-category, grouping
	 * and subclass checks all run and add to the same list. Because convertSource has already set
	 * dataSource here, a later performConversion does not rebuild it.
	 */
	public List<ConversionProblem> prepareToConvert(IAuthInfoContext authContext)
	{
		List<ConversionProblem> feedback = new ArrayList<ConversionProblem>();

		final ITwoDimensionalDataSink sink = dataLink.getSink();
		final ITwoDimensionalDataSource source = dataLink.getSource();

		try
		{
			// The source's exception is mapped to fixed connection messages, and its own text is
			// not passed on.
			ITwoDimensionalData data = source.getData(authContext);
			sink.setData(data);
		}
		catch (TwoDimensionalDataSourceException e)
		{
			feedback.add(new ConversionProblem(Problem.Level.ERROR, Messages.getString("DataLinkConverter.ConnectionError"),
											   Messages.getString("DataLinkConverter.ConnectionErrorDetail")));
			return (feedback);
		}

		try
		{
			convertSource(); //Sets dataSource member
		}
		catch (ConversionException e)
		{
			feedback.add(new ConversionProblem(Problem.Level.ERROR, e.getMessage()));
			return (feedback);
		}
		
		//Check to see if incompatible categories can result from a successful conversion
		checkForExtraDataCategories(feedback);
		

		// This produces only a WARNING, so the checks that follow still run.
		if (checkForGroupsInAllRows() == true)
		{
			feedback.add(new ConversionProblem(Problem.Level.WARNING, Messages.getString("DataLinkConverter.GroupsInAllRowsMsg"), 
					   Messages.getString("DataLinkConverter.GroupsInAllRowsDetail")));
		}

		//Check for other conditions that prevent conversion
		checkDataSink(feedback, source, sink);

		return (feedback);

	}
	
	/**
	 * Returning true adds the grouping warning in prepareToConvert but does not block conversion.
	 */
	protected abstract boolean checkForGroupsInAllRows();
	
	/**
	 * Counts categories that are already data item categories or whose import location property is
	 * "column". For example, one data item category plus one category marked "column" gives a
	 * count of 2, which adds one ERROR. A count of 0 or 1 adds nothing.
	 */
	protected void checkForExtraDataCategories (List<ConversionProblem> feedback)
	{
		//Count the data categories, it must be 0 or 1
		int dataCategoryCount = 0;
		for (QCategory cat : matrix.getCategories())
		{
			if (cat.isDataItemCategory() == true 
			|| "column".equals(cat.get(Matrix2DDataSink.cImportCategoryLocationKey)))
				dataCategoryCount++;
		}
		
		if (dataCategoryCount > 1)
		{
			feedback.add(new ConversionProblem(Problem.Level.ERROR, Messages.getString("DataLinkConverter.ExtraDataCategoryMsg"),
											   Messages.getString("DataLinkConverter.ExtraDataCategoryDetail")));
		}
	}
	
	/**
	 * Checks for conditions which are particular to a subclass of DataLink
	 * @param feedback
	 * @param source
	 * @param sink
	 */
	protected abstract void checkDataSink(List<ConversionProblem> feedback, ITwoDimensionalDataSource source, ITwoDimensionalDataSink sink);

	/**
	 * Everything runs inside CurrentSession.performInsecurely. Progress has two steps: the source,
	 * then the sink.
	 */
	public void performConversion() throws ConversionException
	{
		CurrentSession.performInsecurely(() ->
		{
			TaskProgress.beginTask(Messages.getString("DataLinkConverter.ConvertMatrixTaskMsg"), 2);
			TaskProgress.update(Messages.getString("DataLinkConverter.ConvertSourceTaskMsg"));

			//do the source conversion here if it has not yet been executed
			if (dataSource == null)
				convertSource();

			// The data source must be registered and set on the aggregation matrix before
			// convertSink, because the sink helpers read dataSource and the matrix's source.
			setDataSource();

			TaskProgress.increment();

			// Paired with endConfiguration below. updateAutoUpdateStatus runs between the two,
			// after the sink has been converted.
			getAggregationMatrix().beginConfiguration();

			TaskProgress.update(Messages.getString("DataLinkConverter.ConvertMsg"));
			convertSink(dataLink.getSink());

			//Set matrix property to null
			matrix.set(DataLink.cDataLinkConfigurationProperty, null);

			//Now update the autoupdate status
			getAggregationMatrix().updateAutoUpdateStatus();
			getAggregationMatrix().endConfiguration();

			//If conversion happened successfully, turn off the "method" row
			final QDataItemCategory itemCat = getAggregationMatrix().getDataItemCategory();
			// The modeling matrix view is needed here so that its projection, and the projection
			// of every other view for it, can hide the descriptor.
			final QModelingMatrixView matrixView = document.getModelingMatrixViewFor(matrix);

			// The descriptor is the one makeItemCategory adds, so hiding only happens when a data
			// item category exists and carries it.
			if (itemCat != null && itemCat.getCategory().getDescriptors().contains("Summarization Method") == true)
			{
				matrixView.getProjection().setItemDescriptorVisible(itemCat.getCategory(), "Summarization Method", false);

				document.getViewsForModelingMatrix(matrixView).stream().forEach(mv -> mv.getProjection().setItemDescriptorVisible(itemCat.getCategory(), "Summarization Method", false));
			}

			// Runs last, once the matrix is configured, so the grants refer to the converted
			// matrix.
			adjustPermissions();
		});
	}

	/**
	 * For each role except the modeler role, maps data link grants onto aggregation grants for
	 * this matrix. Update follows the right to update data links. Query needs both update and
	 * manage. Data source usage is granted to managers who lack it and is never revoked here. For
	 * example, a role that can manage but not update loses update and query on this matrix and
	 * gains data source usage.
	 */
	private void adjustPermissions()
	{
		final QModel model = document.getModel();

		for (XRole _role : document.getRoles())
		{
			final XInternalRole role = (XInternalRole)_role;
			if (!document.getModelerRole().equals(role))
			{
				final boolean canUpdate = role.can(DataLinkGrants.cUpdateDataLinks.create(model, matrix));
				final boolean canManage = role.can(DataLinkGrants.cManageDataLinks.create(model));

				//Update
				if (canUpdate)
				{
					role.ensureGranted(AggregationGrants.cUpdate.create(model, matrix));
				}
				else
				{
					revoke(role, AggregationGrants.cUpdate.create(model, matrix));
				}

				//Query
				if (canManage && canUpdate)
				{
					role.ensureGranted(AggregationGrants.cQuery.create(model, matrix));
				}
				else
				{
					revoke(role, AggregationGrants.cQuery.create(model, matrix));
				}

				//Data Source Usage
				if (canManage && !role.can(AggregationGrants.cDataSources.create(model)))
				{
					role.ensureGranted(AggregationGrants.cDataSources.create(model));
				}
			}
		}
	}

	/**
	 * If the role holds the broader parent grant, the parent is first split into per-matrix
	 * grants. That way, revoking this matrix's grant removes access to this matrix only.
	 */
	private void revoke(XInternalRole role, XGrant<QModel, ?> grant)
	{
		if (role.can(grant.getParentGrant()))
		{
			revokeParentGrant(role, grant.getParentGrant());
		}
		role.revoke(grant);
	}

	/**
	 * For the model-wide query or update grant: if the role holds that grant's own parent, the
	 * method recurses to split the parent first. Otherwise it revokes the model-wide grant and
	 * grants the per-matrix form on every matrix. The loop variables named matrix shadow the
	 * field.
	 */
	private void revokeParentGrant(XInternalRole role, XGrant<QModel, ?> parentGrant)
	{
		final QModel model = document.getModel();
		final XGrant<QModel, XGrant.NullTarget> queryParent = AggregationGrants.cQuery.create(model);
		final XGrant<QModel, XGrant.NullTarget> updateParent = AggregationGrants.cUpdate.create(model);
		final XGrant<QModel, XGrant.NullTarget> aggParent = AggregationGrants.cAggregation.create(model);
		if (parentGrant.equals(queryParent))
		{
			if (role.can(queryParent.getParentGrant()))
			{
				revokeParentGrant(role, queryParent.getParentGrant());
			}
			else
			{
				role.revoke(queryParent);
				for (final QMatrix matrix : model.getMatrices())
				{
					role.grant(AggregationGrants.cQuery.create(model, matrix));
				}
			}
		}
		if (parentGrant.equals(updateParent))
		{
			if (role.can(updateParent.getParentGrant()))
			{
				revokeParentGrant(role, updateParent.getParentGrant());
			}
			else
			{
				role.revoke(updateParent);
				for (final QMatrix matrix : model.getMatrices())
				{
					role.grant(AggregationGrants.cUpdate.create(model, matrix));
				}
			}
		}
		// The aggregation grant is replaced by query and update on every matrix, plus data source
		// usage.
		if (parentGrant.equals(aggParent))
		{
			// The revoke comes before the per-matrix grants, so the role keeps equivalent access
			// on every matrix except the one the caller then revokes.
			role.revoke(aggParent);
			for (final QMatrix matrix : model.getMatrices())
			{
				role.grant(AggregationGrants.cQuery.create(model, matrix));
			}
			for (final QMatrix matrix : model.getMatrices())
			{
				role.grant(AggregationGrants.cUpdate.create(model, matrix));
			}
			role.grant(AggregationGrants.cDataSources.create(model));
		}
	}

	/**
	 * The label comes from the first description entry's name, or is null when the description is
	 * empty. For a text source feeding an OLAP sink, the sink's blank-cells-repeat-previous
	 * setting is copied onto the source before it is wrapped.
	 */
	private void convertSource() throws ConversionException
	{
		ITwoDimensionalDataSource source = dataLink.getSource();
		String name = null;
		if (source.getDescription().length > 0)
		{
			name = source.getDescription()[0].getName();
		}

		if (source instanceof XDelimitedText2DDataSource)
		{
			XDelimitedText2DDataSource textSource = (XDelimitedText2DDataSource) source;
			ITwoDimensionalDataSink sink = dataLink.getSink();
			if (sink instanceof OLAP2DDataSink)
			{
				textSource.setBlankValuesRepeatPrevious(((OLAP2DDataSink) sink).getBlankCategoryCellsAssumePrevious());
			}
		}
		
		if (source instanceof JDBC2DDataSource)
		{
			dataSource = checkAndConvertJdbcDataSource((JDBC2DDataSource)source);
		}
		else
		{
			dataSource = XTwoDimensionalDataAggregatedDataSource.cFactory.create(source);
		}

		//Set model in data source if needed
		if (dataSource instanceof INeedsModel)
		{
			((INeedsModel)dataSource).setModel(matrix.getModel());
		}

		//This will do a full evaluation. We need to catch errors from this.
		try
		{
			// getAvailableFields forces a full evaluation. Any exception becomes a
			// ConversionException carrying its message, which prepareToConvert reports as an
			// ERROR.
			dataSource.getTable().getAvailableFields();
		}
		catch (Exception e)
		{
			throw new ConversionException(e.getMessage());
		}

		final String finalName = name;
		CurrentSession.performInsecurely(() -> {
			dataSource.setLabel(finalName);
		});
	}

	private void setDataSource()
	{
		// The manager's return value replaces the field, so every later read uses the registered
		// instance rather than the one convertSource built.
		dataSource = XAggregatedDataSourceManager.cFactory.getManager(matrix.getModel()).addDataSource(dataSource);

		final QAggregationMatrix aMatrix = getAggregationMatrix();
		aMatrix.setDataSource(dataSource);
	}
	
	protected QInternalAggregationMatrix getAggregationMatrix()
	{
		// Throws ClassCastException if the matrix's aggregation matrix is not the internal
		// implementation.
		return ((QInternalAggregationMatrix)QAggregationMatrix.getAggregationMatrix(matrix));		
	}
	
	private IAggregatedDataSource checkAndConvertJdbcDataSource(JDBC2DDataSource source) throws ConversionException
	{
		// A DatabaseDataSource builds its own aggregated data source. An IOException from that
		// step is wrapped with a fixed message. Other JDBC sources go through the generic factory.
		if (source instanceof DatabaseDataSource)
		{
			try
			{
				return ((DatabaseDataSource) source).createDataSource();
			}
			catch (IOException e)
			{
				throw new ConversionException(Messages.getString("DataLinkConverter.DataSourceConversionError"), e);
			}
		}
		
		return XTwoDimensionalDataAggregatedDataSource.cFactory.create(source);
	}

	protected abstract void convertSink(ITwoDimensionalDataSink sink) throws ConversionException;

	/**
	 * Convert all rows category from data table to matrix
	 * @param cat
	 * @param skipUserItems
	 * @param isAppend
	 */
	protected void convertAllRowsCategory(QCategory cat, boolean skipUserItems, boolean isAppend)
	{
		//start By ungrouping everything in the category
		for (int i = 0; i < cat.getChildCount();)
		{
			// i is not advanced after an ungroup, so whatever then sits at position i is checked
			// again.
			if (cat.getChildAt(i) instanceof QGroup)
			{
				((QGroup)cat.getChildAt(i)).ungroup();
			}
			else
			{
				i++;
			}
		}		
		
		//This "AllRows" category
		final IAggregationRowField rowField = dataSource.getTable().getRowField();
		// The category is quantized on the table's row field, using a new instance of the field's
		// default quantizer.
		final QuantizedField quantizedField = new QuantizedField(rowField, (IQuantizer)rowField.getDefaultQuantizer().create());
		cat.set(Properties.cQuantizedCategoryStateProperty, quantizedField);

		/** Set it to auto-add rows */
		matrix.set(AggregationMatrix.AUTO_INCLUDE_ALL_ROWS_PROPERTY, true);
						
		//Convert items
		int index = 1;		
		// Items are numbered from 1 in order, and each converted item loses its import name. Given
		// items A (has an import name), U (has none) and B (has one): with skipUserItems, A=1 and
		// B=2 and U is left as is; without it, A=1, U=2, B=3.
		for (QItem item : cat.getItems())		
		{
			final String importName = item.get(importNameKey);
			
			//If we want to skip existing user items (and this is one), then don't renumber and continue
			if (importName == null && skipUserItems == true)
			{
				continue;
			}
			
			item.set(importNameKey, null);
			item.set(Properties.cQuantizedItemValueProperty, index++);
		}
		
		final QQuantizedCategory allRows = cat.getInterface(QQuantizedCategory.class); 
		((AllRowsCategory)allRows).setAppendRows(isAppend, false);
		
	}
	
	/** 
	 * Convert data item category in data table. Implies data items in 2d table, i.e. leveraged field.
	 * @param cat
	 * @return true if data items created
	 */
	protected boolean convertDataItemCategory(QCategory cat)
	{
		// Items whose import name matches a field get a SummarizedField using that field's default
		// summarizer and lose their import name. Unmatched items keep their import name. The
		// category becomes an item category only if at least one item matched.
		boolean	isInSource = false;
		
		for (QItem item : cat.getItems())
		{
			final String importName = item.get(importNameKey);
			
			if (importName != null)
			{
				IAggregationField fld = getField(importName); 
				if (fld != null)
				{
					isInSource = true;
					SummarizedField sf = new SummarizedField(fld, (ISummarizer)fld.getDefaultSummarizer().create());
					item.set(Properties.cDataItemStateProperty, sf);
					item.set(importNameKey, null);
				}
			}
		}
		if (isInSource)
		{
			makeItemCategory(cat);
		}
		
		return (isInSource);
	}

	/**
	 * Get an IAggregationField for a name from the table. The import name is normalized first. If no field has that name
	 * and the data source uses fixed-width or matrix 2d data, the field is looked up by its label instead.
	 * @param importName
	 * @return the field, or null if none matches
	 */
	protected IAggregationField getField(String importName)
	{
		// The label fallback compares each field's label with the normalized name, and it applies
		// only to the two factory ids tested below.
		String name = normalize(importName);
		IAggregationField fld = dataSource.getTable().getField(name);
		if (fld == null && dataSource instanceof XTwoDimensionalDataAggregatedDataSource)
		{
			String twoDSource = ((XTwoDimensionalDataAggregatedDataSource)dataSource).getDataSourceFactoryId();
			if ("fixed-width-data-source".equals(twoDSource) || "matrix-data-source".equals(twoDSource))
			{
				fld = dataSource.getTable().getAvailableFields().stream().filter(f -> Objects.equals(name, f.getLabel())).findFirst().orElse(null);
			}
		}
		
		return (fld);
	}
	
	/**
	 * Make the category into an item category. Do this if at least one item is a data item
	 * @param category
	 */
	protected void makeItemCategory(QCategory category)
	{
		final QAggregationMatrix aMatrix = getAggregationMatrix();
		// Records the item category state and the aggregation matrix's source on the category. The
		// descriptor added at the end is the one performConversion later hides.
		category.set(Properties.cDataItemCategoryStateProperty, "DataItemCategory");
		category.set(Properties.ITEM_CATEGORY_DATA_SOURCE_PROPERTY, aMatrix.getSource());
		//Indicate to engine that this category is now an item category
		((QInternalCategory)category).setAsDataItemCategory(true);
		
		//Show the method row in the modeler
		category.addDescriptor("Summarization Method");
	}
	
	protected String normalize(final String value)
	{
		if (value == null)
		{
			return value;
		}
		
		//Skip leading ignorable characters
		int start = 0;
		while (start < value.length() && Character.isIdentifierIgnorable(value.charAt(start)))
		{
			start++;
		}
		
		return value.substring(start);
	}
	
	protected IQuantizer getIdentityQuantizer()
	{
		// An SQL-backed source gets the SQL identity quantizer; any other source gets AllValues.
		if (dataSource instanceof SQLAggregatedDataSource)
		{
			return new SQLIdentityQuantizer();
		}
		
		return new AllValues();
	}

	protected IQuantizer getIdentityQuantizer(Sort sort, INumberFormat.Single format)
	{
		if (dataSource instanceof SQLAggregatedDataSource)
		{
			return new SQLIdentityQuantizer(sort, format);
		}
		
		return new AllValues(sort, format);
	}
	
	/**
	 * The pattern matches the output of java.util.Date.toString and uses the default locale. The
	 * instance is shared by all calls on this converter.
	 */
	private DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
	protected Object convertValue(String importName, DataType type) throws ConversionException
	{
		// Integer and Double parsing can throw NumberFormatException, which is not caught here.
		// Only a date parse failure becomes a ConversionException. Every other type returns the
		// string unchanged.
		switch ( type )
		{
			case Integer:
				return (Integer.parseInt(importName));
			case Double:
				return (Double.parseDouble(importName));
			case Date :
			case DateTime:
				try
				{
					return (format.parse(importName));
				}
				catch (ParseException e)
				{
					throw new ConversionException(Messages.getString("DataLinkConverter.DateParseError") + importName, e);
				}
		}
		
		return(importName);
	}

	protected boolean rendezvousQuantizedCategory(QAggregationMatrix aMatrix, QCategory cat)
	{
		// Returns false when the category is not quantized, does not support rendezvous, or has no
		// field with the same name in the matrix's data source. It returns true even when
		// mapQuantizedField yields nothing and no secondary field is added.
		QuantizedCategory qCat = (QuantizedCategory)cat.getInterface(QQuantizedCategory.class);

		if (qCat == null || !AggregationUtils.supportsRendezvousOfFields(qCat))
			return (false);

		IAggregationField field = qCat.getQuantizedField().getField();
		IAggregationField oField = aMatrix.getDataSource().getTable().getField(field.getName());

		if (oField == null)
			return (false);

		AggregationUtils.mapQuantizedField(qCat.getQuantizedField(), oField)
				.ifPresent(qf -> qCat.addSecondaryField(matrix, qf.getField()));

		return (true);
	}
}
