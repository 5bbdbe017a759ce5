/*
 * Tracks per-key call constraints and live counters, and sorts each call into one of the KEY_
 * status codes. The constraints are a call limit per window, the window length in milliseconds and
 * an expiry time. They come from the constructors, updateConstraints or a CSV string, and
 * resetMonitoring then opens a fresh window sized by the current interval. validate updates the
 * counters and status on every call, and penalizeDdos pushes the window end outward. writeToStream
 * and readFromStream carry the full state, constraints and counters alike, in one fixed field
 * order.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RateLimit implements Var<RateLimit>
{

    private static final DateFormat DF = new SimpleDateFormat( "yyyy-MM-dd" );

    public static final long VALIDTHRU_1970 = 0;

    /**
     * Parses the date with DF, so the result depends on the default time zone; if parsing fails, a
     * fixed fallback value is returned instead.
     */
    private static final long VT_2100()
    {
        long vt2100 = 4102441200000L;
        try
        {
            return DF.parse( "2100-01-01" ).getTime();
        }
        catch( ParseException e )
        {
            return vt2100;
        }
    }

    /**
     * Used by updateConstraintsCsv as the expiry when the CSV gives none.
     */
    public static final long VALIDTHRU_2100 = VT_2100();

    /**
     * KEY_INITIAL and KEY_OK let a call pass; the negative codes mark refusals, set by validate
     * or, for KEY_DDOS, by penalizeDdos.
     */
    public static final int KEY_INITIAL = 1;
    public static final int KEY_OK = 0;
    public static final int KEY_RATELIMIT = -1;
    public static final int KEY_EXPIRED = -2;
    public static final int KEY_UNAUTHORIZED = -3;
    public static final int KEY_DDOS = -4;

    //
    // declared values are stored in keystore properties...
    //
    private int limit;
    /**
     * Window length in milliseconds; the CSV form gives it in seconds.
     */
    private long interval;
    /**
     * Expiry as epoch milliseconds, compared against the call time in validate.
     */
    private long expires;
    private boolean declared;

    //
    // live control..
    //
    private long created;
    private long lastCall;
    private long intervalStart;
    private long intervalEnd;
    /**
     * Calls counted in the current window; set to 1 whenever a new window opens.
     */
    private long limitCounter;
    /**
     * Refused calls since the last window reset; cleared together with limitCounter.
     */
    private long malCounter;
    private int status;

    public RateLimit()
    {
        created = System.currentTimeMillis();
        status = KEY_INITIAL;
    }

    public RateLimit( boolean declared, int limit, long interval, long expires )
    {
        this();
        // Constraints must be set before resetMonitoring, because moveInterval reads interval to
        // compute intervalEnd.
        updateConstraints( declared, limit, interval, expires );
        resetMonitoring();
    }

    public RateLimit( boolean declared, String csv )
    {
        this();
        updateConstraintsCsv( declared, csv );
        resetMonitoring();
    }

    public final void resetMonitoring()
    {
        long now = System.currentTimeMillis();
        moveInterval( now );
        lastCall = now;
        limitCounter = 0;
        malCounter = 0;
    }

    public final boolean updateConstraints( boolean declared, int limit, long interval, long expires )
    {
        boolean modified = declared != this.declared || limit != this.limit || interval != this.interval
                || expires != this.expires;
        if( modified )
        {
            // Any change to a key that has already been used puts it back to KEY_OK, lifting a
            // rate limit, expiry or DDOS status without moving the window; a key never validated
            // stays KEY_INITIAL.
            if( KEY_INITIAL != status )
            {
                status = KEY_OK;
            }
            this.declared = declared;
            this.limit = limit;
            this.interval = interval;
            this.expires = expires;
        }
        return modified;
    }

    public final boolean updateConstraints( boolean declared, RateLimit rl )
    {
        if( null == rl )
        {
            return false;
        }
        return updateConstraints( declared, rl.limit, rl.interval, rl.expires );
    }

    public final boolean updateConstraintsCsv( boolean declared, String csv )
    {
        try
        {
            int limit = 0;
            long interval = 0;
            long expires = 0;
            String[] params = csv.split( "," );
            for( int i = 0; i < params.length; i++ )
            {
                String param = params[i].trim();
                switch( i )
                {
                    case 0:
                        limit = Integer.parseInt( param );
                        break;
                    case 1:
                        // Seconds become milliseconds, so "100, 60" gives limit 100 and interval
                        // 60000.
                        interval = Long.parseLong( param ) * 1000;
                        break;
                    case 2:
                        expires = DF.parse( param ).getTime();
                        break;
                }
            }
            // Without a third field, the expiry becomes VALIDTHRU_2100; fields after the third are
            // ignored.
            if( 0 == expires && params.length < 4 )
            {
                expires = VALIDTHRU_2100;
            }
            return updateConstraints( declared, limit, interval, expires );
        }
        catch( Exception e )
        {
            // Any parse failure, including a null csv that fails inside the try, is reported with
            // the raw string as the message.
            throw new IllegalArgumentException( csv );
        }
    }

    public final boolean isDeclared()
    {
        return declared;
    }

    public final long getAge()
    {
        return System.currentTimeMillis() - created;
    }

    public final long getIdle()
    {
        return System.currentTimeMillis() - lastCall;
    }

    public final long getMalCounter()
    {
        return malCounter;
    }

    public final long getIntervalEnd()
    {
        return intervalEnd;
    }

    public final long getExpires()
    {
        return expires;
    }

    public final long getLimitCounter()
    {
        return limitCounter;
    }

    public final int getStatus()
    {
        return status;
    }

    public final void decreaseLimitCounter()
    {
        // Keeps the counter from going below zero.
        if( limitCounter > 0 )
        {
            limitCounter--;
        }
    }

    private final void moveInterval( long now )
    {
        intervalStart = now;
        intervalEnd = now + interval;
    }

    public final void validate()
    {
        long now = System.currentTimeMillis();
        lastCall = now;

        // The first validated call opens the window at its own time, not at construction.
        if( KEY_INITIAL == status )
        {
            status = KEY_OK;
            moveInterval( now );
        }

        // Checks run in order: no limit means unauthorized, then expiry, then the case with no
        // window.
        if( limit <= 0 )
        {
            malCounter++;
            status = KEY_UNAUTHORIZED;
            return;
        }
        if( lastCall > expires )
        {
            malCounter++;
            status = KEY_EXPIRED;
            return;
        }
        // Without a window there is no rate limiting, and this also clears a KEY_RATELIMIT or
        // KEY_DDOS status.
        if( interval <= 0 )
        {
            status = KEY_OK;
            return;
        }

        // A refused key stays refused until the window end has passed, counting each refused call;
        // the call that unblocks it counts as the first of the new window.
        if( KEY_OK != status )
        {
            if( now > intervalEnd )
            {
                status = KEY_OK;
                limitCounter = 1; // Current call
                malCounter = 0;
                moveInterval( now );
            }
            else
            {
                malCounter++;
            }
        }
        else
        {

            // The window is renewed only when the counter overflows. With limit 2 and interval
            // 1000, calls at 0, 300 and 600 ms count 1, 2 and 3, and the third sets KEY_RATELIMIT.
            // A third call at 1500 ms instead resets the count to 1 and opens a new window
            // starting at 1500.
            if( ++limitCounter > limit )
            {
                if( now < intervalEnd )
                {
                    status = KEY_RATELIMIT;
                    malCounter++;
                }
                else
                {
                    status = KEY_OK;
                    limitCounter = 1; // Current call
                    malCounter = 0;
                    moveInterval( now );
                }
            }
        }
    }

    public final void penalizeDdos( long penalty )
    {
        status = KEY_DDOS;
        // Extending intervalEnd keeps the non-OK branch of validate refusing calls for penalty
        // more milliseconds.
        intervalEnd += penalty;
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder( 64 );
        out.append( '[' );
        out.append( limit );
        out.append( '|' );
        out.append( interval );
        out.append( '|' );
        out.append( DF.format( new Date( expires ) ) );
        out.append( ']' );
        return out.toString();
    }

    @Override
    public void writeToStream( OutStream outStream )
    {
        // Field order here must match readFromStream exactly.
        outStream.writeByte( declared ? (byte) 1 : (byte) 0 );
        VarNum.writeUnsigned( created, outStream );
        VarNum.writeUnsigned( limit, outStream );
        VarNum.writeUnsigned( interval, outStream );
        VarNum.writeUnsigned( expires, outStream );
        VarNum.writeUnsigned( intervalStart, outStream );
        VarNum.writeUnsigned( intervalEnd, outStream );
        VarNum.writeUnsigned( lastCall, outStream );
        VarNum.writeUnsigned( limitCounter, outStream );
        VarNum.writeUnsigned( malCounter, outStream );
        VarNum.writeUnsigned( status, outStream );
    }

    @Override
    public RateLimit readFromStream( InStream inStream )
    {
        declared = inStream.readByte() != 0;
        created = VarNum.readUnsigned( inStream );
        // limit and status are narrowed back to int after reading.
        limit = (int) VarNum.readUnsigned( inStream );
        interval = VarNum.readUnsigned( inStream );
        expires = VarNum.readUnsigned( inStream );
        intervalStart = VarNum.readUnsigned( inStream );
        intervalEnd = VarNum.readUnsigned( inStream );
        lastCall = VarNum.readUnsigned( inStream );
        limitCounter = VarNum.readUnsigned( inStream );
        malCounter = VarNum.readUnsigned( inStream );
        status = (int) VarNum.readUnsigned( inStream );
        return this;
    }
}
