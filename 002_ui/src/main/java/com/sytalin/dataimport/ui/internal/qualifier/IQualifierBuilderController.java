/*
 * Defines what the qualifier builder UI needs from its model. This covers the field list, the
 * per-field comparator terms and their indices, the comparators allowed for each field, and the
 * filter logic text. It also covers the whole qualifier and creating an editor for a term's value.
 * It is an INotifier, and its Listener separates plain updates from a need to rebuild.
 */
package com.sytalin.dataimport.ui.internal.qualifier;

import com.sytalin.ui.api.QModelDocumentFrame;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.INotifier;
import com.subx.general.data.core.api.IField;
import com.subx.general.data.core.api.qualifier.IQualifierFieldComparatorTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTerm;
import com.subx.general.data.core.api.qualifier.IQualifierTermFactory;
import com.subx.general.data.core.api.qualifier.QualifierComparator;

import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

public interface IQualifierBuilderController<F extends IField> extends INotifier {
  
  List<F> getFields();
  
  List<? extends IQualifierFieldComparatorTerm<F>> getFieldTerms();
  
  /**
   * FilterComponent shows this value only when it is above zero, and shows a blank label
   * otherwise.
   */
  int getFieldIndex(IQualifierFieldComparatorTerm<F> term);
  
  List<QualifierComparator> getComparators(F field);
  
  void addFieldTerm(IQualifierFieldComparatorTerm<F> term);

  void removeFieldTerm(IQualifierFieldComparatorTerm<F> term);

  Optional<String> setQueryFilterLogic(String logic);
  
  String getQueryFilterLogic();
  
  void setQualifier(IQualifierTerm qualifier);
  
  IQualifierTerm getQualifier();

  Optional<String> regenerateQuery();

  Optional<String> validateQualifier(String query);

  IQualifierTermFactory<F> getQualifierFactory();

  /**
   * FilterComponent calls this on construction and after every comparator change. A null result
   * makes its value wrapper throw a NullPointerException.
   */
  JComponent createValueComponentFor(IQualifierFieldComparatorTerm<F> term, QModelDocumentFrame frame);

  /**
   * The two callbacks distinguish a qualifier that changed in place from one whose UI must be
   * rebuilt.
   */
  interface Listener extends IListener {
    void qualifierUpdated(IQualifierBuilderController<?> controller);
    void qualifierNeedsRebuild(IQualifierBuilderController<?> controller);
  }

}
