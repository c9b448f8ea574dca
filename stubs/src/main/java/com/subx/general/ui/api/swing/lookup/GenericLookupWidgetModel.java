// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.swing.lookup;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * How a {@link SubxLookupWidget} finds its options from typed text: a test of typed text against
 * an option, and the text that stands for an option.
 */
public class GenericLookupWidgetModel<T> {

    private final BiPredicate<String, T> matcher;
    private final Function<T, String> textGetter;

    /**
     * @param matcher tells whether an option matches the typed text
     * @param textGetter gives the text of an option (it may be given null)
     */
    public GenericLookupWidgetModel(BiPredicate<String, T> matcher, Function<T, String> textGetter) {
        this.matcher = matcher;
        this.textGetter = textGetter;
    }

    public boolean matches(String typedText, T option) {
        return option != null && matcher.test(typedText, option);
    }

    public String getText(T option) {
        return textGetter.apply(option);
    }
}
