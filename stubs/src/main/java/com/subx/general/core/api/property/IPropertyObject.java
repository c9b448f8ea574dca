// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.api.property;

import com.subx.general.core.api.notification.IListener;

/**
 * An object that carries values under properties.
 */
public interface IPropertyObject
{
    /**
     * @return the value, or null when the property was never set
     */
    <V> V get(XProperty<?, V> property);

    /**
     * An object whose properties can be set.
     */
    interface Mutable extends IPropertyObject
    {
        /**
         * Setting null removes the value.
         */
        <V> void set(XProperty<?, V> property, V value);

        interface Listener extends IListener
        {
            <T extends IPropertyObject.Mutable, V> void propertyDidChange(T object,
                XProperty<? super T, V> property, V oldValue, V newValue);
        }
    }
}
