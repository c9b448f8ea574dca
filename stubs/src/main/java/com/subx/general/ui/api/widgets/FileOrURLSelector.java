// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

import com.subx.general.core.api.IAllowedListManager;
import com.subx.general.core.api.SubxURL;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.widgets.FileNameField;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Chooses the location of a data file: a file on this computer (typed or browsed for) or a URL.
 * A combo box switches between the two fields. The value is the location, committed from the
 * file field or from the URL field (on Enter or when it loses the focus).
 */
public class FileOrURLSelector extends JPanel implements IWidget<SubxURL>, IUpdatable
{
    private static final String FILE_CHOICE = "File";

    private static final String URL_CHOICE = "URL";

    protected final FileNameField fileField;

    protected final URLField urlField;

    protected final JComboBox<String> selectorBox = new JComboBox<>(new String[] { FILE_CHOICE, URL_CHOICE });

    private final CardLayout cards = new CardLayout();

    private final JPanel cardPanel = new JPanel(cards);

    private AbstractInspectorAction<SubxURL> action;

    private SubxURL value;

    /** The file shown in the file field. */
    private File file;

    /**
     * @param action the action whose value the selector edits
     * @param filePatternString the file names the browse dialog offers, as a regular expression
     * @param fileDescription the name of those files in the browse dialog
     * @param allowAllFiles whether the browse dialog also offers an "All Files" choice
     */
    public FileOrURLSelector(AbstractInspectorAction<SubxURL> action, String filePatternString,
            String fileDescription, boolean allowAllFiles)
    {
        super(new MigLayout("insets 0, gapx 4", "[][grow, fill]", "[]"));
        Pattern pattern = filePatternString == null ? null
                : Pattern.compile(filePatternString, Pattern.CASE_INSENSITIVE);
        fileField = new FileNameField(new ValueAction<File>(() -> file, this::fileChosen), pattern, fileDescription,
                allowAllFiles);
        urlField = new URLField();

        cardPanel.add(fileField, FILE_CHOICE);
        cardPanel.add(urlField, URL_CHOICE);
        selectorBox.addActionListener(e -> cards.show(cardPanel, (String) selectorBox.getSelectedItem()));

        add(selectorBox);
        add(cardPanel, "growx, pushx");
        setInspectorAction(action);
    }

    /**
     * @return whether the URL field is checked (and marked when wrong) at each keystroke, rather
     *         than only when it is committed
     */
    protected boolean validateURLOnEveryKeystroke()
    {
        return true;
    }

    @Override
    public void update()
    {
        if (action != null)
        {
            action.update();
        }
    }

    @Override
    public void setInspectorAction(AbstractInspectorAction<SubxURL> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<SubxURL> getInspectorAction()
    {
        return action;
    }

    @Override
    public SubxURL getValue()
    {
        return value;
    }

    /**
     * Shows a file: location in the file field and any other in the URL field.
     */
    @Override
    public void setValue(SubxURL location)
    {
        value = location;
        if (location == null)
        {
            file = null;
            fileField.setValue(null);
            urlField.showText("");
            return;
        }
        File locationFile = toFile(location);
        if (locationFile != null)
        {
            file = locationFile;
            fileField.setValue(locationFile);
            selectorBox.setSelectedItem(FILE_CHOICE);
        }
        else
        {
            urlField.showText(location.toString());
            selectorBox.setSelectedItem(URL_CHOICE);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        selectorBox.setEnabled(enabled);
        fileField.setEnabled(enabled);
        urlField.setEnabled(enabled);
    }

    private void fileChosen(File chosen)
    {
        file = chosen;
        SubxURL location = chosen == null ? null : new SubxURL(chosen);
        if (!Objects.equals(location, value))
        {
            value = location;
            WidgetAdapter.fireAction(this);
        }
    }

    private static File toFile(SubxURL location)
    {
        try
        {
            URL url = location.toURL();
            if ("file".equalsIgnoreCase(url.getProtocol()))
            {
                return new File(url.toURI());
            }
        }
        catch (MalformedURLException | URISyntaxException | IllegalArgumentException e)
        {
            // Not a file location; shown as a URL.
        }
        return null;
    }

    /**
     * The field for a URL. Text that is not a URL with a scheme, or that the allowed list refuses,
     * is marked and not committed.
     */
    public class URLField extends JTextField
    {
        private final Border validBorder = getBorder();

        private IAllowedListManager allowedList;

        private boolean showingText;

        URLField()
        {
            addActionListener(e -> commit());
            addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    if (!e.isTemporary())
                    {
                        commit();
                    }
                }
            });
            getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    edited();
                }

                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    edited();
                }

                @Override
                public void changedUpdate(DocumentEvent e)
                {
                }
            });
        }

        /**
         * @return this field, which now commits only URLs the list allows
         */
        public URLField allowedList(IAllowedListManager list)
        {
            this.allowedList = list;
            return this;
        }

        void showText(String text)
        {
            if (!Objects.equals(text, getText()))
            {
                showingText = true;
                try
                {
                    setText(text);
                }
                finally
                {
                    showingText = false;
                }
            }
            mark(null);
        }

        private void edited()
        {
            if (!showingText && validateURLOnEveryKeystroke())
            {
                mark(check(getText().trim()));
            }
        }

        private void commit()
        {
            if (showingText || !isEnabled())
            {
                return;
            }
            String text = getText().trim();
            String problem = check(text);
            mark(problem);
            if (problem != null)
            {
                return;
            }
            SubxURL location = text.isEmpty() ? null : new SubxURL(text);
            if (!Objects.equals(location, value))
            {
                value = location;
                WidgetAdapter.fireAction(FileOrURLSelector.this);
            }
        }

        /**
         * @return why the text cannot be committed, or null when it can
         */
        private String check(String text)
        {
            if (text.isEmpty())
            {
                return null;
            }
            try
            {
                URI uri = new URI(text);
                if (uri.getScheme() == null || uri.getScheme().length() < 2)
                {
                    return "Not a URL (a URL starts with a scheme such as http:): " + text;
                }
                uri.toURL();
            }
            catch (URISyntaxException | MalformedURLException | IllegalArgumentException e)
            {
                return "Not a URL: " + text;
            }
            if (allowedList != null && !allowedList.isAllowed(text))
            {
                return "This location is not allowed: " + text;
            }
            return null;
        }

        private void mark(String problem)
        {
            setBorder(problem == null ? validBorder : BorderFactory.createLineBorder(Color.RED));
            setToolTipText(problem);
        }
    }
}
