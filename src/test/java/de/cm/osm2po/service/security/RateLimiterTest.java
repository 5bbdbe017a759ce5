/*
 * Checks the RateLimiter statuses for keys read from a keystore file: within limit, over limit,
 * expired, unknown and missing. It also checks that shutdown writes a backup from which a new
 * limiter restores the counters. The keystore is loaded by the limiter's own thread, so
 * awaitKeystore polls before the asserts run.
 */
package de.cm.osm2po.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RateLimiterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RateLimiter start(File backup, File keystore) {
        // Both limiters in the test use the same backup and keystore files, which lets the restart
        // see the earlier counts.
        return new RateLimiter(Log.empty(), backup, 50, 10, 60_000, keystore).start();
    }

    /** Waits for the first keystore refresh, which counts as the key's first call. */
    private void awaitKeystore(RateLimiter limiter, String key) throws InterruptedException {
        // Up to 200 tries 20 ms apart, about four seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            if (RateLimit.KEY_OK == limiter.validate("probe" + i, key, "fr").getStatus()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("keystore not loaded");
    }

    @Test
    public void validatesKeysOfTheKeystoreAndRestoresItsBackup() throws Exception {
        File keystore = tmp.newFile("keys.properties");
        Files.write(keystore.toPath(), "gold=2,3600,2100-01-01\nold=5,3600,2000-01-01\n".getBytes());
        File backup = new File(tmp.getRoot(), "rl.backup");

        RateLimiter limiter = start(backup, keystore);
        awaitKeystore(limiter, "gold");
        // The probe was gold's first call even with a different first argument, so this is its
        // second of two and the next is over the limit.
        assertEquals(RateLimit.KEY_OK, limiter.validate("1.1.1.1", "gold", "fr").getStatus());
        assertEquals(RateLimit.KEY_RATELIMIT, limiter.validate("1.1.1.1", "gold", "fr").getStatus());
        // old is known but expired. An unknown key and no key at all are both unauthorized.
        assertEquals(RateLimit.KEY_EXPIRED, limiter.validate("1.1.1.1", "old", "fr").getStatus());
        assertEquals(RateLimit.KEY_UNAUTHORIZED, limiter.validate("2.2.2.2", "stranger", "fr").getStatus());
        assertEquals(RateLimit.KEY_UNAUTHORIZED, limiter.validate("3.3.3.3", null, "fr").getStatus());
        limiter.shutdown();
        // shutdown must have written the counters to the backup file.
        assertTrue(backup.length() > 0);

        // the counters survive a restart
        RateLimiter restarted = start(backup, keystore);
        // The first gold call after the restart is already over the limit, so the count came from
        // the backup.
        assertEquals(RateLimit.KEY_RATELIMIT, restarted.validate("1.1.1.1", "gold", "fr").getStatus());
        restarted.shutdown();

        // without a log, before its keystore is created
        new RateLimiter(null, null, 50, 10, 60_000, new File(tmp.getRoot(), "later.properties")).start().shutdown();
    }
}
