package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.sytalin.dataimport.ui.internal.sql.CustomSQLPanel;
import com.subx.general.core.api.progress.TaskProgress;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.data.ui.iapi.jdbc.SQLValidationIndicator;
import com.subx.general.ui.api.swing.XSwingUtilities;
import com.subx.jdbc.core.iapi.meta.AbstractDatabaseObject;
import com.subx.jdbc.core.iapi.meta.Database;
import com.subx.jdbc.core.iapi.meta.DatabaseCatalog;
import com.subx.jdbc.core.iapi.meta.DatabaseColumn;
import com.subx.jdbc.core.iapi.meta.DatabaseObject;
import com.subx.jdbc.core.iapi.meta.DatabaseSchema;
import com.subx.jdbc.ui.iapi.MetaDataTreeModel;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class SQLComposerPane extends DatabaseSourceComposerPane {

    /**
     * An identifier starts with a letter or underscore, and the rest must be letters, digits,
     * underscores or the extra characters. With extras "$", "a$1" and "a_b" are valid, but "1a" is
     * not.
     */
    static class SQLIdentifierValidator {
        private String identifierExtraCharacters;
        
        public SQLIdentifierValidator(String identifierExtraCharacters) {
            this.identifierExtraCharacters = identifierExtraCharacters;
        }
        
        public boolean isSQLIdentifierStart(char c) {
            return Character.isLetter(c) || c == '_';
        }
        
        public boolean isValidSQLIdentifierChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || identifierExtraCharacters.indexOf(c) >= 0;
        }
        
        public boolean isValidIdentifier(String identifier) {
            // Null and empty identifiers are invalid.
            if (identifier != null && identifier.length() > 0 && isSQLIdentifierStart(identifier.charAt(0))) {
                for (int i = 1; i < identifier.length(); i++) {
                    if (!isValidSQLIdentifierChar(identifier.charAt(i))) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
        
    }

    /**
     * The text panel for configuring the source
     */
    private RSyntaxTextArea sqlArea;


    public SQLComposerPane(HasDatabaseDataSource hasDataSource)
    {
        // Layout the pane
        super(hasDataSource);
        
        // Tree and editor columns share extra width in a 50:150 ratio. The editor row is at least
        // 180 high, preferring 280.
        setLayout(new MigLayout("insets 0,hidemode 2", "[fill, grow 50]5[fill, grow 150]", "[][fill, grow, 180:280]"));

        // Enter instructions for the user area
        String message = Messages.getString("SQLComposerPane.Instructions"); //$NON-NLS-1$
        // "split" keeps the instructions and the validation indicator on one row.
        add(new JLabel(message),
                "pushx, gapy 4, spanx, split");


        // Add validation indicator widget
        SQLValidationIndicator widget = new SQLValidationIndicator(this::getSource);
        add(widget, "gapright 0, alignx right, wrap 8");

        // Set the double click action
        databaseTree.setDoubleClickAction(this::doDoubleClick);

        // Create a split pane, add the metadata tree, and the sql area
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        // Add the meta data tree...
        JPanel treePanel = createTreePanel();

        splitPane.add(treePanel);
        
        // Add the sql text area
        sqlArea = CustomSQLPanel.createSQLArea(this::updateSQL);
        splitPane.add(new RTextScrollPane(sqlArea));

        // Set the initial divider position
        splitPane.setDividerLocation(200);

        // Add the split pane to the panel
        add(splitPane, "spanx, growx, pushx, growy");

        update();
    }

    @Override
    protected void setDatabase(Database database) {
        // Catalogs, schemas and tables are fetched only for the loading side effect; the results
        // are discarded and columns are not loaded. Errors are only logged.
        primeTables(database); // load catalogs, schemas and tables
        if (database != null) {
            // Use a token maker for this database and select the SQL syntax style
            RSyntaxDocument doc = (RSyntaxDocument) sqlArea.getDocument();
            // The token maker is built from this database.
            doc.setTokenMakerFactory(new SQLTokenMakerFactory(database));
            doc.setSyntaxStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_SQL);
        } else {
            sqlArea.setText(null);
        }
        super.setDatabase(database);
    }

    private void primeTables(Database database) {
        if (database != null) {
            TaskProgress.update(Messages.getString("SQLComposerPane.AnalyzingProgressMsg")); //$NON-NLS-1$
            try {
                List<DatabaseCatalog> catalogs = database.getChildren();
                for (DatabaseCatalog cat: catalogs) {
                    List<DatabaseSchema> schemata = cat.getChildren();
                    for (DatabaseSchema schema: schemata) {
                        schema.getChildren();
                    }
                }
            } catch (SQLException e) {
                StaticLoggerFactory.getLogger(SQLComposerPane.class).error(e.getMessage(), e);
            }
        }
    }

    /**
     * Handle user editing in the sql text area
     */
    public void updateSQL() {
        // Empty text is stored as null, so the source never holds an empty string. The UI refresh
        // is deferred.
        String sql = sqlArea.getText();
        if (sql != null && sql.length() > 0) {
            getSource().setSql(sql);
        } else {
            getSource().setSql(null);
        }

        
        // Update the UI from the model
        // Defer this to reduce eagerness to reload columns
        XSwingUtilities.invokeLater(this, this::update);
    }

    @Override
    public void update()
    {
        // Update the sql if it's changed
        String sql = getSource().getSql();
        // Writes only when the text differs, so the update that follows each edit does not replace
        // the text while the user types.
        if (!Objects.equals(sql, sqlArea.getText())) {
            sqlArea.setText(sql);
        }

        // Allow the base class to update
        super.update();
    }

    @Override
    public void doDoubleClick(MetaDataTreeModel.Node node)
    {
        // A null node and database or catalog nodes are ignored.
        AbstractDatabaseObject<?> databaseObject = node != null ? node.getDatabaseObject() : null;
        if (databaseObject instanceof DatabaseObject || databaseObject instanceof DatabaseColumn || databaseObject instanceof DatabaseSchema) {
            String name = databaseObject.getQuotedName();
            
            int dot = sqlArea.getCaretPosition();
            // A selection is replaced by the name; otherwise the name goes in at the caret. Focus
            // then goes back to the editor.
            if (sqlArea.getSelectionEnd() != sqlArea.getSelectionStart()) {
                sqlArea.replaceSelection(name);
            } else {
                sqlArea.insert(name, dot);                
            }
            sqlArea.requestFocus();
        }
        
    }
    
    

   
}
