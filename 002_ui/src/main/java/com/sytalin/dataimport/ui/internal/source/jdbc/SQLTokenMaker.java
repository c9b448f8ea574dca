/*
 * Splits SQL text, one line per call, into RSyntaxTextArea tokens for highlighting: line and block
 * comments, quoted strings, quoted identifiers, {…} expressions, numbers and identifiers, with
 * every other character grouped into WHITESPACE runs. getTokenList runs a per-character state
 * machine and hands each token kind to a build helper. The helper scans ahead, adds the token, and
 * returns the index of the last character it consumed, resetting the state to NULL once the token
 * closes. An unclosed block comment, string or expression stays the line's last token type, so the
 * next call resumes it through initialTokenType. The addToken override maps identifiers to
 * keywords or functions through the word table and shows quoted identifiers as plain identifiers.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import java.util.Collection;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Token maker for SQL text, driven by the database's identifier quote,
 * keywords and extra identifier characters.
 */
public class SQLTokenMaker extends AbstractTokenMaker {
	/**
	 * A custom token type we use for delimited identifiers.
	 */
	private static final int TOKEN_QUOTED_IDENTIFIER = 101;

	/**
	 * Word table consulted for plain identifiers only; populateTokenMap replaces this instance
	 * with a case-insensitive one holding keywords as RESERVED_WORD and function names as
	 * FUNCTION.
	 */
	TokenMap tokenMap = new TokenMap();
	/**
	 * Character 0 in both quote fields means no identifier quote is in use.
	 */
	final char identifierStartQuote;
	final char identifierEndQuote;
	/**
	 * Decides which characters may start or continue an unquoted identifier, including the
	 * database's extra characters.
	 */
	SQLComposerPane.SQLIdentifierValidator identifierValidator;
	/**
	 * Array index, not document offset, where the token being built began; the build helpers read
	 * it when they add their token.
	 */
	private int currentTokenStart;
	private int currentTokenType;
	/**
	 * Quote character of the most recently opened string literal; it is kept between calls, so a
	 * string continued from the previous line closes on this character.
	 */
	private char literalQuote = 0;

	public SQLTokenMaker(String identifierQuote,
			Collection<String> keywords, Collection<String>  functions, String extraCharacters) {
		this.identifierValidator = new SQLComposerPane.SQLIdentifierValidator(extraCharacters);

		// A two-character quote string such as "[]" gives '[' as the start and ']' as the end
		// character, while a one-character string such as "\"" is used for both.
		if (identifierQuote == null || identifierQuote.equals(" ")) {
			identifierEndQuote = identifierStartQuote = 0;
		} else {
			this.identifierStartQuote = identifierQuote.charAt(0);
			if (identifierQuote.length() > 1) {
				identifierEndQuote = identifierQuote.charAt(1);
			} else {
				identifierEndQuote = identifierStartQuote;
			}
		}

		populateTokenMap(keywords, functions);
	}

	private void populateTokenMap(final Collection<String> keywords,
			final Collection<String> functions) {
		// The true flag makes lookups ignore case, so select and SELECT find the same entry.
		tokenMap = new TokenMap(52, true);

		for (String keyword : keywords) {
			tokenMap.put(keyword, Token.RESERVED_WORD);
		}

		for (String fn : functions) {
			tokenMap.put(fn, Token.FUNCTION);
		}
	}

	@Override
	public Token getTokenList(final Segment text, final int initialTokenType,
			final int startOffset) {


		resetTokenList();

		char[] array = text.array;
		int offset = text.offset;
		int count = text.count;
		int end = offset + count;
		// Adding an array index to this gives a document offset; e.g. segment offset 40 and line
		// start 1000 give 960, so index 45 maps to offset 1005.
		final int newStartOffset = startOffset-offset;

		// A line that resumes a multi-line token starts that token at its first character.
		currentTokenStart = offset;
		currentTokenType = initialTokenType;

		for (int i = offset; i < end; i++) {

			char c = array[i];

			switch (currentTokenType) {
			case Token.NULL:

				currentTokenStart = i; // Starting a new token here.

				switch (c) {
				// A quote equal to the identifier quote opens a quoted identifier; otherwise it
				// opens a string closed by the same character, and both ' and " strings get the
				// LITERAL_STRING_DOUBLE_QUOTE type.
				case '\"':
				case '\'':
					if (identifierStartQuote == c) {
						i = buildQuotedIdentifierToken(i + 1, text,
								newStartOffset, end);
					} else {
						literalQuote = c;
						i = buildLiteralStringToken(i + 1, text, newStartOffset,
								end);
					}
					break;

				case '-':
					// For "--" only the type is set; the next iteration takes the COMMENT_EOL
					// branch, which swallows the rest of the line starting at this '-'. A single
					// '-' goes to the number builder, so "-5" is one number token and a lone '-'
					// becomes a one-character number token.
					if (i + 1 < end && array[i + 1] == '-') {
						currentTokenType = Token.COMMENT_EOL;
					} else {
						i = buildLiteralNumberToken(i, text, newStartOffset, end);
					}
					break;

				case '{':
					i = buildExpressionToken(i, text, newStartOffset, end);
					break;
				case '/':
					if (i + 1 < end && array[i + 1] == '*') {
						i = buildMultilineCommentToken(i + 2, text, newStartOffset, end);
					} else {
						// A lone '/', like any other character that starts no token (spaces,
						// operators, commas), opens a WHITESPACE run that the default branch keeps
						// extending.
						currentTokenType = Token.WHITESPACE;
					}
					break;
				default:
					// This branch catches identifier quotes other than ' and ", such as '[' or
					// '`'.
					if (c == identifierStartQuote) {
						i = buildQuotedIdentifierToken(i + 1, text,
								newStartOffset, end);
					} else if (Character.isDigit(c)) {
						i = buildLiteralNumberToken(i, text, newStartOffset, end);
					} else if (identifierValidator.isSQLIdentifierStart(c)) {
						i = buildIdentifierToken(i, text, newStartOffset, end);
					} else {
						currentTokenType = Token.WHITESPACE;
					}
					break;
				}
				break;

			case Token.COMMENT_EOL:
				// Jumping to the last index makes this the line's final token, so the comment runs
				// to the end of the line.
				i = end - 1;
				addToken(text, currentTokenStart, i, currentTokenType,
						newStartOffset + currentTokenStart);
				currentTokenType = Token.NULL;
				break;
			// These four states occur only when initialTokenType resumes a token left open on the
			// previous line, because a builder that hits the line end returns end and stops the
			// loop.
			case TOKEN_QUOTED_IDENTIFIER:
				i = buildQuotedIdentifierToken(i, text, newStartOffset, end);
				break;
			case Token.COMMENT_MULTILINE:
				i = buildMultilineCommentToken(i, text, newStartOffset, end);
				break;
			case Token.LITERAL_STRING_DOUBLE_QUOTE:
				i = buildLiteralStringToken(i, text, newStartOffset, end);
				break;
			case Token.VARIABLE: // expression token.
				i = buildExpressionToken(i, text, newStartOffset, end);
				break;

				// We are in the middle of a token.
			default:

				// A WHITESPACE run is open here; a character that starts a real token first
				// flushes the run up to i-1 as a single WHITESPACE token.
				switch (c) {
				case '-':
					addToken(text, currentTokenStart, i - 1,
							Token.WHITESPACE, newStartOffset + currentTokenStart);
					currentTokenStart = i;
					if (i + 1 < end && array[i + 1] == '-') {
						currentTokenType = Token.COMMENT_EOL;
					} else {
						i = buildLiteralNumberToken(i, text, newStartOffset, end);
					}
					break;
				case '/':
					if (i + 1 < end && array[i + 1] == '*') {
						// Multi line comments found
						addToken(text, currentTokenStart, i - 1, Token.WHITESPACE, newStartOffset + currentTokenStart);
						currentTokenStart = i;
						i = buildMultilineCommentToken(i + 2, text, //+2 avoids immediate closure of comment token
								newStartOffset, end);
					}
					// A '/' not followed by '*' stays part of the whitespace run.
					break;
				case '"':
				case '\'':
					addToken(text, currentTokenStart, i - 1, Token.WHITESPACE,
							newStartOffset + currentTokenStart);
					currentTokenStart = i; // This token starts @ i, not i+1.
					if (identifierStartQuote == c) {
						i = buildQuotedIdentifierToken(i + 1, text,
								newStartOffset, end);
					} else {
						literalQuote = c;
						i = buildLiteralStringToken(i + 1, text, newStartOffset,
								end);
					}
					break;
				case '{':
					addToken(text, currentTokenStart, i - 1, Token.WHITESPACE,
							newStartOffset + currentTokenStart);
					currentTokenStart = i; // This token starts @ i, not i+1.
					i = buildExpressionToken(i, text, newStartOffset, end);
					break;
				default:
					if (c == identifierStartQuote) {
						addToken(text, currentTokenStart, i - 1,
								Token.WHITESPACE, newStartOffset + currentTokenStart);
						currentTokenStart = i;
						i = buildQuotedIdentifierToken(i + 1, text,
								newStartOffset, end);
					} else if (RSyntaxUtilities.isDigit(c)) {
						addToken(text, currentTokenStart, i - 1,
								Token.WHITESPACE, newStartOffset + currentTokenStart);
						currentTokenStart = i;
						i = buildLiteralNumberToken(i, text, newStartOffset, end);
					} else if (identifierValidator.isSQLIdentifierStart(c)) {
						addToken(text, currentTokenStart, i - 1,
								Token.WHITESPACE, newStartOffset + currentTokenStart);
						currentTokenStart = i;
						i = buildIdentifierToken(i, text, newStartOffset, end);
					} else {
						// Just add it to the current token.
						currentTokenType = Token.WHITESPACE;
					}
					break;
				}

			}

		}
		// The token still open at the line end is added up to end-1; plain types such as
		// whitespace, identifier and number also get a null token, so the next line starts in the
		// NULL state.
		switch (currentTokenType) {
		// Multiline token types carry over to the next line, so no
		// trailing null token is added for them.
		case Token.NULL:
			addNullToken();
			break;
		case Token.COMMENT_MULTILINE:
		case Token.VARIABLE: // expressions token.
		case Token.LITERAL_STRING_DOUBLE_QUOTE:
		case TOKEN_QUOTED_IDENTIFIER:
			addToken(text, currentTokenStart, end - 1, currentTokenType,
					newStartOffset + currentTokenStart);
			break;
		default:
			addToken(text, currentTokenStart, end - 1, currentTokenType,
					newStartOffset + currentTokenStart);
			// Make sure to add a trailing null token.
			addNullToken();
			break;
		}

		// Return the first token in our linked list.
		return firstToken;

	}

	private int buildMultilineCommentToken(int start, Segment text, int startOffset, int end) {
		currentTokenType = Token.COMMENT_MULTILINE;
		char[] array = text.array;
		int i=start;
		for ( ; i<end; i++) {
			char c = array[i];
			if (c=='*' && i+1<end && array[i+1]=='/') {
				i++;
				addToken(text, currentTokenStart, i, Token.COMMENT_MULTILINE,
						(startOffset + currentTokenStart));
				currentTokenType = Token.NULL;
				return i;
			}
		}
		return i;
	}


	private int buildLiteralStringToken(final int start, final Segment text,
			final int startOffset, final int end) {
		// The start index is just after the opening quote, while currentTokenStart still points at
		// the quote, so the token includes both quotes.
		currentTokenType = Token.LITERAL_STRING_DOUBLE_QUOTE;
		char[] array = text.array;
		int i = start;
		for ( ; i<end; i++) {
			char c = array[i];
			// Trace for 'a{x}b': "'a" is added as string, "{x}" as VARIABLE, then scanning resumes
			// after '}' and "b'" is added as string on the closing quote.
			if (c == '{') {
				addToken(text, currentTokenStart, i - 1, Token.LITERAL_STRING_DOUBLE_QUOTE, startOffset + currentTokenStart);
				currentTokenStart = i;
				i = buildExpressionToken(i, text, startOffset, end);
				currentTokenType = Token.LITERAL_STRING_DOUBLE_QUOTE;
				if (i < end) currentTokenStart = i + 1;
			}
			else if (c == this.literalQuote) {
				// A doubled quote such as the one in 'it''s' is consumed as a pair and does not
				// close the string.
				if(i+1<end && array[i+1] == this.literalQuote) {
					// this is an escaped literal quote char (double quote char).
					// Note: to add a single char to the token we accept the first
					// and skip the last (processed in next iteration)
					i++;				
				} else {
					// closing quote
					addToken(text, currentTokenStart,i, Token.LITERAL_STRING_DOUBLE_QUOTE,
							startOffset+currentTokenStart);
					currentTokenType = Token.NULL;
					return i;
				}
			}
		}
		return i;
	}

	private int buildExpressionToken(final int start, final Segment text, final int newStartOffset, final int end) {
		// The token runs from the '{' at start up to and including the first '}' found.
		currentTokenType = Token.VARIABLE;
		char[] array = text.array;
		int i = start;
		for ( ; i<end; i++) {
			char c = array[i];
			if (c == '}') {
				addToken(text, currentTokenStart, i, Token.VARIABLE, newStartOffset + currentTokenStart);
				currentTokenType = Token.NULL;
				return i;
			}

		}
		return i;
	}


	private int buildQuotedIdentifierToken(int start, Segment text, int startOffset, int end) {
		currentTokenType = TOKEN_QUOTED_IDENTIFIER;
		char[] array = text.array;
		int i=start;
		for ( ; i<end; i++) {
			char c = array[i];
			// With "[]" quoting, [a]]b] closes only at the last ']', because "]]" is consumed as
			// one escaped character.
			if (c==this.identifierEndQuote) {
				if(i+1>=end || array[i+1] != this.identifierEndQuote) {
					// closing quote; a doubled quote char is an escaped one
					addToken(text, currentTokenStart, i, TOKEN_QUOTED_IDENTIFIER,
							startOffset+currentTokenStart);
					currentTokenType = Token.NULL;
					return i;
				}
				// the second char of the escaped pair is part of the identifier
				i++;
			}
		}
		return i;
	}


	private int buildIdentifierToken(int start, Segment text, int startOffset, int end) {
		currentTokenType = Token.IDENTIFIER;
		char[] array = text.array;
		int i=start;
		for ( ; i<end; i++) {
			char c = array[i];
			// Returns i-1, the last identifier character, so the caller's i++ handles the
			// character that ended it; for "abc," the token is "abc" and the ',' comes next.
			if(!this.identifierValidator.isValidSQLIdentifierChar(c)) {
				addToken(text, currentTokenStart,i-1, Token.IDENTIFIER,
						startOffset+currentTokenStart);
				currentTokenType = Token.NULL;
				return i-1;
			}
		}
		return i;
	}


	private int buildLiteralNumberToken(int start, Segment text, int newStartOffset, int end) {
		currentTokenType = Token.LITERAL_NUMBER_DECIMAL_INT;
		char[] array = text.array;
		int i=start;
		for ( ; i<end; i++) {
			char c = array[i];
			// Numeric literals may also contain '.' and '-'.
			if (!Character.isDigit(c) && c!='.' && c!='-') {
				addToken(text, currentTokenStart,i-1, Token.LITERAL_NUMBER_DECIMAL_INT,
						newStartOffset+currentTokenStart);
				currentTokenType = Token.NULL;
				return i-1;
			}
		}
		return i;
	}

	@Override
	public void addToken(char[] segment, int start, int end, int tokenType, int startOffset) {
		// Quoted identifiers skip the word-table lookup, so a quoted "select" stays an identifier,
		// while an unquoted one becomes RESERVED_WORD; TokenMap.get returns -1 for words not in
		// the table.
		if (tokenType == TOKEN_QUOTED_IDENTIFIER) {
			tokenType = Token.IDENTIFIER;
		} else if (tokenType == Token.IDENTIFIER) {
			int type = this.tokenMap.get(segment, start, end);
			if (type>-1) {
				tokenType = type;
			}
		}
		super.addToken(segment, start, end, tokenType, startOffset);
	}

	/**
	 * Returns the same table that addToken consults.
	 */
	public TokenMap getWordsToHighlight() {
		return this.tokenMap;
	}
}
