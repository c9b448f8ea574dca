// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.data.core.api.qualifier;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the logic text of a qualifier, such as "(1 OR 2) AND 3", into a tree of terms and back.
 * The numbers stand for the field terms of a list, counted from 1. AND binds closer than OR;
 * parentheses make a grouping term.
 */
public class QualifierBuilder
{
    private final IQualifierTermFactory<?> factory;

    public QualifierBuilder(IQualifierTermFactory<?> factory)
    {
        this.factory = factory;
    }

    /**
     * @return the root term for the logic
     * @throws ParseException when the logic is not well formed or names a term that is not in
     *         the list; the error offset is the position in the text
     */
    public IQualifierTerm composeQuery(String logic, List<? extends IQualifierFieldComparatorTerm<?>> terms)
        throws ParseException
    {
        Parser parser = new Parser(logic == null ? "" : logic, terms);
        IQualifierTerm term = parser.parseOr();
        if (parser.peek() != null)
        {
            throw new ParseException("Unexpected \"" + parser.peek() + "\" in the filter logic.", parser.position);
        }
        return term;
    }

    /**
     * @return the logic text of the tree, with each field term written as its position in the
     *         list (from 1); a field term that is not in the list is written as "?"
     */
    public String getLogicalExpression(IQualifierTerm term, List<? extends IQualifierFieldComparatorTerm<?>> terms)
    {
        if (term == null)
        {
            return "";
        }
        if (term instanceof IGroupingQualifierTerm)
        {
            return "(" + getLogicalExpression(((IGroupingQualifierTerm)term).getGroupedTerm(), terms) + ")";
        }
        if (term instanceof ILogicalQualifierTerm)
        {
            ILogicalQualifierTerm logical = (ILogicalQualifierTerm)term;
            String operator = logical.isConjunction() ? " AND " : " OR ";
            StringBuilder text = new StringBuilder();
            for (IQualifierTerm child : logical.getTerms())
            {
                if (text.length() > 0)
                {
                    text.append(operator);
                }
                text.append(getLogicalExpression(child, terms));
            }
            return text.toString();
        }
        int index = terms.indexOf(term);
        return index < 0 ? "?" : Integer.toString(index + 1);
    }

    /**
     * A recursive descent parser over the tokens of the logic text.
     */
    private final class Parser
    {
        private final String text;
        private final List<? extends IQualifierFieldComparatorTerm<?>> terms;
        private int position;

        Parser(String text, List<? extends IQualifierFieldComparatorTerm<?>> terms)
        {
            this.text = text;
            this.terms = terms;
        }

        IQualifierTerm parseOr() throws ParseException
        {
            List<IQualifierTerm> operands = new ArrayList<>();
            operands.add(parseAnd());
            while ("OR".equals(peek()))
            {
                next();
                operands.add(parseAnd());
            }
            return operands.size() == 1 ? operands.get(0) : factory.createLogicalTerm(false, operands);
        }

        IQualifierTerm parseAnd() throws ParseException
        {
            List<IQualifierTerm> operands = new ArrayList<>();
            operands.add(parsePrimary());
            while ("AND".equals(peek()))
            {
                next();
                operands.add(parsePrimary());
            }
            return operands.size() == 1 ? operands.get(0) : factory.createLogicalTerm(true, operands);
        }

        IQualifierTerm parsePrimary() throws ParseException
        {
            int start = skipSpace();
            String token = next();
            if (token == null)
            {
                throw new ParseException("The filter logic ends where a term number is expected.", start);
            }
            if (token.equals("("))
            {
                IQualifierTerm inner = parseOr();
                int close = skipSpace();
                if (!")".equals(next()))
                {
                    throw new ParseException("A closing parenthesis is missing in the filter logic.", close);
                }
                return factory.createGroupingTerm(inner);
            }
            if (!Character.isDigit(token.charAt(0)))
            {
                throw new ParseException("\"" + token + "\" is not a term number.", start);
            }
            int number;
            try
            {
                number = Integer.parseInt(token);
            }
            catch (NumberFormatException e)
            {
                throw new ParseException("\"" + token + "\" is not a term number.", start);
            }
            if (number < 1 || number > terms.size())
            {
                throw new ParseException("There is no term " + number + ".", start);
            }
            return terms.get(number - 1);
        }

        /**
         * @return the next token in upper case without consuming it, or null at the end
         */
        String peek()
        {
            int saved = position;
            String token = next();
            position = saved;
            return token;
        }

        /**
         * @return the next token in upper case, or null at the end: a parenthesis, a number or a
         *         word
         */
        String next()
        {
            skipSpace();
            if (position >= text.length())
            {
                return null;
            }
            char c = text.charAt(position);
            if (c == '(' || c == ')')
            {
                position++;
                return String.valueOf(c);
            }
            int start = position;
            while (position < text.length() && Character.isLetterOrDigit(text.charAt(position)))
            {
                position++;
            }
            if (position == start)
            {
                position++;
            }
            return text.substring(start, position).toUpperCase(Locale.ROOT);
        }

        int skipSpace()
        {
            while (position < text.length() && Character.isWhitespace(text.charAt(position)))
            {
                position++;
            }
            return position;
        }
    }
}
