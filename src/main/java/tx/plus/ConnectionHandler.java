/*
 * Backs a dynamic Connection proxy that opens the physical connection from the DataSource only
 * when a call needs it. Until then, setAutoCommit and getAutoCommit are answered from the
 * autoCommit field, and commit, rollback and close are dropped. The first other call runs
 * connect(), which reconciles the recorded auto-commit value with the real connection. Later calls
 * are forwarded by reflection, and close may first restore the connection's original auto-commit
 * state.
 */
package tx.plus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionHandler implements InvocationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("tx.plus.Connection");

    private final DataSource dataSource;
    private String username;
    private String password;
    private Connection target;
    /**
     * Holds the auto-commit value the caller set or was told; it stays null until setAutoCommit or
     * getAutoCommit is called.
     */
    private Boolean autoCommit;
    /**
     * Holds the real connection's auto-commit value only when it was false at connect time; close
     * restores this value.
     */
    private Boolean autoCommitInit;
    /**
     * Set when getAutoCommit reported the default true before any connection existed.
     */
    private boolean autoCommitPromise;
    /**
     * Set when the real connection was already in auto-commit mode, so close has nothing to
     * restore.
     */
    private boolean autoCommitPromiseSuc;
    private static final boolean DEFAULT_AUTO_COMMIT = true;

    ConnectionHandler(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    ConnectionHandler(DataSource dataSource, String username, String password) {
        this.dataSource = dataSource;
        this.username = username;
        this.password = password;
    }

    private void connect() throws SQLException {
        // A null username selects the no-argument getConnection; otherwise the stored credentials
        // are passed.
        target = username == null ? dataSource.getConnection() : dataSource.getConnection(username, password);
        LOGGER.info("getConnection");
        // An auto-commit value was reported or set before connecting; reconcile it with the real
        // connection.
        if (autoCommit != null) {
            boolean actualAutoCommit = target.getAutoCommit();
            LOGGER.debug("getAutoCommit - {}", actualAutoCommit);
            if (actualAutoCommit) {
                autoCommitPromiseSuc = true;
            } else {
                autoCommitInit = actualAutoCommit;
            }
            // Example: getAutoCommit promised true but the pooled connection reports false, so
            // autoCommitInit becomes false and the connection is switched to true here.
            if (autoCommit != actualAutoCommit) {
                LOGGER.info("setAutoCommit - {}", autoCommit);
                target.setAutoCommit(autoCommit);
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals compares proxies by identity; hashCode and toString run on the handler itself.
        // None of them opens a connection.
        if (method.getDeclaringClass() == Object.class) {
            return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
        }

        // Defer opening the physical connection until a call actually needs it.
        if (target == null) {
            if ("setAutoCommit".equals(method.getName())) {
                // The value is only recorded here; connect() applies it once the real connection
                // exists.
                autoCommit = (Boolean) args[0];
                LOGGER.debug("lazy - {} - {}", method.getName(), autoCommit);
                return null;
            }

            if ("getAutoCommit".equals(method.getName())) {
                Boolean savedAutoCommit = autoCommit;
                if (savedAutoCommit == null) {
                    savedAutoCommit = DEFAULT_AUTO_COMMIT;
                    autoCommit = savedAutoCommit;
                    autoCommitPromise = true;
                }
                LOGGER.debug("lazy - {} -> {}", method.getName(), savedAutoCommit);
                return savedAutoCommit;
            }

            // Nothing has been opened yet, so there is no transaction to end and no connection to
            // release.
            if ("commit".equals(method.getName()) ||
                    "rollback".equals(method.getName()) ||
                    "close".equals(method.getName())) {
                LOGGER.info("ignore - {}", method.getName());
                return null;
            }
            connect();
        }

        // Keeps the field tracking the latest requested value once connected as well.
        if ("setAutoCommit".equals(method.getName())) {
            autoCommit = (Boolean) args[0];
        }

        // Restore the connection's original auto-commit state before it is returned to the pool.
        if ("close".equals(method.getName()) && autoCommitPromise && !autoCommitPromiseSuc) {
            LOGGER.info("setAutoCommit - {}", autoCommitInit);
            target.setAutoCommit(autoCommitInit);
        }

        LOGGER.debug("{} - {}", method.getName(), args == null ? null : Arrays.asList(args));
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Throw the target's own exception, such as an SQLException, not the reflective wrapper.
            throw e.getTargetException();
        }
    }

}
