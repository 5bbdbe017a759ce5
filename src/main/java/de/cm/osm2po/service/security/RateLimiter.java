/*
 * Keeps per-key rate-limit records in a map, picks the record that governs each call, and keeps
 * the map in step with a keystore and a backup file. start() creates the map, fills it from the
 * backup and launches a thread that calls refreshLiveMap every refreshInterval ms and, every
 * backupInterval rounds, backupLiveMap if anything changed in between. Refresh drops idle
 * anonymous records and merges declared keys from an in-memory Props or a keystore file.
 * validate(), refresh, backup and restore all lock the instance, so the thread and callers never
 * touch the map at once. validate() needs start() first, because the map is created there, and
 * shutdown() stops the thread, writes a last backup and empties the map.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple rate limit controller.
 */
public class RateLimiter
{
    /**
     * A record whose mal counter reaches this value is penalized: exactly 10 logs at alert level,
     * higher counts at message level.
     */
    private static final int DDOS_THRESHOLD = 10;
    /**
     * Counts refresh rounds, not milliseconds: with the default 60000 ms refresh, ten rounds is
     * about ten minutes between backup checks.
     */
    private static final int BACKUP_INTERVAL = 10;
    private static final String LOGPREFIX = "RLC ";

    //
    // Basic parts
    //
    private Map<String, RateLimit> liveMap;
    private Log log;

    //
    // Keystore and backup sources
    //
    private File keystoreFile;
    private File backupFile;
    /**
     * When set, this is used on every refresh and the keystore file is never read.
     */
    private Props internalKeystore;

    //
    // Env and global settings
    //
    private Thread refreshRunnerThread;
    /**
     * Starts at 0, so the first keystore with a positive timestamp is always applied; later it
     * only advances.
     */
    private long lastKeystoreModified;
    private long refreshInterval;
    private long maxIdle; // how long unused anonymous keys survive
    private int backupInterval;

    /**
     * A null log is swapped for Log.empty() so no logging call needs a null check. Defaults are a
     * 60000 ms refresh and a 300000 ms idle limit, with no backup and no keystore, so only
     * anonymous and default records exist.
     */
    public RateLimiter( Log log )
    {
        if( null == log )
        {
            log = Log.empty();
        }
        this.log = log;
        refreshInterval = 60000;
        backupInterval = BACKUP_INTERVAL;
        maxIdle = 5 * 60000;
        internalKeystore = null;
        keystoreFile = null;
        backupFile = null;
    }

    /**
     * backupTrigger is the number of refresh rounds between backup checks; refreshInterval and
     * maxIdle are in milliseconds.
     */
    public RateLimiter( Log log, //
            File backup, //
            long refreshInterval, //
            int backupTrigger, //
            long maxIdle )
    {
        this( log );
        backupFile = backup;
        if( backupFile != null )
        {
            this.log.info( LOGPREFIX + "BackupFile: " + backupFile.getAbsolutePath() );
        }
        this.refreshInterval = refreshInterval;
        backupInterval = backupTrigger;
        this.maxIdle = maxIdle;
    }

    public RateLimiter( Log log, //
            File backupFile, //
            long refreshInterval, //
            int backupTrigger, //
            long maxIdle, //
            Props keystore )
    {
        this( log, backupFile, refreshInterval, backupTrigger, maxIdle );
        internalKeystore = keystore;
    }

    public RateLimiter( Log log, //
            File backupFile, //
            long refreshInterval, //
            int backupTrigger, //
            long maxIdle, //
            File keystoreFile )
    {
        this( log, backupFile, refreshInterval, backupTrigger, maxIdle );
        this.keystoreFile = keystoreFile;
        // keystoreFile must not be null here. A missing file is only logged: File.lastModified()
        // gives 0 for it, so refresh skips it until the file appears with a newer timestamp.
        this.log.info( LOGPREFIX + "KeyStoreFile: " + this.keystoreFile.getAbsolutePath() );
        if( !this.keystoreFile.isFile() )
        {
            this.log.error( LOGPREFIX + "KeyStoreFile not yet created" );
        }
    }

    public final synchronized RateLimiter start()
    {
        // A second start() without shutdown() only logs and returns the running instance
        // unchanged.
        if( refreshRunnerThread != null )
        {
            log.fatal( LOGPREFIX + getClass().getSimpleName() + " cannot be started twice. Call shutdown() first" );
        }
        else
        {
            // The map is filled from the backup before the thread starts, so the first refresh
            // already sees the restored records.
            liveMap = new HashMap<String, RateLimit>();
            restoreLiveMap();
            refreshRunnerThread = new Thread( new RefreshRunner() );
            refreshRunnerThread.start();
        }
        return this;
    }

    private class RefreshRunner implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                int n = 0;
                boolean needsBackup = false;
                for( ;; )
                {
                    // The change flag is OR-ed across rounds, so a change in any round of the
                    // interval is backed up at its end; with an interval of 10, a change in round
                    // 3 is saved in round 10.
                    needsBackup |= refreshLiveMap();
                    if( ++n % backupInterval == 0 )
                    {
                        n = 0;
                        if( needsBackup )
                        {
                            needsBackup = false;
                            backupLiveMap();
                        }
                    }
                    // An interrupt from shutdown() usually lands in this sleep and ends the loop
                    // through InterruptedException.
                    Thread.sleep( refreshInterval );
                }
            }
            catch( InterruptedException ie )
            {
                log.info( LOGPREFIX + "INTERRUPT " + getClass().getSimpleName() + " " + Utils.TS() );
            }
            catch( Throwable t )
            {
                // Any other throwable ends the thread after logging, and no more refreshes or
                // periodic backups happen.
                log.error( t );
            }
        }
    }

    public final void shutdown()
    {
        try
        {
            log.info( LOGPREFIX + "SHUTDOWN "+ getClass().getSimpleName() + " " + Utils.TS() );
            // The thread is interrupted and joined before the final backup, so the backup cannot
            // run alongside a refresh. If start() was never called, the null thread throws here
            // and the catch only logs it.
            refreshRunnerThread.interrupt();
            refreshRunnerThread.join();
            backupLiveMap();
            liveMap.clear();
            refreshRunnerThread = null;
        }
        catch( Throwable t )
        {
            log.error( t );
        }
    }

    /**
     * The heart of this class: finds or creates the RateLimit for a call and validates it.
     * @param anonKey
     * @param userKey
     * @param endpoint
     * @return the validated RateLimit, its status like RateLimit.KEY_OK
     */
    public final synchronized RateLimit validate( String anonKey, String userKey, String endpoint )
    {
        // The first probe found wins, most specific first. For user "u", anon "a" and endpoint "e"
        // the order is "u$", "a$", "u$e", "a$e", "$e", "u", "a", "$", where "$e" is the endpoint
        // default and "$" the global default.
        final String[] keyProbes = { userKey + '$', anonKey + '$', userKey + '$' + endpoint, anonKey + '$' + endpoint, '$' + endpoint, userKey, anonKey, "$"  };
        String foundKey = null;

        for(String key : keyProbes)
        {
            if( liveMap.containsKey(key) )
            {
                foundKey = key;
                break;
            }
        }

        // Ensure an RateLimit instance for current call
        //
        if( null == foundKey )
        {
            // Nothing matched, not even a default, so the anonymous key gets a new record with
            // RateLimit's own defaults.
            foundKey = anonKey;
            liveMap.put(foundKey, new RateLimit() );
        }

        // Ensure an RateLimit instance for the key otherwise check for endpoints and apply defaults
        //
        else if( foundKey.startsWith("$") )
        {
            // Check for endpoint settings
            RateLimit defaultRateLimit = liveMap.get( '$' + endpoint );
            // This branch runs only when the match was "$endpoint", because "$" is probed last.
            // The anonymous caller then gets its own record keyed anonKey$endpoint, copied from
            // the endpoint default. Otherwise the match was "$" and the record is keyed by the
            // plain anonKey.
            if( defaultRateLimit != null )
            {
                foundKey = anonKey + '$' + endpoint;
            }
            else
            {
                // fallback to anon defaults...
                defaultRateLimit = liveMap.get( "$" );
                if( defaultRateLimit != null )
                {
                    foundKey = anonKey;
                }
            }
            if( !liveMap.containsKey(foundKey) )
            {
                RateLimit anonRateLimit = new RateLimit();
                // The copy is marked not declared, so refresh can drop it once idle. Resetting
                // monitoring gives the caller its own counters instead of sharing the default's.
                anonRateLimit.updateConstraints( false, defaultRateLimit );
                anonRateLimit.resetMonitoring();
                liveMap.put( foundKey, anonRateLimit );
                log.info( LOGPREFIX + "KEY ADDED ["+foundKey+"] " + anonRateLimit + " " + Utils.TS() );
            }
        }

        RateLimit rateLimit = liveMap.get(foundKey);

        // Only declared keystore records still in KEY_INITIAL, that is before their first
        // validate, log a first call.
        if( rateLimit.isDeclared() && RateLimit.KEY_INITIAL == rateLimit.getStatus() )
        {
            log.message( LOGPREFIX + "FIRST CALL ["+foundKey+"] " + rateLimit + " " + Utils.TS() );
        }

        rateLimit.validate();
        int status = rateLimit.getStatus();
        if( status != RateLimit.KEY_OK )
        {
            long malCounter = rateLimit.getMalCounter();
            if( malCounter >= DDOS_THRESHOLD )
            {
                // The penalty grows with the counter: 10 gives 100000 and 12 gives 120000.
                rateLimit.penalizeDdos(malCounter * 10000);
                final int logLevel = DDOS_THRESHOLD == malCounter ? Log.LEVEL_ALERT : Log.LEVEL_MESSAGE;
                log.log( LOGPREFIX + "KEY DDOS (" + Utils.DF(malCounter) + ") [" + foundKey + "] " + rateLimit + " " + Utils.TS(), logLevel, null );
            }
            else if( RateLimit.KEY_EXPIRED == status )
            {
                log.warn( LOGPREFIX + "KEY EXPIRED ["+foundKey+"] " + rateLimit + " " + Utils.TS() );
            }
            else if( RateLimit.KEY_RATELIMIT == status )
            {
                log.warn( LOGPREFIX + "KEY RATELIMIT REACHED ["+foundKey+"] " + rateLimit + " " + Utils.TS() );
            }
            else if( RateLimit.KEY_UNAUTHORIZED == status )
            {
                log.warn( LOGPREFIX + "KEY UNAUTHORIZED ["+foundKey+"] " + rateLimit + " " + Utils.TS() );
            }
        }
        // The record is returned even when its status is not KEY_OK; the caller must check
        // getStatus().
        return rateLimit;
    }

    /**
     * Removes timed-out anonymous records and updates declared keys with
     * key/val pairs from keystore. Ensures all keys from keystore being in
     * live map. Removes declared that are not in keystore anymore.
     * If a key's value changes in keystore, the corresponding declared 
     * instance's monitoring will be reset.
     * @return True if anything was modified, otherwise false
     */
    private synchronized boolean refreshLiveMap()
    {
        boolean modified = false;
        List<String> expiredKeyList = new ArrayList<String>();
        log.progress( LOGPREFIX + "REFRESH ["+ liveMap.size() + "] " + Utils.TS() );

        //
        // Cleanup idle anonymous keys
        //
        for( Map.Entry<String, RateLimit> entry : liveMap.entrySet() )
        {
            String key = entry.getKey();
            RateLimit rl = entry.getValue();
            // Only anonymous records go, and only when idle longer than maxIdle with their current
            // interval already over. Keys are collected first because removing from the HashMap
            // while iterating its entries would throw ConcurrentModificationException.
            if( !rl.isDeclared() && rl.getIdle() > maxIdle && System.currentTimeMillis() > rl.getIntervalEnd() )
            {
                expiredKeyList.add(key);
            }
        }

        //
        // Check for file-based keystore updates.
        //
        Props keystore = internalKeystore;
        if( null == keystore && keystoreFile != null )
        {
            try
            {
                // The file is parsed again only when its timestamp is newer than the last keystore
                // applied.
                if( keystoreFile.lastModified() > lastKeystoreModified )
                {
                    try( InputStream is = new FileInputStream( keystoreFile ) )
                    {
                        keystore = new Props( true );
                        keystore.load( is );
                    }
                }
            }
            catch(Exception e)
            {
                // After a read failure this round only cleans up idle records.
                // lastKeystoreModified is unchanged, so the next round tries the file again.
                keystore = null;
                log.error(LOGPREFIX + "KEYSTORE SYNC FAILED '" + keystoreFile + "'");
            }
        }

        if( keystore != null )
        {
            long lastUpdate = keystore.getLastModified();
            if( lastKeystoreModified < lastUpdate )
            {
                // Update monitoring info
                //
                lastKeystoreModified = lastUpdate;
                String val = null;

                // Added or changed keys
                //
                for(String key : keystore)
                {
                    // Keys starting with "." never become records.
                    if( key.startsWith(".") )
                    {
                        continue;
                    }

                    try
                    {
                        // The raw value is read first so that, if getProperty throws, the error
                        // log below still shows a value for the key.
                        val = keystore.getRawProperty(key);
                        val = keystore.getProperty(key);

                        RateLimit rateLimit = liveMap.get(key);

                        // Not in live map and added to keystore at runtime
                        //
                        if( null == rateLimit )
                        {
                            // A key that is new to the live map becomes a declared record built
                            // from its CSV value.
                            rateLimit = new RateLimit( true, val );
                            liveMap.put( key, rateLimit );
                            log.info( LOGPREFIX + "KEYSTORE CREATED ["+key+"] " + rateLimit + " " + Utils.TS() );
                            modified = true;
                            continue;
                        }

                        // In live map but changed in keystore
                        //
                        else if( rateLimit.updateConstraintsCsv( true, val ) )
                        {
                            // Changed constraints restart the record's counters.
                            modified = true;
                            rateLimit.resetMonitoring();
                            log.info( LOGPREFIX + "KEYSTORE UPDATED ["+key+"] " + rateLimit + " " + Utils.TS() );
                        }
                    }
                    catch (Exception e)
                    {
                        // A bad entry is logged and skipped, and the other keys are still
                        // processed.
                        log.error(LOGPREFIX + "KEYSTORE KEY '" + key + "=" + val + "'");
                    }
                }

                // Removed keys
                //
                for( Map.Entry<String, RateLimit> entry : liveMap.entrySet() )
                {
                    String key = entry.getKey();
                    RateLimit rateLimit = entry.getValue();
                    // This runs only when a newer keystore was applied, so an unreadable keystore
                    // never removes declared keys.
                    if( rateLimit.isDeclared() && !keystore.containsKey(key) )
                    {
                        log.info( LOGPREFIX + "KEYSTORE REMOVED ["+key+"] " + rateLimit + " " + Utils.TS() );
                        expiredKeyList.add(key);
                    }
                }
            }
        }

        //
        // Removed obsolete keys from live map
        //
        int nRemove = expiredKeyList.size();
        if( nRemove > 0 )
        {
            int i = 0;
            for( String key : expiredKeyList )
            {
                RateLimit rateLimit = liveMap.remove(key);
                log.info( LOGPREFIX + "KEY REMOVED(" + ++i + "/" + nRemove + ") ["+key+"] " + rateLimit + " " + Utils.TS() );
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Backups/serializes the complete live set.
     */
    private synchronized void backupLiveMap()
    {
        // With no backup file each attempt only warns, and the runner keeps calling this every
        // interval.
        if( null == backupFile)
        {
            log.warn( LOGPREFIX + "BACKUP disabled! " + Utils.TS() );
            return;
        }

        log.info( LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + Utils.TS() );

        // Checked once before the loop so the per-entry message is built only when data-level
        // logging is on.
        final boolean logData = log.isEnabled(Log.LEVEL_DATA);
        try
        {
            OutStream outStream = new OutStreamDisk( backupFile );
            try
            {
                for( Map.Entry<String, RateLimit> entry : liveMap.entrySet() )
                {
                    String key = entry.getKey();
                    RateLimit rateLimit = entry.getValue();
                    if( logData )
                    {
                        log.data( LOGPREFIX + "BACKUP " + key + ":" + rateLimit + "/" + rateLimit.getIdle() + "/" + rateLimit.getAge() );
                    }
                    // Each entry is a VarString key followed by the RateLimit's own serialization.
                    // restoreLiveMap reads the same pairs in the same order until EOF.
                    new VarString(key).writeToStream(outStream);
                    rateLimit.writeToStream(outStream);
                }
            }
            finally
            {
                // The stream is closed even if a write fails. The exception is logged, not thrown,
                // so the refresh thread keeps running.
                outStream.close();
            }
        }
        catch( Exception e )
        {
            log.error( e );
        }
    }

    private synchronized void restoreLiveMap()
    {
        if( null == backupFile )
        {
            return;
        }

        log.info( LOGPREFIX + "RESTORING " + Utils.TS() );
        try
        {
            InStream inStream = new InStreamDisk( backupFile );
            try
            {
                // The map is cleared before reading, so only backed-up records are present.
                liveMap.clear();
                while( !inStream.isEof() )
                {
                    String key = new VarString().readFromStream(inStream).toString();
                    RateLimit val = new RateLimit().readFromStream(inStream);
                    log.debug( LOGPREFIX + "RESTORED ["+key+"] " + val );
                    liveMap.put( key, val );
                }
            }
            finally
            {
                inStream.close();
            }
            log.info( LOGPREFIX + "RESTORED ["+ liveMap.size() + "] " + Utils.TS()  );
        }
        catch( Exception e )
        {
            // If reading stops partway, the entries read before the failure stay in the map.
            log.error( LOGPREFIX + "RESTORE FAILED '" + backupFile + "'" );
        }
    }
}
