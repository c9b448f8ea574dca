/*
 * Maps data source classes to tree browser classes and creates a new browser on each lookup. Pairs
 * are kept in registration order. A lookup returns the first pair whose source class matches the
 * source's runtime class or a supertype of it, so an earlier, broader registration wins over a
 * later, narrower one. When nothing matches, or nothing has been registered, it returns a Default
 * browser.
 */
package com.sytalin.dataimport.ui.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.dataimport.ui.iapi.source.IDataSourceTreeBrowser;
import com.subx.general.core.iapi.util.ObjectUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSourceTreeBrowserRegistry implements IDataSourceTreeBrowser.Registry
{
    /**
     * Null until the first register call.
     */
    List<Pair> browserMap;

    private class Pair
    {
        Class<?> datasourceClass;
        Class<?> browserClass;
        public Pair(Class<?> datasourceClass, Class<?> browserClass) {
            this.datasourceClass = datasourceClass;
            this.browserClass = browserClass;
        }
    }

    //-------------------------------------------------------------------

    @Override
    public void register(Class<? extends IAggregatedDataSource> sourceClass, Class<? extends IDataSourceTreeBrowser> browserClass)
    {
        if (browserMap == null)
            browserMap = new ArrayList<Pair> ();

        // Duplicates are not checked; registering the same class twice adds a second pair.
        browserMap.add(new Pair(sourceClass, browserClass));
    }

    //-------------------------------------------------------------------

    @Override
    public void unregister(Class<? extends IAggregatedDataSource> sourceClass)
    {
        // Removes every pair registered for sourceClass or for any supertype of it. Example: if X
        // is registered, unregistering a subclass Y of X also removes X's pair.
        if (browserMap != null) {
            Iterator<Pair> pairs = browserMap.iterator();
            while (pairs.hasNext()) {
                Class<?> clazz = pairs.next().datasourceClass;
                if (clazz.isAssignableFrom(sourceClass))
                    pairs.remove();
            }
        }
    }

    //-------------------------------------------------------------------

    @Override
    public IDataSourceTreeBrowser getBrowser(IAggregatedDataSource source)
    {
        Class<?> sourceClass = source.getClass();

        if (browserMap != null) {
            for (Pair pair : browserMap) {
                if (pair.datasourceClass.isAssignableFrom(sourceClass)) {
                    try {
                        // A new browser is made on every call, and any error creating it is
                        // rethrown unchecked.
                        return (IDataSourceTreeBrowser)ObjectUtilities.newInstance(pair.browserClass);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return new IDataSourceTreeBrowser.Default();
    }
}
