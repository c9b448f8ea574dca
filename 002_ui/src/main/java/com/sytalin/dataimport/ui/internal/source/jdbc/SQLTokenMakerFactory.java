/*
 * Supplies RSyntaxTextArea with SQL token makers configured from one Database: each request reads
 * the database's quote string, SQL keywords and extra identifier characters afresh, logs them, and
 * builds a new SQLTokenMaker with no function names. Only the "text/sql" key is advertised.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.jdbc.core.iapi.meta.Database;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import org.fife.ui.rsyntaxtextarea.TokenMaker;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

public class SQLTokenMakerFactory extends TokenMakerFactory {

	protected Database database;

	public SQLTokenMakerFactory(Database database) {
		super();
		this.database = database;
	}

	@Override
	protected TokenMaker getTokenMakerImpl(final String key) {
		// The key is not examined, so every request gets an SQL token maker built from the
		// database's current values.
		String quoteString = this.database.getQuoteString();
		String validExtraIdentifierCharacters = this.database.getValidExtraIdentifierCharacters();

		StaticLoggerFactory.getLogger(SQLTokenMakerFactory.class).debug(
				MessageFormat.format("Creating token maker with quote string ({0}) and valid characters ({1})", quoteString, validExtraIdentifierCharacters));

		return new SQLTokenMaker(quoteString, this.database.getSQLKeywords(), Collections.emptyList(), validExtraIdentifierCharacters);
	}

	@Override
	public Set<String> keySet() {
		return Collections.singleton("text/sql");

	}

}
