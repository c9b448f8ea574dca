/*
 * Keeps the user's library of data sources and import queries in a user configuration node and
 * rewrites that node after each change. On construction it loads the node, or imports the legacy
 * datasources node when the main node does not exist yet. Each mutating override runs the
 * superclass operation through perform. perform reloads from storage if the operation throws, and
 * commits otherwise. commit drops queries whose source is no longer present, writes the library
 * through a temp file and notifies the registered listeners.
 */
package com.sytalin.dataimport.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.sytalin.aggregation.core.internal.Plugin;
import com.sytalin.aggregation.core.internal.matrix.ImportLibrary;
import com.sytalin.dataimport.core.iapi.QUserDataLibrary;
import com.subx.general.core.api.notification.IListener;
import com.subx.general.core.api.notification.IndirectNotifier;
import com.subx.general.core.api.plugin.ConfigurationScope;
import com.subx.general.core.api.preferences.IConfiguration;
import com.subx.general.core.api.preferences.IConfigurationNode;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.core.iapi.xml.XMLReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * INTERNAL: This class holds the user's library of data sources and import queries.
 *
 * Reads and writes are synchronized, since the instance may be shared by multiple threads.
 *
 */

public class UserDataLibrary extends ImportLibrary implements QUserDataLibrary
{

   private static final String LEGACY_NODE = "datasources.xml";
   private static final String CONFIGURATION_NODE = "library";

   /**
    * Shared instance, created lazily by getInstance and never replaced once set.
    */
   private static UserDataLibrary INSTANCE;

   /**
    * If normal construction throws, a corrupted instance is stored before rethrowing. The first
    * caller sees the error, while later callers get an instance whose load does nothing until a
    * successful commit clears the flag.
    */
   public static synchronized UserDataLibrary getInstance()
   {
      if (INSTANCE == null)
      {
         try
         {
            INSTANCE = new UserDataLibrary(false);
         }
         catch (RuntimeException e)
         {
            INSTANCE = new UserDataLibrary(true);
            throw e;
         }
      }
      return INSTANCE;
   }

   /**
    * Loads nothing from storage, and corrupted keeps its initializer value of false.
    */
   public UserDataLibrary()
   {
   }

   protected UserDataLibrary(boolean corrupted)
   {
      // Field initializers run before this body even though they are declared below, so this
      // assignment is not overwritten by the false default.
      this.corrupted = corrupted;

       if (!corrupted)
       {

            IConfigurationNode node = IConfiguration.create().getUserConfigurationNode(Plugin.getNamespace(), CONFIGURATION_NODE);

            if (!node.exists())
            {
               // loadLegacy passes the sources to withSources, which commits them. After a
               // successful migration the main node exists, so the next construction takes the
               // load branch.
               loadLegacy();
            }
            else {
               load();
            }
       }
   }

   private IndirectNotifier notifier = new IndirectNotifier();
   private boolean corrupted = false;

   @Override
   public synchronized void add(Stream<IAggregatedDataSource> sources, Stream<QImportQueryConfiguration> queries)
   {
      perform(() ->
      { //may be null, we have to accept that
         if (sources != null)
         {
            // Calls the superclass directly rather than this class's addSource and addQuery, so a
            // whole batch ends in a single commit instead of one write per item.
            sources.forEachOrdered(s -> super.addSource(s, true));
         }
         if (queries != null)
         {
            queries.forEachOrdered(q -> super.addQuery(q, true));
         }
      });
   }

   @Override
   public synchronized ImportLibrary withQueries(List<QImportQueryConfiguration> queries)
   {
      perform(() -> super.withQueries(queries));

      return this;
   }

   @Override
   public synchronized ImportLibrary withSources(List<IAggregatedDataSource> sources)
   {
      perform(() -> super.withSources(sources));
      return this;
   }

   @Override
   public synchronized UserDataLibrary addQuery(QImportQueryConfiguration query, boolean overwrite)
   {
      perform(() -> super.addQuery(query, overwrite));

      return this;
   }

   @Override
   public synchronized UserDataLibrary addSource(IAggregatedDataSource source, boolean overwrite)
   {
      perform(() -> super.addSource(source, overwrite));

      return this;
   }

   @Override
   public synchronized void remove(Stream<IAggregatedDataSource> sources, Stream<QImportQueryConfiguration> queries)
   {
      perform(() ->
      { //may be null, we have to accept that
         if (queries != null)
         {
            // Uses the superclass removals for the same reason as add, so the batch produces one
            // commit.
            queries.forEach(query -> super.removeQuery(query));
         }
         if (sources != null)
         {
            sources.forEach(source -> super.removeSource(source));
         }
      });
   }

   @Override
   public synchronized UserDataLibrary removeSource(IAggregatedDataSource source)
   {
      perform(() -> super.removeSource(source));
      return this;
   }

   @Override
   public synchronized UserDataLibrary removeQuery(QImportQueryConfiguration query)
   {
      perform(() -> super.removeQuery(query));
      return this;
   }

   /**
    * If the operation throws, the persisted state is reloaded to discard any partial in-memory
    * change, and the exception is rethrown without committing.
    */
   private void perform(Runnable op)
   {
      try
      {
         op.run();
      }
      catch (RuntimeException e)
      {
         load();
         throw e;
      }
      commit();
   }

   private void load()
   {

      // A corrupted instance never reads storage, which keeps the empty in-memory library in
      // place.
      if (corrupted)
         return;

      IConfiguration config = IConfiguration.create();
      try (InputStream iStream = config.getUserConfigurationNode(Plugin.getNamespace(), CONFIGURATION_NODE).getInputStream())
       {
         // A missing stream leaves the library unchanged, but listeners are still notified.
         if (iStream != null)
         {
            readFromStream(iStream);
         }
      }
      catch (IOException ioe)
      {
         Throwable t = ExceptionUtilities.getRootCause(ioe);

         Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unable to load user library:\n" + t.getMessage());
         throw new RuntimeException(ioe);
      }
      notifyUpdated();
   }

   /**
    * Describes the legacy format: a datasources list of source elements, each resolved through the
    * data source registry.
    */
   @SuppressWarnings(
   { "unchecked", "rawtypes" })
   private static final XMLTag LEGACY_SOURCES_TAG = new XMLListTag("datasources", XMLObjectTag.createGlobalObjectTag("source", IAggregatedDataSource.cRegistry)).deprecate();

   /**
    * Read failures are only logged, so a damaged legacy file leaves the library without those
    * sources instead of failing construction.
    */
   public void loadLegacy()
   {
        IConfiguration config = IConfiguration.create();
         try (InputStream iStream = config.getUserConfigurationNode(Plugin.getNamespace(), LEGACY_NODE).getInputStream())
         {
           if (iStream != null)
           {
              try (Reader reader = new InputStreamReader(iStream))
              {
                 List<?> list = (List<?>) ObjectUtilities.cast(XMLReader.readInput(LEGACY_SOURCES_TAG, reader));
                 withSources(CollectionUtilities.restrict(list, IAggregatedDataSource.class).collect(Collectors.toList()));
              }
           }
         }
         catch (Exception e)
         {
           Throwable t = ExceptionUtilities.getRootCause(e);

           Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Unable to read legacy sources:\n" + t.getMessage());
         }
   }

   protected synchronized void commit()
   {

      Set<IAggregatedDataSource> sources = new HashSet<>(getSources());
      // Example: sources {A} with queries q1 on A and q2 on B gives orphans [q2].
      if (!getQueries().stream().map(q -> q.getSource()).allMatch(sources::contains))
      {
         List<QImportQueryConfiguration> orphans = getQueries().stream().filter( q -> !sources.contains(q.getSource())).collect(Collectors.toList());

         // remove goes through perform, which commits on its own. The monitor is reentrant, so
         // this nested commit writes the cleaned library first and the outer commit then writes it
         // again.
         remove(null, orphans.stream());

         Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Detected orphaned queries in user library and attempted to clean before writing");
      }

      IConfigurationNode config = IConfiguration.create().getConfigurationNode(ConfigurationScope.UserScope, Plugin.getNamespace(), CONFIGURATION_NODE);
      try 
      {
         File node = config.getAsFile();
         // Creates the file if it is missing. If the file already exists this returns false and
         // the writability check below still runs.
         node.createNewFile();
         if (!node.exists() || !node.canWrite())
         {
            throw new RuntimeException("Cannot write to configuration: " + config);
         }

         // Saving to a temp file first means a failing save never touches the configuration file.
         // The file is only replaced by a finished copy.
         File tempFile = File.createTempFile(CONFIGURATION_NODE, "");
         try
         {
            saveToFile(tempFile);
            // If the save produced no file, the configuration is left as it was.
            if (tempFile.exists())
            {

               Files.copy(tempFile.toPath(), node.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
         }
         finally
         {
            // Runs whether or not the save or copy succeeded, so the temp file is always removed.
            tempFile.delete();
         }
      }
      catch (Exception e)
      {
         // Restores the in-memory library from the last persisted state, then rethrows as an
         // unchecked exception. A corrupted instance skips the reload.
         load();
         throw ExceptionUtilities.asRuntime(e);
      }
      // A successful write makes storage authoritative again, so later loads read it even on an
      // instance created as corrupted.
      corrupted = false;
      notifyUpdated();
   }

   private void notifyUpdated()
   {
      // Only listeners that implement Listener are called. Other IListener registrations are
      // ignored here.
      Listener[] listeners = notifier.getListenerArray(Listener.class);
      for (Listener listener : listeners)
      {
         listener.libraryUpdated();
      }
   }

   /**
    * Not synchronized, and it delegates straight to the notifier.
    */
   public boolean addListener(IListener listener)
   {
      return notifier.addListener(listener);
   }

   public boolean removeListener(IListener listener)
   {
      return notifier.removeListener(listener);
   }

   /**
    * The read accessors are synchronized only so they cannot run in the middle of a mutation or
    * commit on another thread.
    */
   @Override
   public synchronized Stream<QImportQueryConfiguration> getQueriesLinkedTo(IAggregatedDataSource source)
   {
     return super.getQueriesLinkedTo(source);
   }

   @Override
   public synchronized Optional<IAggregatedDataSource> getSource(String name)
   {
     return super.getSource(name);
   }

   @Override
   public synchronized Optional<QImportQueryConfiguration> getQuery(String name)
   {
     return super.getQuery(name);
   }

   @Override
   public synchronized List<IAggregatedDataSource> getSources()
   {
     return super.getSources();
   }

   @Override
   public synchronized List<QImportQueryConfiguration> getQueries()
   {
     return super.getQueries();
   }

   @Override
   public void notifyNameChanged(IAggregatedDataSource source)
   {
      // Commits before notifying, so listeners observe the renamed item already persisted. This
      // method takes no lock itself, but commit is synchronized.
      commit();
      Listener[] listeners = notifier.getListenerArray(Listener.class);
      for (Listener listener : listeners)
      {
         listener.sourceNameChanged(source);
      }
   }

   @Override
   public void notifyNameChanged(QImportQueryConfiguration query)
   {
      // Same sequence as the source rename: persist first, then tell each listener which query
      // changed.
      commit();
      Listener[] listeners = notifier.getListenerArray(Listener.class);
      for (Listener listener : listeners)
      {
         listener.queryNameChanged(query);
      }
   }

}
