package com.sytalin.dataimport.ui.internal.source.text;

import com.subx.general.core.api.numberformat.SubxLocale;
import com.subx.general.core.iapi.numberformat.LocaleManager;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.data.core.api.XText2DDataSource;
import com.subx.general.data.core.iapi.text.XDelimitedText2DDataSource;
import com.subx.general.ui.api.widgets.UpdatablePanel;
import com.subx.general.ui.iapi.actions.AbstractValueAction;
import com.subx.general.ui.iapi.actions.ValueAction;
import com.subx.general.ui.iapi.actions.ValueActionBuilder;
import com.subx.general.ui.iapi.widgets.CheckBox;
import com.subx.general.ui.iapi.widgets.ComboBox;
import com.subx.general.ui.iapi.widgets.TextField;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for configuring the field delimiters for text tables
 */
@SuppressWarnings("serial")
public class AdvancedDelimiterConfigPanel extends UpdatablePanel {
  /** Semicolon delimiter string index */
  private final static int cSemicolon=0;
  /** Comma delimiter string index */
  private final static int cComma=1;
  /** Tab delimiter string index */
  private final static int cTab=2;
  /** Space delimiter string index */
  private final static int cSpace=3;
  /** Other delimiter string index */
  private final static int cOther=4;
  
  enum FieldQualifier {
    SINGLE_QUOTE('\'', Messages.getString("AdvancedDelimiterConfigPanel.SingleQuoteLabel")), //$NON-NLS-1$
    DOUBLE_QUOTE('"', Messages.getString("AdvancedDelimiterConfigPanel.DoubleQuoteLabel")), //$NON-NLS-1$
    /**
     * '\0' stands for no qualifier and must match the '\0' case in getFieldQualifier.
     */
    NONE('\0', Messages.getString("AdvancedDelimiterConfigPanel.NoneLabel")); //$NON-NLS-1$
    
    private final char character;
    private final String description;

    FieldQualifier(char character, String description) {
      this.character = character;
      this.description = description;
    }
    
    public char getCharacter() {
      return character;
    }
    
    @Override
    public String toString() {
      return description;
    }
  }

  /** Array that contains the actual delimiter supported by the panel ('\uffff' is the placeholder for "Other") */
  protected static final char[] cDelimiters = new char[] {
    ';',
    ',',
    '\t',
    ' ',
    '\uffff'
  };

  private XDelimitedText2DDataSource dataSource;

  boolean isOtherDelimiterOn;
  
  TextField<String> otherDelimiterField;
  /**
   * Constructor.
   * 
   * @param source Input source (XText2DDataSource specialization)
   */
  public AdvancedDelimiterConfigPanel(XDelimitedText2DDataSource source) {

    dataSource = source;
     
    setLayout(new MigLayout("insets 5 5 5 10")); //$NON-NLS-1$

    JLabel delimitersLabel = new JLabel(Messages.getString("AdvancedDelimiterConfigPanel.DelimitersLabel")); //$NON-NLS-1$
    delimitersLabel.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.DelimitersTip")); 

    JPanel delimiterPanel = new JPanel(new MigLayout("insets 0"));//$NON-NLS-1$

    delimiterPanel.add(delimitersLabel, "gapy 5"); //$NON-NLS-1$

    CheckBox semicolonCheckbox = createDelimiterCheckbox("Semicolon", cSemicolon);  //$NON-NLS-1$
    CheckBox commaCheckbox = createDelimiterCheckbox("Comma", cComma);  //$NON-NLS-1$
    CheckBox spaceCheckbox = createDelimiterCheckbox("Space", cSpace);  //$NON-NLS-1$
    CheckBox tabCheckbox = createDelimiterCheckbox("Tab", cTab);  //$NON-NLS-1$
    CheckBox otherCheckbox = createDelimiterCheckbox("Other", cOther);  //$NON-NLS-1$
    otherCheckbox.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.OtherDelimiterType")); 
    {
      // The enabler keeps the field read-only until Other is ticked or a custom delimiter exists.
      ValueAction<String> otherDelimiterAction=new ValueActionBuilder()//
          .getter(this::getOtherDelimiterString)
          .setter(this::setOtherDelimiterString)
          .enabler(this::canSetOtherDelimiterString)
          .build();
          
      otherDelimiterField=new TextField<String>(otherDelimiterAction,true);
    }
    otherDelimiterField.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.OtherDelimiterFieldTip")); 
    // The layout order here, not the creation order above, decides how the check boxes are
    // displayed.
    delimiterPanel.add(commaCheckbox, "gapx 8"); //$NON-NLS-1$
    delimiterPanel.add(semicolonCheckbox, "gapx 8"); //$NON-NLS-1$
    delimiterPanel.add(tabCheckbox, "gapx 8"); //$NON-NLS-1$
    delimiterPanel.add(spaceCheckbox, "gapx 8"); //$NON-NLS-1$
    delimiterPanel.add(otherCheckbox, "gapx 8"); //$NON-NLS-1$
    delimiterPanel.add(otherDelimiterField, " w 40,wrap"); //$NON-NLS-1$

    addUpdatable(()->{
      // The text field is shown while Other is ticked or a custom delimiter is present, and hidden
      // otherwise.
      otherDelimiterField.setVisible(otherCheckbox.isSelected() || !getOtherDelimiterString().isEmpty());
    });

    add(delimiterPanel, "aligny top, wrap 10");  //$NON-NLS-1$
    
    JPanel rightPanel=new JPanel(new MigLayout("insets 0"));

    {
      CheckBox coalesceBox = new CheckBox(new ValueAction<>(Messages.getString("AdvancedDelimiterConfigPanel.CoalesceLabel"), //$NON-NLS-1$
          dataSource::getCoalesceConsecutiveDelimiters, dataSource::setCoalesceConsecutiveDelimiters));
      coalesceBox.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.CoalesceTip")); 

      rightPanel.add(coalesceBox, ""); //$NON-NLS-1$
      
      rightPanel.add(new JLabel(Messages.getString("AdvancedDelimiterConfigPanel.EncodingLabel")),"gapx 16"); //$NON-NLS-1$

      ValueAction<Charset> encodingAction=new ValueAction<>(dataSource::getCharset,dataSource::setCharset,XText2DDataSource::getSupportedCharsets);
      ComboBox<Charset> encodingBox = new ComboBox<>(encodingAction);

      encodingBox.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.EncodingTip")); 
      
      
      rightPanel.add(encodingBox,"gapx 6, pushx,growx,wrap 8");//$NON-NLS-1$
    }
    
    {
      CheckBox emptyValuesBox=new CheckBox(new ValueAction<>(Messages.getString("AdvancedDelimiterConfigPanel.EmptyValuesLabel"), //$NON-NLS-1$
        dataSource::isBlankValuesRepeatPrevious, dataSource::setBlankValuesRepeatPrevious));
  
      emptyValuesBox.setToolTipText(Messages.getString("AdvancedDelimiterConfigPanel.EmptyValuesTooltip")); 
    
      rightPanel.add(emptyValuesBox, ""); //$NON-NLS-1$

      rightPanel.add(new JLabel(Messages.getString("AdvancedDelimiterConfigPanel.QuotesLabel")),"gapx 16"); //$NON-NLS-1$


      ValueAction<FieldQualifier> fieldQualifierAction=new ValueActionBuilder()//
          .getter(this::getFieldQualifier)
          .setter(this::setFieldQualifier)
          .optionProvider(this::getFieldQualifierOptions)
          .build();

      fieldQualifierAction.setTooltip(Messages.getString("AdvancedDelimiterConfigPanel.QuotesTip"));

      rightPanel.add(new ComboBox<>(fieldQualifierAction), "gapx 6, growx,pushx, wrap 8"); //$NON-NLS-1$

    }

    {
      JLabel label=new JLabel(Messages.getString("AdvancedDelimiterConfigPanel.LocaleLabel"));
      
      String tip=Messages.getString("AdvancedDelimiterConfigPanel.LocaleTip");
      
      label.setToolTipText(tip);
      
      rightPanel.add(label, "skip 1, gapx 16"); //$NON-NLS-1$

      ValueAction<SubxLocale> localeAction=new ValueAction<SubxLocale>(this::getSourceLocale,this::setSourceLocale).setOptionsGetter(this::getLocaleOptions);
      
      localeAction.setTooltip(tip);

      ComboBox<SubxLocale> localeCombo=new ComboBox< >(localeAction);
      
      rightPanel.add(localeCombo, "gapx 6, growx,pushx, wrap"); //$NON-NLS-1$
    }
    
    
    add(rightPanel, "aligny top, growx, pushx ,wrap");

    // Runs the updatables once so the field's initial visibility matches the loaded delimiters.
    update();
  }

  
  protected FieldQualifier getFieldQualifier() {
    char fq = this.dataSource.getFieldQualifier();
    switch (fq) {
      case '\0':
        return FieldQualifier.NONE;
      case '"':
        return FieldQualifier.DOUBLE_QUOTE;
      case '\'':
        return FieldQualifier.SINGLE_QUOTE;
      default:
        // Only '\0', '"' and '\'' map to a FieldQualifier; any other qualifier in the data source
        // fails here.
        throw new RuntimeException("Unsupported field qualifier " + fq);
    }
  }

  protected void setFieldQualifier(FieldQualifier fq) {
    dataSource.setFieldQualifier(fq.getCharacter());
  }

  public List<FieldQualifier> getFieldQualifierOptions() {
    return Arrays.asList(FieldQualifier.values());
  }

  /**
   * Set the locale of the source file; an empty locale code clears it.
   *
   * @param locale locale
   */
  public void setSourceLocale(SubxLocale locale) {
    // An empty locale code stores null instead of a Java locale.
    if (locale.getLocaleCode().isEmpty()) dataSource.setLocale(null);
    else dataSource.setLocale(locale.getJavaLocale());
  }

  /**
   * Get the locale of the source file
   *
   * @return source locale
   */
  public SubxLocale getSourceLocale() {
    return new SubxLocale(dataSource.getLocale());
  }
  
  /**
   * Built on first request and reused for the life of the panel. It is transient, so it is rebuilt
   * after deserialization.
   */
  private transient List<SubxLocale> localeOptions=null;

  public Collection<SubxLocale> getLocaleOptions() {
    if (localeOptions==null) {
      List<SubxLocale> locales = new ArrayList<>();
      
      // The first entry carries no specific locale, so that choice leaves the source without a
      // locale.
      locales.add(new SubxLocale((Locale)null)); // Entry without a specific locale
      
      locales.addAll(LocaleManager.instance().getSupportedLocales());
      
      localeOptions=locales;
    }
    return localeOptions;
  }


  /**
   * Add a new delimiter to the list of delimiters.
   * 
   * @param delimiter Delimiter
   */
  protected void addDelimiter(char delimiter) {
    String delimiters = dataSource.getDelimiters();
    // Each character is kept at most once, so repeated ticks do not duplicate it.
    if (delimiters.indexOf(delimiter)<0) delimiters+=delimiter;
    dataSource.setDelimiters(delimiters);
  }

  /**
   * Remove a delimiter from the list of delimiters.
   * 
   * @param delimiter Delimiter
   */
  protected void removeDelimiter(char delimiter) {
    String delimiters = dataSource.getDelimiters();
    // Removes every occurrence of the character, not just the first.
    delimiters=delimiters.replace(String.valueOf(delimiter),""); //$NON-NLS-1$
    dataSource.setDelimiters(delimiters);
  }

  /**
   * Set the "other" delimiter from a string.
   * 
   * @param value String (could contain zero or more characters)
   */
  public void setOtherDelimiterString(String value) {
    char c = getOtherDelimiter();

    // The previous custom character is removed first, so editing the field replaces the custom
    // delimiter rather than adding a second one. An empty value then leaves no custom delimiter.
    if (c!='\0') removeDelimiter(c);
    // Only the last character typed is used, so "ab" adds 'b'. If that character is one of the
    // fixed delimiters, it is added as that delimiter and its check box turns on instead.
    if (value.length()>0) addDelimiter(value.charAt(value.length()-1));
  }

  /**
   * Return true if the "other" delimiter can be edited
   */
  protected boolean canSetOtherDelimiterString() {
    return getOtherDelimiter()!='\0' || isOtherDelimiterOn;
  }
  /**
   * Return a string corresponding to the "other" delimiter
   * 
   * @return String
   */
  public String getOtherDelimiterString() {
    char c = getOtherDelimiter();
    if (c=='\0') return "";
    return String.valueOf(c);
  }

  /**
   * Return true if a given delimiter is in the delimiter list.
   * 
   * @param delimiter Delimiter to check
   */
  protected boolean hasDelimiter(char delimiter) {
    return dataSource.getDelimiters().indexOf(delimiter)>=0;
  }

  /**
   * Return the index of the delimiter.
   * 
   * @param c Delimiter
   * 
   * @return Index of the delimiter in the array of supported delimiters or -1 if it is not supported
   */
  protected int delimiterIndex(char c) {
    for (int ct=0; ct<cDelimiters.length; ct++) if (c==cDelimiters[ct]) return ct;
    return -1;
  }

  /**
   * Return the custom delimiter.
   * 
   * @return Delimiter character or '\0' if there is none.
   */
  protected char getOtherDelimiter() {
    String delimiters = dataSource.getDelimiters();
    int end = delimiters.length();
    for (int ct=0; ct<end; ct++) {
      char c = delimiters.charAt(ct);
      if (delimiterIndex(c)<0) return c;
    }
    return '\0';
  }

  /**
   * Create a check box for a supported delimiter.
   * 
   * @param name Name
   * @param delimiterFlag Delimiter flag
   * 
   * @return CheckBox
   */
  private CheckBox createDelimiterCheckbox(String name, int delimiterFlag) {
    return new CheckBox(new DelimiterAction(name, delimiterFlag));
  }

  /**
   * Action class for the delimiter check boxes.
   */
  private class DelimiterAction extends AbstractValueAction<Boolean> {
    /** Delimiter flag */
    int delimiterFlag;

    /**
     * Constructor.
     * 
     * @param name Name
     * @param flag Delimiter flag
     */
    @SuppressWarnings("synthetic-access")

    DelimiterAction(String name, int flag) {
      setName(name);
      delimiterFlag=flag;
    }

    /* (non-Javadoc)
     * @see com.subx.general.ui.iapi.actions.AbstractValueAction#setValue(java.lang.Object)
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected void setValue(Boolean value) {

      // delimiterFlag indexes cDelimiters, so the c* constants must stay in the same order as that
      // array. The Other slot is handled separately, so its placeholder character is never written
      // to the data source.
      if (delimiterFlag==cOther) {
        // The Other box keeps its own flag because it can be ticked before any character is typed.
        // While the flag is on, the text field stays enabled even though no custom delimiter
        // exists yet.
        isOtherDelimiterOn = value;
        if (isOtherDelimiterOn) {
          // Moves focus to the text field so the custom character can be typed right away.
          otherDelimiterField.grabFocus();
        }
        else {
          // Unticking also drops the custom character. Otherwise getValue would still report the
          // box as checked, because a custom delimiter exists.
          char c = getOtherDelimiter();
          if (c!='\0') removeDelimiter(c);
        }
      }
      else if (ObjectUtilities.getBooleanValue(value)) addDelimiter(cDelimiters[delimiterFlag]);
      else removeDelimiter(cDelimiters[delimiterFlag]);
    }

    /* (non-Javadoc)
     * @see com.subx.general.ui.iapi.actions.AbstractValueAction#getValue()
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected Boolean getValue() {

      if (delimiterFlag==cOther) {
        // Checked when either the flag is on or the data source already holds a custom character.
        // This covers sources loaded with a custom delimiter before the box was ever ticked.
        return isOtherDelimiterOn
            || getOtherDelimiter()!='\0';
      }
      return hasDelimiter(cDelimiters[delimiterFlag]);
    }
  }
}
