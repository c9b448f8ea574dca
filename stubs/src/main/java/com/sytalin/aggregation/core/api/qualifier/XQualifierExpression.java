// Stand-in for the host application's type, written from the plug-in's calls.
package com.sytalin.aggregation.core.api.qualifier;

import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.IQualifierExpression;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.engine.api.QExpression;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * One side of a condition of an aggregation filter: a literal value, a field of the source, or a
 * formula of the model.
 */
public abstract class XQualifierExpression implements IQualifierExpression
{
    private final DataType type;

    protected XQualifierExpression(DataType type)
    {
        this.type = type;
    }

    /**
     * @return the type of the values the expression gives
     */
    public DataType getType()
    {
        return type;
    }

    /**
     * @return whether the other expression is of the same kind, type and content
     */
    public abstract boolean isEquivalent(XQualifierExpression other);

    /**
     * @return the expression as SQL
     */
    public abstract String toSQL();

    /**
     * A literal value.
     */
    public static class Value extends XQualifierExpression
    {
        public static final Factory cFactory = new Factory();

        /**
         * Makes literal values.
         */
        public static class Factory
        {
            protected Factory()
            {
            }

            public Value create(Object value, DataType type)
            {
                return new Value(value, type);
            }

            /**
             * The type is the one the value's class stands for; text for anything else.
             */
            public Value create(Object value)
            {
                return new Value(value, typeOf(value));
            }
        }

        private final Object value;

        protected Value(Object value, DataType type)
        {
            super(type);
            this.value = value;
        }

        public Object getValue()
        {
            return value;
        }

        /**
         * @return the value as text, without quotes; "" for no value
         */
        public String getUnquotedStringRepresentation()
        {
            return value == null ? "" : value.toString();
        }

        @Override
        public boolean isEquivalent(XQualifierExpression other)
        {
            return other instanceof Value && other.getType() == getType()
                && Objects.equals(((Value)other).value, value);
        }

        /**
         * Text is quoted for SQL, dates are written as DATE or TIMESTAMP literals.
         */
        @Override
        public String toSQL()
        {
            if (value == null)
            {
                return "NULL";
            }
            if (value instanceof Number || value instanceof Boolean)
            {
                return value.toString();
            }
            if (value instanceof Date)
            {
                boolean time = getType() == DataType.DateTime;
                String text = new SimpleDateFormat(time ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date)value);
                return (time ? "TIMESTAMP '" : "DATE '") + text + "'";
            }
            return "'" + value.toString().replace("'", "''") + "'";
        }

        @Override
        public String toString()
        {
            return toSQL();
        }

        private static DataType typeOf(Object value)
        {
            if (value instanceof Integer || value instanceof Long || value instanceof Short)
            {
                return DataType.Integer;
            }
            if (value instanceof Number)
            {
                return DataType.Double;
            }
            if (value instanceof java.sql.Timestamp)
            {
                return DataType.DateTime;
            }
            if (value instanceof Date)
            {
                return DataType.Date;
            }
            if (value instanceof Boolean)
            {
                return DataType.Boolean;
            }
            return DataType.String;
        }
    }

    /**
     * A field of the source; its type is the field's.
     */
    public static class Field extends XQualifierExpression implements IQualifierExpression.Field
    {
        public static final Factory cFactory = new Factory();

        /**
         * Makes field references.
         */
        public static class Factory
        {
            protected Factory()
            {
            }

            public XQualifierExpression.Field create(IAggregationField field)
            {
                return new XQualifierExpression.Field(field);
            }
        }

        private final IAggregationField field;

        protected Field(IAggregationField field)
        {
            super(field.getType());
            this.field = field;
        }

        @Override
        public IAggregationField getField()
        {
            return field;
        }

        /**
         * Fields of one name and type are the same field, also when read again from the source.
         */
        @Override
        public boolean isEquivalent(XQualifierExpression other)
        {
            return other instanceof XQualifierExpression.Field && other.getType() == getType()
                && Objects.equals(((XQualifierExpression.Field)other).field.getName(), field.getName());
        }

        /**
         * The name is quoted when it is not a plain SQL name.
         */
        @Override
        public String toSQL()
        {
            String name = field.getName();
            return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : "\"" + name.replace("\"", "\"\"") + "\"";
        }

        @Override
        public String toString()
        {
            return field.getLabel();
        }
    }

    /**
     * A formula of the model whose result is compared; it may give one value or a list.
     */
    public static class QFormulaExpression extends XQualifierExpression
    {
        public static final Factory cFactory = new Factory();

        /**
         * Makes formula expressions.
         */
        public static class Factory
        {
            protected Factory()
            {
            }

            public QFormulaExpression create(QExpression expression, DataType type)
            {
                return new QFormulaExpression(expression, type, false);
            }

            /**
             * @param desiresList whether the formula's result is read as a list of values
             */
            public QFormulaExpression create(QExpression expression, DataType type, boolean desiresList)
            {
                return new QFormulaExpression(expression, type, desiresList);
            }
        }

        private final QExpression expression;
        private boolean desiresList;

        protected QFormulaExpression(QExpression expression, DataType type, boolean desiresList)
        {
            super(type);
            this.expression = Objects.requireNonNull(expression, "expression");
            this.desiresList = desiresList;
        }

        public QExpression getExpression()
        {
            return expression;
        }

        public boolean isDesiresList()
        {
            return desiresList;
        }

        public void setDesiresList(boolean desiresList)
        {
            this.desiresList = desiresList;
        }

        @Override
        public boolean isEquivalent(XQualifierExpression other)
        {
            return other instanceof QFormulaExpression && other.getType() == getType()
                && ((QFormulaExpression)other).expression == expression
                && ((QFormulaExpression)other).desiresList == desiresList;
        }

        /**
         * The formula is written as its text; the model evaluates it, not the database.
         */
        @Override
        public String toSQL()
        {
            return expression.toString();
        }

        @Override
        public String toString()
        {
            return expression.toString();
        }
    }
}
