/*
 * Limits service requests per client key through a RateLimiter configured from indexed filter
 * properties. init reads the settings under service.filter.<index>. and starts the limiter.
 * preHandle derives a key from Basic auth, the x-api-key header or the xak parameter, validates
 * it, and throws a ServiceException when the limiter reports a nonzero status. The RateLimit of a
 * keyed request is kept as an exchange attribute, so postHandle can call decreaseLimitCounter on
 * it when the response was not a sent 200; shutDown stops the limiter.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class RateLimitFilter implements ServiceFilter {

    /**
     * Exchange attribute name that carries the RateLimit from preHandle to postHandle of the same
     * request.
     */
    private static final String HTX_ATTR = "HTX_RATELIMIT_KEY";

    /**
     * Joins the user name and the password hash into one key.
     */
    private static final char USERPASS_SEP = '@';

    private RateLimiter rateLimiter;
    private boolean allowBasicAuth;
    private Set<String> ignoreCmdSet;
    private Log log;

    @Override
    public void init(final Config config, final int index) {
        log = config.getLog();
        if (null == log) {
            log = Log.stderr();
        }
        // For example, index 2 reads keys such as service.filter.2.ttl and
        // service.filter.2.basicauth.
        String prefix = "service.filter." + index + ".";

        //
        // BASIC Auth if enabled.
        //
        allowBasicAuth = Boolean.valueOf(config.getProperty(prefix + "basicauth", "true"));

        //
        // Commands which are not limited.
        //
        ignoreCmdSet = new HashSet<>(32);
        String ignoreCmdCsv = config.getProperty(prefix + "ignoreCmds");
        if (ignoreCmdCsv != null) {
            for (String cmd : ignoreCmdCsv.split(",")) {
                cmd = cmd.trim();
                // The token "null" becomes the empty string, which matches requests without a
                // command because preHandle maps a null cmd to "".
                if ("null".equalsIgnoreCase(cmd)) {
                    cmd = "";
                }
                ignoreCmdSet.add(cmd);
            }
        }

        //
        // Optional keystore file.
        //
        File keystoreFile = null;
        String keystorePath = config.getProperty(prefix + "keystore");
        if (keystorePath != null) {
            keystoreFile = new File(keystorePath);
        }

        //
        // Optional backup file.
        //
        File backupFile = null;
        // The backup path stays null unless set; below, refresh (default 1) and ttl (default 5)
        // are minutes scaled by 60_000 to milliseconds, e.g. ttl 5 gives 300_000 ms.
        String backupPath = config.getProperty(prefix + "backup");
        if (backupPath != null) {
            backupFile = new File(backupPath);
        }

        //
        // In minutes
        //
        long refreshInterval = 60_000 * Long.parseLong(config.getProperty(prefix + "refresh", "1"));

        //
        // Life time of an unused account in minutes
        //
        long maxIdle = 60_000 * Long.parseLong(config.getProperty(prefix + "ttl", "5"));

        //
        // Start RateLimiter
        //
        rateLimiter = new RateLimiter(config.getLog(), backupFile, refreshInterval, 10, maxIdle, keystoreFile).start();
    }

    @Override
    public boolean preHandle(ServiceRequest serviceRequest) throws Exception {
        String cmd = serviceRequest.cmd;
        if (null == cmd) {
            cmd = "";
        }
        // Ignored commands skip key lookup and validation entirely.
        if (ignoreCmdSet.contains(cmd)) {
            return false;
        }

        // A present Authorization header takes priority over x-api-key and xak; with basicauth
        // disabled it is never read, so the key comes from those two sources.
        String authKey = allowBasicAuth ? Osm2poService.getHeaderValue(serviceRequest.htx.getRequestHeaders(), "Authorization") : null;
        if (null == authKey) {
            authKey = Osm2poService.getHeaderValue(serviceRequest.htx.getRequestHeaders(), "x-api-key");
            if (null == authKey) {
                // Check request parameter
                authKey = serviceRequest.params.getProperty("xak");
            }
        } else if (authKey.startsWith("Basic")) {
            // Check for BASIC_AUTH
            authKey = authKey.substring(6);
            // substring(6) drops the "Basic " prefix before Base64 decoding.
            authKey = new String(Base64.decode(authKey));
            String[] userpass = authKey.split(":");
            // Decoded credentials that do not split into exactly user and password, such as a
            // password containing ':', are kept as the key unchanged.
            if (userpass.length != 2) {
                log.warn("[BASICAUTH] malformed credentials " + Utils.TS());
            } else {
                // The password is reduced to the absolute value of its String hash, e.g. "user:pw"
                // becomes "user@3591".
                authKey = userpass[0] + USERPASS_SEP + Math.abs(userpass[1].hashCode());
                if (log.isEnabled(Log.LEVEL_DATA)) {
                    log.data("[BASICAUTH] '" + authKey + "' " + Utils.TS());
                }
            }
        } else {
            // A non-Basic Authorization value is logged and then used as the key as it is.
            log.error("Unexpected BasicAuth-Response");
        }

        // The raw cmd, possibly null, is passed on, and authKey is null when no key source was
        // present.
        RateLimit rateLimit = rateLimiter.validate(serviceRequest.ip, authKey, serviceRequest.cmd);
        int status = rateLimit.getStatus();
        if (status != 0) {
            // Status -4 is delayed one second and then reported as unauthorized by the default
            // branch, like any nonzero status other than -1 and -2.
            if (-4 == status) {
                // Slow down requests with unregistered keys.
                Thread.sleep(1_000);
            }
            switch (status) {
                case -2:
                    throw new ServiceException(ErrorEnum.ERR_ACCOUNT_EXPIRED);
                case -1:
                    throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);
                default:
                    throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
            }
        }
        // Only keyed requests store their RateLimit, so postHandle has nothing to adjust for
        // anonymous ones.
        if (authKey != null) {
            serviceRequest.htx.setAttribute(HTX_ATTR, rateLimit);
        }
        // Every path that does not throw returns false.
        return false;
    }

    @Override
    public void shutDown() {
        rateLimiter.shutdown();
    }

    @Override
    public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
        // Covers responses that were not sent, are missing, or carry any code other than 200.
        if (!sent || null == resp || resp.httpCode != 200) {
            RateLimit rateLimit = (RateLimit) req.htx.getAttribute(HTX_ATTR);
            if (rateLimit != null) {
                rateLimit.decreaseLimitCounter();
            }
        }
    }
}
