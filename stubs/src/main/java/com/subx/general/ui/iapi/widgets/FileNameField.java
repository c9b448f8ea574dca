// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi.widgets;

import com.subx.general.core.api.IAllowedListManager;
import com.subx.general.ui.api.actions.IUpdatable;
import com.subx.general.ui.api.actions.swing.AbstractInspectorAction;
import com.subx.general.ui.api.swing.SubxFileChooserFactory;
import com.subx.general.ui.api.swing.XFileChooser;
import com.subx.general.ui.api.widgets.IWidget;
import com.subx.general.ui.api.widgets.WidgetAdapter;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A file name field with a button that opens a file chooser. The typed name is committed on Enter
 * and when the field loses the focus; a chosen file at once. A name that is not allowed (by the
 * allowed list), or, unless invalid files are allowed, a file that does not exist, is marked and
 * not committed.
 */
public class FileNameField extends JPanel implements IWidget<File>, IUpdatable
{
    private static final String BROWSE_LABEL = "Browse...";

    private AbstractInspectorAction<File> action;

    /** The names the chooser offers; null offers every file. */
    private final Pattern namePattern;

    private final String description;

    /** Whether the chooser also offers an "All Files" choice. */
    private final boolean allowAllFiles;

    private boolean allowInvalidFiles;

    private IAllowedListManager allowedList;

    private final JTextField textField = new JTextField();

    private final JButton browseButton = new JButton(BROWSE_LABEL);

    private final Border validBorder = textField.getBorder();

    private File value;

    /** True while the text is set from the value. */
    private boolean showingValue;

    /**
     * @param pattern the file names the chooser offers, as a wildcard pattern such as "*.imp"
     * @param description the name of those files in the chooser
     */
    public FileNameField(AbstractInspectorAction<File> action, String pattern, String description)
    {
        this(action, wildcardToPattern(pattern), description, false);
    }

    /**
     * @param namePattern the file names the chooser offers; null offers every file
     * @param allowAllFiles whether the chooser also offers an "All Files" choice
     */
    public FileNameField(AbstractInspectorAction<File> action, Pattern namePattern, String description,
            boolean allowAllFiles)
    {
        super(new MigLayout("insets 0, gapx 4", "[grow, fill][]", "[]"));
        this.namePattern = namePattern;
        this.description = description;
        this.allowAllFiles = allowAllFiles || namePattern == null;

        textField.addActionListener(e -> commit());
        textField.addFocusListener(new FocusAdapter()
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
        browseButton.addActionListener(e -> browse());
        add(textField, "growx, pushx");
        add(browseButton);
        setInspectorAction(action);
    }

    /**
     * @return this field, now committing names of files that do not exist
     */
    public FileNameField setAllowInvalidFiles(boolean allowInvalidFiles)
    {
        this.allowInvalidFiles = allowInvalidFiles;
        return this;
    }

    /**
     * @return this field, whose browse button now shows an icon instead of text
     */
    public FileNameField useIconButton()
    {
        Icon icon = UIManager.getIcon("FileView.directoryIcon");
        if (icon == null)
        {
            icon = UIManager.getIcon("Tree.openIcon");
        }
        if (icon != null)
        {
            browseButton.setText(null);
            browseButton.setIcon(icon);
            browseButton.setMargin(new Insets(1, 1, 1, 1));
        }
        browseButton.setToolTipText(BROWSE_LABEL);
        return this;
    }

    /**
     * @return this field, which now commits only names the list allows
     */
    public FileNameField allowedList(IAllowedListManager list)
    {
        this.allowedList = list;
        return this;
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
    public void setInspectorAction(AbstractInspectorAction<File> newAction)
    {
        WidgetAdapter.willSetAction(this, newAction);
        this.action = newAction;
        WidgetAdapter.didSetAction(this, newAction);
    }

    @Override
    public AbstractInspectorAction<File> getInspectorAction()
    {
        return action;
    }

    @Override
    public File getValue()
    {
        return value;
    }

    @Override
    public void setValue(File file)
    {
        value = file;
        String text = file == null ? "" : file.getPath();
        if (!Objects.equals(text, textField.getText()))
        {
            showingValue = true;
            try
            {
                textField.setText(text);
            }
            finally
            {
                showingValue = false;
            }
        }
        markValid(true, null);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    /**
     * @return why the file cannot be committed, or null when it can
     */
    String checkFile(File file)
    {
        if (file == null)
        {
            return null;
        }
        if (allowedList != null && !allowedList.isAllowed(file.getPath()))
        {
            return "This location is not allowed: " + file.getPath();
        }
        if (!allowInvalidFiles && !file.isFile())
        {
            return "No such file: " + file.getPath();
        }
        return null;
    }

    private void commit()
    {
        if (showingValue || !isEnabled())
        {
            return;
        }
        String text = textField.getText().trim();
        File file = text.isEmpty() ? null : new File(text);
        String problem = checkFile(file);
        markValid(problem == null, problem);
        if (problem == null && !Objects.equals(file, value))
        {
            value = file;
            WidgetAdapter.fireAction(this);
        }
    }

    private void markValid(boolean valid, String problem)
    {
        textField.setBorder(valid ? validBorder : BorderFactory.createLineBorder(Color.RED));
        textField.setToolTipText(problem);
    }

    private void browse()
    {
        XFileChooser chooser = SubxFileChooserFactory.create(JFileChooser.FILES_ONLY);
        if (namePattern != null)
        {
            chooser.setAcceptAllFileFilterUsed(allowAllFiles);
            FileFilter filter = new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    return file.isDirectory() || namePattern.matcher(file.getName()).matches();
                }

                @Override
                public String getDescription()
                {
                    return description;
                }
            };
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }
        if (value != null)
        {
            chooser.setSelectedFile(value);
        }
        if (chooser.showFileChooser(this, JFileChooser.OPEN_DIALOG) == JFileChooser.APPROVE_OPTION
                && chooser.getSelectedFile() != null)
        {
            textField.setText(chooser.getSelectedFile().getPath());
            commit();
        }
    }

    /**
     * @return the pattern of a wildcard file name ("*" any text, "?" one character); null for
     *         none or "*"
     */
    private static Pattern wildcardToPattern(String wildcard)
    {
        if (wildcard == null || wildcard.trim().isEmpty() || wildcard.trim().equals("*")
                || wildcard.trim().equals("*.*"))
        {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.trim().toCharArray())
        {
            if (c == '*')
            {
                regex.append(".*");
            }
            else if (c == '?')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
