// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.jdbc.ui.iapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The form of the JDBC URLs of one kind of connection of a driver, as a template with named
 * parameters: "jdbc:h2:tcp://{host}[:{port}]/{database}". A part in brackets is left out when
 * its parameters have no value. render() fills the template from properties; parse() reads them
 * back from a URL.
 */
public class XURLSpecification
{
    /**
     * The known specifications.
     */
    public static final Factory cFactory = new Factory();

    /**
     * One parameter of a URL template.
     */
    public static class Parameter
    {
        private final String id;
        private final String label;
        private final String defaultValue;
        private final boolean optional;
        private final String valuePattern;

        /**
         * @param valuePattern the regular expression a value must match when a URL is parsed;
         *        null for any text without the template's next literal character
         */
        public Parameter(String id, String label, String defaultValue, boolean optional, String valuePattern)
        {
            this.id = id;
            this.label = label;
            this.defaultValue = defaultValue;
            this.optional = optional;
            this.valuePattern = valuePattern;
        }

        public String getId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }

        public String getDefaultValue()
        {
            return defaultValue;
        }

        public boolean isOptional()
        {
            return optional;
        }

        /**
         * @return the class of a special editor component for the value, or null for a text field
         */
        public Class<?> getEditorClass()
        {
            return null;
        }
    }

    /**
     * Finds specifications by driver and by URL.
     */
    public static class Factory
    {
        private final List<XURLSpecification> specifications = new ArrayList<>();
        private final Map<String, String> driverNames = new HashMap<>();

        protected Factory()
        {
            registerDriverName("org.h2.Driver", "H2");
            register(new XURLSpecification("H2 Server", "Server", "org.h2.Driver",
                "jdbc:h2:tcp://{host}[:{port}]/{database}",
                new Parameter("host", "Host", "localhost", false, "[^:/]+"),
                new Parameter("port", "Port", "9092", true, "[0-9]+"),
                new Parameter("database", "Database", null, false, ".+")));
            register(new XURLSpecification("H2 In-Memory", "In-Memory", "org.h2.Driver", "jdbc:h2:mem:{database}",
                new Parameter("database", "Database", null, false, ".+")));
            register(new XURLSpecification("H2 File", "File", "org.h2.Driver", "jdbc:h2:{database}",
                new Parameter("database", "Database file", null, false, "(?!mem:|tcp:|ssl:|zip:).+")));
        }

        public synchronized void register(XURLSpecification specification)
        {
            specifications.add(specification);
        }

        public synchronized void registerDriverName(String driverClass, String name)
        {
            driverNames.put(driverClass, name);
        }

        /**
         * @return the first specification that can parse the URL, or null
         */
        public synchronized XURLSpecification getURLSpecification(String url)
        {
            if (url != null)
            {
                for (XURLSpecification specification : specifications)
                {
                    if (specification.parse(url, new Properties()))
                    {
                        return specification;
                    }
                }
            }
            return null;
        }

        synchronized List<XURLSpecification> getSpecifications(String driverClass)
        {
            List<XURLSpecification> result = new ArrayList<>();
            for (XURLSpecification specification : specifications)
            {
                if (specification.driverClass.equals(driverClass))
                {
                    result.add(specification);
                }
            }
            return result;
        }

        synchronized String getDriverName(String driverClass)
        {
            return driverNames.getOrDefault(driverClass, driverClass);
        }
    }

    /**
     * Lookups by driver.
     */
    public static final class Util
    {
        private Util()
        {
        }

        /**
         * @return the specifications of the driver class; for a driver without any, one that
         *         takes the whole URL as its only parameter
         */
        public static List<XURLSpecification> getSpecificationsForDriver(String driverClass)
        {
            List<XURLSpecification> result = cFactory.getSpecifications(driverClass);
            if (result.isEmpty() && driverClass != null)
            {
                result.add(new XURLSpecification("JDBC URL", "URL", driverClass, "{url}",
                    new Parameter("url", "URL", "jdbc:", false, ".+")));
            }
            return result;
        }

        /**
         * @return the name shown for the driver class; the class name when none is known
         */
        public static String getDriverName(String driverClass)
        {
            return cFactory.getDriverName(driverClass);
        }
    }

    private final String name;
    private final String label;
    private final String driverClass;
    private final String template;
    private final Parameter[] parameters;

    /**
     * @param name the name of the kind of connection, such as "H2 Server"
     * @param label the short label that tells it from the driver's other kinds, such as "Server"
     */
    public XURLSpecification(String name, String label, String driverClass, String template, Parameter... parameters)
    {
        this.name = name;
        this.label = label;
        this.driverClass = driverClass;
        this.template = template;
        this.parameters = parameters.clone();
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public Parameter[] getParameters()
    {
        return parameters.clone();
    }

    /**
     * @return the URL of the template filled with the properties; an optional part whose
     *         parameters have no value is left out
     */
    public String render(Properties properties)
    {
        StringBuilder url = new StringBuilder();
        StringBuilder optional = null;
        boolean optionalFilled = true;
        int i = 0;
        while (i < template.length())
        {
            char c = template.charAt(i);
            StringBuilder target = optional != null ? optional : url;
            if (c == '[')
            {
                optional = new StringBuilder();
                optionalFilled = true;
                i++;
            }
            else if (c == ']' && optional != null)
            {
                if (optionalFilled)
                {
                    url.append(optional);
                }
                optional = null;
                i++;
            }
            else if (c == '{')
            {
                int close = template.indexOf('}', i);
                String value = properties.getProperty(template.substring(i + 1, close));
                if (value == null || value.isEmpty())
                {
                    optionalFilled = false;
                }
                else
                {
                    target.append(value);
                }
                i = close + 1;
            }
            else
            {
                target.append(c);
                i++;
            }
        }
        return url.toString();
    }

    /**
     * Reads the parameter values of a URL of this form into the properties; the properties are
     * left as they are when the URL has another form.
     *
     * @return whether the URL has this form
     */
    public boolean parse(String url, Properties properties)
    {
        if (url == null)
        {
            return false;
        }
        Matcher matcher = toPattern().matcher(url);
        if (!matcher.matches())
        {
            return false;
        }
        for (int i = 0; i < parameters.length; i++)
        {
            String value = matcher.group("p" + i);
            if (value == null)
            {
                properties.remove(parameters[i].getId());
            }
            else
            {
                properties.setProperty(parameters[i].getId(), value);
            }
        }
        return true;
    }

    private Pattern toPattern()
    {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < template.length())
        {
            char c = template.charAt(i);
            if (c == '[')
            {
                regex.append("(?:");
                i++;
            }
            else if (c == ']')
            {
                regex.append(")?");
                i++;
            }
            else if (c == '{')
            {
                int close = template.indexOf('}', i);
                String id = template.substring(i + 1, close);
                int index = indexOf(id);
                Parameter parameter = parameters[index];
                String valuePattern = parameter.valuePattern != null ? parameter.valuePattern : ".+?";
                regex.append("(?<p").append(index).append('>').append(valuePattern).append(')');
                i = close + 1;
            }
            else
            {
                int next = i;
                while (next < template.length() && "[]{".indexOf(template.charAt(next)) < 0)
                {
                    next++;
                }
                regex.append(Pattern.quote(template.substring(i, next)));
                i = next;
            }
        }
        return Pattern.compile(regex.toString());
    }

    private int indexOf(String id)
    {
        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i].getId().equals(id))
            {
                return i;
            }
        }
        throw new IllegalStateException("The URL template " + template + " names the unknown parameter " + id);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
