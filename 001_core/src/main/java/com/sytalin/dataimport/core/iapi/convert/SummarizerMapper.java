package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLField;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnAverage;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnCount;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnFirst;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMax;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnMin;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnStandardDeviationPopulation;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnSum;
import com.sytalin.aggregation.core.internal.columnstore.summarizer.ColumnVariance;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.sql.SQLFunctionSummarizerFactory;
import com.sytalin.datalink.core.iapi.sink.olap.ItemType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map between the datasource description of summarizer types and summarizers available for this field in sytalin
 *
 */
public class SummarizerMapper {

	/**
	 * Each map is filled on first use by its lookup, and an empty map means not yet filled.
	 */
	private static Map<ItemType, AggregationFunction> sqlFunctions = new HashMap<ItemType, AggregationFunction>();
	private static Map<ItemType, ISummarizer.Factory<?>> columnSummarizers = new HashMap<ItemType, ISummarizer.Factory<?>>();


	/**
	 * Look for a summarizer matching the description in sumType for the specified field
	 *
	 * @param fld {@link IAggregationField} field to summarize
	 * @param sumType {@link String} description of the summarizer from the datamapping
	 * @return {@link ISummarizer} corresponding to sumType and fld, null if none
	 */
	@SuppressWarnings("nls")
	public static ISummarizer getSummarizer(IAggregationField fld, String sumType) {
		// Only SQL and column store fields can be mapped; any other field kind yields null.
		ItemType type = ItemType.valueOf(sumType);
		if (fld instanceof XSQLField)
			return getSummarizerForSQLField((XSQLField) fld, type);
		else if (fld instanceof ColumnStoreField)
			return getSummarizerForColumnStoreField((ColumnStoreField) fld, type);
		return null;
	}

	private static ISummarizer getSummarizerForSQLField(XSQLField fld, ItemType type) {

		// The emptiness check and the fill run under the map's lock, so two first callers do not
		// both fill it.
		synchronized (sqlFunctions) {
			if (sqlFunctions.isEmpty())
				initializeSQLMap();
		}
		AggregationFunction func = sqlFunctions.get(type);
		if (func != null) {
			// The field's source must be an SQLAggregatedDataSource or the cast throws. Any
			// factory offered for the field type and dialect that has the mapped function is used,
			// and null is returned when none does.
			List<ISummarizer.Factory<?>> factories = SQLFunctionSummarizerFactory.getFactories(fld.getType(), ((SQLAggregatedDataSource)fld.getSource()).getDialect());
			return (ISummarizer) factories.stream().map(SQLFunctionSummarizerFactory.class::cast).filter(f -> f.getAggregationFunction() == func).findAny().map(SQLFunctionSummarizerFactory::create).orElse(null);
		}

		return null;
	}

	private static void initializeSQLMap() {
		sqlFunctions.put(ItemType.cSum, AggregationFunction.SUM);
		sqlFunctions.put(ItemType.cAverage, AggregationFunction.AVERAGE);
		sqlFunctions.put(ItemType.cCount, AggregationFunction.COUNT);
		// COUNTA maps to the same COUNT function as COUNT, and no summary maps to MIN.
		sqlFunctions.put(ItemType.cCountA, AggregationFunction.COUNT);
		sqlFunctions.put(ItemType.cMaximum, AggregationFunction.MAX);
		sqlFunctions.put(ItemType.cMinimum, AggregationFunction.MIN);
		sqlFunctions.put(ItemType.cNoSummary, AggregationFunction.MIN);
		sqlFunctions.put(ItemType.cStdDev, AggregationFunction.STD_DEV_SAMP);
		sqlFunctions.put(ItemType.cStdDevP, AggregationFunction.STD_DEV_POP);
		sqlFunctions.put(ItemType.cVar, AggregationFunction.VAR_SAMP);
		sqlFunctions.put(ItemType.cVarP, AggregationFunction.VAR_POP);
	}

	private static ISummarizer getSummarizerForColumnStoreField(ColumnStoreField fld, ItemType type) {
		synchronized (columnSummarizers) {
			if (columnSummarizers.isEmpty())
				initializeColumnMap();
		}
		ISummarizer.Factory<?> factory = columnSummarizers.get(type);
		if (factory != null && fld.getAvailableSummarizers().contains(factory)) { // make sure the field can actually support the summarizer
			return (ISummarizer) factory.create();
		}
		return null;
	}

	private static void initializeColumnMap() {
		columnSummarizers.put(ItemType.cSum, ColumnSum.cFactory);
		columnSummarizers.put(ItemType.cAverage, ColumnAverage.cFactory);
		columnSummarizers.put(ItemType.cCount, ColumnCount.cFactory);
		// COUNTA shares the COUNT factory, no summary takes the first value, and VarP uses the
		// same variance factory as Var.
		columnSummarizers.put(ItemType.cCountA, ColumnCount.cFactory);
		columnSummarizers.put(ItemType.cMaximum, ColumnMax.cFactory);
		columnSummarizers.put(ItemType.cMinimum, ColumnMin.cFactory);
		columnSummarizers.put(ItemType.cNoSummary, ColumnFirst.cFactory);
		columnSummarizers.put(ItemType.cStdDev, ColumnStandardDeviation.cFactory);
		columnSummarizers.put(ItemType.cStdDevP, ColumnStandardDeviationPopulation.cFactory);
		columnSummarizers.put(ItemType.cVar, ColumnVariance.cFactory);
		columnSummarizers.put(ItemType.cVarP, ColumnVariance.cFactory);
	}

	/**
	 * Whether a summarizer matching the described type is available for the field
	 *
	 * @param field {@link IAggregationField} field to summarize
	 * @param sumType {@link String} description of the summarizer from the datamapping
	 * @return true if a matching summarizer is found
	 */
	@SuppressWarnings("nls")
	public static boolean canMapType(IAggregationField field, String sumType) {
		// Checked first, so this name never reaches ItemType.valueOf.
		if("Product".equals(sumType))	// We don't support this one
			return false;

		// A summarizer is built only to test that one exists, then discarded.
		ISummarizer summarizer = getSummarizer(field,sumType);
		if(null == summarizer)
			return false;
		return true;
	}


}
