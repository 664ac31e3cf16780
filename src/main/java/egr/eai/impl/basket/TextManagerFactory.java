/*
 * Creates article and basket text managers for sessions and shares one parsed TextConfig among all
 * managers with the same kind and configuration name. A session or application property
 * egr.eai.basket.<kind> names a file that is resolved against the etc directory; without that
 * property, the classpath resource <kind>.xml beside this class is loaded. File-based
 * configurations register with the application's config file watch service, if it exists. That
 * service reloads the shared config when the file changes and drops it from the cache when the
 * file is gone. getInstance hands out the factory held in the application's configuration data.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BasketInitializationException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IConfigFileChangeListener;
import egr.eai.fw.IConfigFileSet;
import egr.eai.fw.IConfigFileWatchService;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

final
class TextManagerFactory {
    private final IApplication m_app;
    /**
     * Entries are added by get and removed by watch callbacks, so the map is a concurrent one.
     */
    private final ConcurrentHashMap<Key,WatchedConfig> m_configs = new ConcurrentHashMap<>();
    /**
     * Null when the application has no watch service; registerWatchListener checks for that before
     * registering.
     */
    private final IConfigFileWatchService m_watchService;
    
    private TextManagerFactory ( IApplication app ) {
        m_app = app;
        
        IConfigFileWatchService svc;
        try {
            svc = m_app.getAppService( IConfigFileWatchService.class );
        } catch ( ServiceNotSupportedException ex ) {
            log().warn(
                "configuration file watch service not supported, " +
                    "text manager configurations will not be updated"
            );
            svc = null;
        }
        m_watchService = svc;
    }
    
    ArticleTextManager newArticleTextManager ( ISession session )
        throws BasketInitializationException
    {
        // The config is fetched on each call, so a new manager gets whichever version is cached at
        // that moment.
        final TextConfig cfg = get( getKey( session, "arttext" ) );
        return new ArticleTextManager( session, cfg );
    }
    
    BasketTextManager newBasketTextManager ( ISession session )
        throws BasketInitializationException
    {
        final TextConfig cfg = get( getKey( session, "bsktext" ) );
        return new BasketTextManager( session, cfg );
    }
    
    static
    TextManagerFactory getInstance ( IApplication app ) {
        // Delegates to the application's configuration data keyed by this class, with a supplier
        // that builds a new factory.
        return app.getConfigurationData(
            TextManagerFactory.class,
            () -> { return new TextManagerFactory( app ); }
        );
    }
    
    private ILogger log () {
        return Logger.get( m_app, LOG_FACILITY.get() );
    }
    
    /**
     * The session property wins over the application property. For example, with what "arttext"
     * both lookups use "egr.eai.basket.arttext", and with neither set the name is empty, which
     * selects the classpath resource in get.
     */
    private Key getKey ( ISession session, String what ) {
        final String cfgKey = "egr.eai.basket." + what;
        Optional<String> cfgName = Funcs.getProperty( session, cfgKey );
        if ( !cfgName.isPresent() ) {
            cfgName = Funcs.getProperty( session.getApplication(), cfgKey );
        }
        return new Key( what, cfgName.orElse( "" ) );
    }
    
    /**
     * Two threads may both miss and load the same key; putIfAbsent keeps the first entry, and the
     * other object is discarded without registering, so each cached entry has at most one watch
     * listener.
     */
    private TextConfig get ( Key key ) throws BasketInitializationException {
        WatchedConfig cfg = m_configs.get( key );
        if ( cfg == null ) {
            Path cfgPath = null;
            final String cfgName = key.getConfigName();
            
            if ( cfgName.isEmpty() ) {
                cfg = new WatchedConfig( key, key.getWhat() + ".xml" );
            } else {
                final Path etcDir = m_app.getEtcDir();
                if ( etcDir == null ) throw
                    new BasketInitializationException( "no etc directory" );
                
                try {
                    // Resolution errors from an invalid configuration name surface as
                    // initialization failures naming both the name and the etc directory.
                    cfgPath = Paths.gResolveRelativePath( etcDir, cfgName );
                } catch ( InvalidPathException ex ) {
                    throw new BasketInitializationException( ex,
                        "failed to resolve %s against %s", cfgName, etcDir
                    );
                }
                
                cfg = new WatchedConfig( key, cfgPath );
            }
            
            final WatchedConfig c = m_configs.putIfAbsent( key, cfg );
            if ( c != null ) {
                cfg = c;
            } else if ( cfgPath != null ) {
                // Only file-based entries that won the insert register; classpath resources have a
                // null path and are never watched.
                cfg.registerWatchListener();
            }
        }
        
        return cfg.getTextConfig();
    }
    
    
    private final
    class WatchedConfig implements IConfigFileChangeListener {
        private final Key m_key;
        private final Path m_path;
        /**
         * Volatile so that a reload done in the watch callback is seen by threads calling
         * getTextConfig without locking.
         */
        private volatile TextConfig m_config;
        
        WatchedConfig ( Key key, String cfgName ) throws BasketInitializationException {
            assert key != null;
            
            m_key = key;
            m_path = null;
            
            // Resolved relative to this class's package; a missing resource fails initialization
            // before any parsing.
            final URL resURL = TextManagerFactory.class.getResource( cfgName );
            if ( resURL == null ) throw
                new BasketInitializationException( "resource %s not found", cfgName );
            
            try ( final InputStream is = resURL.openStream() ) {
                m_config = new TextConfig( m_app, resURL.toString(), is );
            } catch ( IOException ex ) {
                throw new BasketInitializationException( ex, "failed to open %s", resURL );
            } catch ( XMLStreamException | XMLSchemaException ex ) {
                throw new BasketInitializationException( ex, "failed to load %s", resURL );
            }
        }
        
        WatchedConfig ( Key key, Path cfgPath ) throws BasketInitializationException {
            assert key != null;
            assert cfgPath != null;
            
            m_key = key;
            m_path = cfgPath;
            
            // Loads immediately, so a bad file fails when the first manager for it is requested;
            // open and parse errors get different messages.
            try ( final InputStream is = Files.newInputStream( m_path ) ) {
                m_config = new TextConfig( m_app, m_path.toString(), is );
            } catch ( IOException ex ) {
                throw new BasketInitializationException( ex, "failed to open %s", m_path );
            } catch ( XMLStreamException | XMLSchemaException ex ) {
                throw new BasketInitializationException( ex, "failed to load %s", m_path );
            }
        }
        
        @Override
        public void configFilesChanged ( IConfigFileSet cfgFiles ) {
            // remove(key, this) leaves a newer entry for the same key alone, and the listener is
            // removed only if this instance was evicted; the next get then tries to load from the
            // path again.
            if ( !cfgFiles.fileExists( m_path ) ) {
                if ( m_configs.remove( m_key, this ) ) {
                    m_watchService.removeListener( this );
                    log().info( "text manager configuration %s removed", m_path );
                }
            } else {
                // If a reload fails, a warning is logged and the previous config stays in use.
                try (
                    final InputStream is = cfgFiles.newInputStream( m_path );
                ) {
                    m_config = new TextConfig( m_app, m_path.toString(), is );
                    log().info( "text manager configuration %s reloaded", m_path );
                } catch ( IOException | XMLStreamException | XMLSchemaException ex ) {
                    log().warn( ex, "failed to reload text manager configuration %s", m_path );
                }
            }
        }
        
        TextConfig getTextConfig () { return m_config; }
        
        void registerWatchListener () {
            // without a watch service the configuration is simply not reloaded
            if ( m_watchService != null ) {
                // Watches only this entry's own path.
                m_watchService.addListener( Collections.singleton( m_path ), this );
            }
        }
    }
    
    
    /*
     * Each configuration is loaded only once and shared between multiple
     * basket instances.
     * If a configuration name is specified an explicit configuration file is used.
     * Otherwise, an automatic file is used which is looked up as a classpath
     * resource, using what+".xml".
     */
    private static final
    class Key {
        private final String m_what;
        private final String m_cfgName;
        private final int m_hashCode;
        
        Key ( String what, String cfgName ) {
            // Only the two kinds requested by this factory are valid.
            assert what.equals( "arttext" ) || what.equals( "bsktext" );
            m_what = what;
            m_cfgName = cfgName;
            // Computed once since both fields are final; equals compares these cached hashes first
            // as a cheap mismatch test before the strings.
            m_hashCode = (203 + what.hashCode()) * 29 + cfgName.hashCode();
        }
        
        @Override
        public boolean equals ( Object obj ) { return ( obj instanceof Key ) ?
            ( m_hashCode == ((Key)obj).m_hashCode &&
              m_what.equals( ((Key)obj).m_what ) &&
              m_cfgName.equals( ((Key)obj).m_cfgName ) ) :
            false;
        }
        
        @Override
        public int hashCode () { return m_hashCode; }
        
        String getWhat () { return m_what; }
        String getConfigName () { return m_cfgName; }
    }
}
