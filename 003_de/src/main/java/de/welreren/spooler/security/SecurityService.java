/*
 * Decides whether a user may run a command and writes every decision to a dedicated access log.
 * checkAccessByKey resolves a user by name, checks the ban service, verifies credentials and
 * checks the grant for a command key. On success it resets the user's ban counters. checkAccess
 * works on an already resolved user and looks up the command key from the command's class, using
 * keys registered earlier through addKey. Every denial path logs before it throws, so the access
 * log also records failed attempts.
 */
package de.welreren.spooler.security;

import com.lh.spooler.SpoolerInt;
import com.welreren.oms.invoker.service.security.SignedToken;

import de.welreren.user.UserDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SecurityService {

    private static final Logger log = Logger.getLogger("spooler.security-service"); // NON-NLS
    private static final Logger accessLog = Logger.getLogger("spooler.connection.access"); // NON-NLS

    private final SpoolerInt spooler;
    /**
     * Maps a command class to the permission key checked for it. It is filled only by addKey and
     * read by getKey.
     */
    private final Map<Class<?>, String> settings;

    private final BanService banService;
    private final CredentialsService credentialsService;

    public SecurityService(SpoolerInt aSpooler, BanService aBanService, CredentialsService aCredentialsService) {
        spooler = aSpooler;
        settings = new HashMap<>();
        banService = aBanService;
        credentialsService = aCredentialsService;
    }

    public void start() throws Exception {
        log.info("started"); // NON-NLS
    }

    public void stop() {
        log.info("stopped"); // NON-NLS
    }

    /**
     * Wraps the credentials check so that any failure is logged as a denial. Security exceptions
     * are rethrown unchanged, while any other throwable is logged with its stack trace and
     * replaced by a generic OMSSecurityExcepton, so callers only ever see the security exception
     * type.
     */
    private void checkPassword(CredentialsService aCredentialsService, UserDescriptor aUser, String aPassword, String aHost, String aCommandKey) throws OMSSecurityExcepton {
        try {
            aCredentialsService.checkCredentials(aUser, aPassword);
        } catch (OMSSecurityExcepton e) {
            logDeniedUserCommand(aUser, aHost, aCommandKey);
            throw e;
        } catch (Throwable t) {
            logDeniedUserCommand(aUser, aHost, aCommandKey);
            log.error("can't check user credentials", t); // NON-NLS
            throw new OMSSecurityExcepton("can't check user credentials");
        }
    }

    /**
     * Enhanced access check, it works with a list of keys and users database.
     */
    public UserDescriptor checkAccessByKey(String aUserName, String aPassword, String aHost, String aCommandKey) throws Exception {
        return checkAccessByKey(credentialsService, aUserName, aPassword, aHost, aCommandKey);
    }

    /**
     * Enhanced access check, it works with a list of keys and users database.
     */
    public UserDescriptor checkAccessByKey(SignedToken aToken, String aHost, String aCommandKey) throws Exception {
        // The username comes from the "user" entry of the token's data map. A missing entry is
        // rejected, while a value that is not a String would fail the cast with
        // ClassCastException.
        @SuppressWarnings("unchecked") String userName = (String)aToken.getDataAsMap().get("user"); // NON-NLS
        if (userName == null) {
            throw new IllegalArgumentException("token should contain username"); // NON-NLS
        }
        // Token-based access does not go through the constructor's credentials service. It passes
        // LocalCredentialsService.ALLOW_ALL_SERVICE together with the fixed password "unknown", so
        // ban, existence and grant checks still apply.
        return checkAccessByKey(LocalCredentialsService.ALLOW_ALL_SERVICE, userName, "unknown", aHost, aCommandKey); // NON-NLS
    }


    /**
     * Enhanced access check, it works with a list of keys and users database.
     */
    public UserDescriptor checkAccessByKey(CredentialsService aCredentialsService, String aUserName, String aPassword, String aHost, String aCommandKey) throws Exception {
        if (aCommandKey == null) {
            throw new IllegalArgumentException("command-key can't be null"); // NON-NLS
        }

        // findByName may return null for an unknown name. The null is handed to the ban service
        // before the existence check, so unknown names are also subject to banning.
        UserDescriptor user = spooler.getUserService().findByName(aUserName);

        if (!banService.checkUser(user, aCommandKey)) {
            logBannedUserCommand(user, aHost, aCommandKey);
            // A null user is reported as "anonymous" in the message.
            throw new OMSSecurityExcepton("user[" + (user == null ? "anonymous" : user.getUserName()) + "] is temporarily banned");
        }

        if (user == null) {
            logDeniedUnknownUserCommand(aUserName, aHost, aCommandKey);
            throw new OMSSecurityExcepton("unknown-users users are not welcome here");
        }

        // Runs only after the user is known to exist and is not banned. A credentials failure is
        // logged inside the helper before it propagates.
        checkPassword(aCredentialsService, user, aPassword, aHost, aCommandKey);

        if (!user.isGranted(aCommandKey)) {
            logDeniedUserCommand(user, aHost, aCommandKey);
            throw new OMSSecurityExcepton("access denied");
        }

        logGrantedUserCommand(user, aHost, aCommandKey);
        // Ban counters are reset only after a fully successful check, never after a denial.
        banService.resetChecksForUser(user);

        return user;
    }

    /**
     * Commands whose class has no registered key are granted without a ban check and even for a
     * null descriptor. Only keyed commands go through the ban, existence and grant checks.
     */
    public UserDescriptor checkAccess(UserDescriptor aDescriptor, String aHost, Object aCommand) throws Exception {

        if (aCommand == null) {
            throw new IllegalArgumentException("command can't be null"); // NON-NLS
        }

        String commandKey = getKey(aCommand);
        if (commandKey == null) {
            logGrantedUserCommand(aDescriptor, aHost, aCommand);
            return aDescriptor;
        }

        if (!banService.checkUser(aDescriptor, commandKey)) {
            logBannedUserCommand(aDescriptor, aHost, commandKey);
            throw new OMSSecurityExcepton("user[" + (aDescriptor == null ? "anonymous" : aDescriptor.getUserName()) + "] is temporarily banned");
        }

        if (aDescriptor == null) {
            // The full command object, not its key, is written to the log for denials and grants
            // here.
            logDeniedUserCommand(null, aHost, aCommand);
            throw new OMSSecurityExcepton("unknown-users users are not welcome here");
        }

        if (!aDescriptor.isGranted(commandKey)) {
            logDeniedUserCommand(aDescriptor, aHost, aCommand);
            throw new OMSSecurityExcepton("access denied");
        }

        logGrantedUserCommand(aDescriptor, aHost, aCommand);
        return aDescriptor;
    }

    /**
     * A second registration for the same class replaces the earlier key.
     */
    public void addKey(Class<?> aClass, String aKey) {
        settings.put(aClass, aKey);
    }

    /**
     * The lookup uses the command's exact runtime class, so a subclass of a registered class gets
     * no key and is granted unchecked.
     */
    private String getKey(Object aCommand) {
        return settings.get(aCommand.getClass());
    }

    /**
     * Builds "user@host -> command". A null user is shown as "anonymous" and a null host as
     * "unknown", for example "admin@hostA -> print".
     */
    private String getUserCommandTrace(UserDescriptor aDescriptor, String aHost, Object aCommandOrKey) { // NON-NLS
        StringBuffer sb = new StringBuffer();
        sb
                .append(aDescriptor != null ? aDescriptor.getUserName() : "anonymous") // NON-NLS
                .append("@") // NON-NLS
                .append(aHost != null ? aHost : "unknown") // NON-NLS
                .append(" -> ") // NON-NLS
                .append(aCommandOrKey);
        return sb.toString();
    }

    /**
     * Same format as the descriptor variant, used when only the requested name is known because
     * lookup found no user.
     */
    private String getUserCommandTrace(String aUserName, String aHost, Object aCommandOrKey) { // NON-NLS
        StringBuffer sb = new StringBuffer();
        sb
                .append(aUserName != null ? aUserName : "anonymous") // NON-NLS
                .append("@") // NON-NLS
                .append(aHost != null ? aHost : "unknown") // NON-NLS
                .append(" -> ") // NON-NLS
                .append(aCommandOrKey);
        return sb.toString();
    }

    private void logGrantedUserCommand(UserDescriptor aDescriptor, String aHost, Object aCommandOrKey) {
        accessLog.info(getUserCommandTrace(aDescriptor, aHost, aCommandOrKey));
    }

    private void logBannedUserCommand(UserDescriptor aDescriptor, String aHost, Object aCommandOrKey) {
        accessLog.error("user temporarily banned: " + getUserCommandTrace(aDescriptor, aHost, aCommandOrKey));
    }

    private void logDeniedUserCommand(UserDescriptor aDescriptor, String aHost, Object aCommandOrKey) {
        accessLog.error("access denied " + getUserCommandTrace(aDescriptor, aHost, aCommandOrKey));
    }

    private void logDeniedUnknownUserCommand(String aUserName, String aHost, Object aCommandOrKey) {
        accessLog.error("access denied " + getUserCommandTrace(aUserName, aHost, aCommandOrKey));
    }

}
