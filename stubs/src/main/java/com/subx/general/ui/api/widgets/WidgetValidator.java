// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.widgets;

/**
 * Checks the value a widget holds and says how good it is.
 */
@FunctionalInterface
public interface WidgetValidator
{
    ValidationResult validate(Object value);

    /**
     * How serious a validation result is; NONE when there was nothing to check.
     */
    enum ValidationLevel
    {
        NONE, OK, WARNING, ERROR
    }

    /**
     * A level and the message that explains it (null for NONE and OK).
     */
    final class ValidationResult
    {
        private final ValidationLevel level;

        private final String message;

        public ValidationResult(ValidationLevel level)
        {
            this(level, null);
        }

        public ValidationResult(ValidationLevel level, String message)
        {
            this.level = level;
            this.message = message;
        }

        public ValidationLevel getLevel()
        {
            return level;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
