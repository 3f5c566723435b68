/*
 * Wraps a target DataSource so that each getConnection call returns a dynamic Connection proxy
 * backed by a ConnectionHandler instead of a physical connection. The handler gets the target and,
 * for the credentialed overload, the username and password, so it can open the real connection
 * later with the same arguments.
 */
package tx.plus;

import java.lang.reflect.Proxy;
import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

public class PlusDataSource extends DelegatingDataSource {

    public PlusDataSource(DataSource targetDataSource) {
        super(targetDataSource);
    }

    // Hand out a lazy connection; the physical one is taken on first real use.
    @Override
    public Connection getConnection() {
        return proxy(new ConnectionHandler(obtainTargetDataSource()));
    }

    @Override
    public Connection getConnection(String username, String password) {
        // The credentials go to the handler rather than the target, so on first use the target
        // sees getConnection(username, password) and never the no-argument form.
        return proxy(new ConnectionHandler(obtainTargetDataSource(), username, password));
    }

    private static Connection proxy(ConnectionHandler handler) {
        // The proxy implements only Connection, and every call on it goes through the handler.
        return (Connection) Proxy.newProxyInstance(PlusDataSource.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
    }

}
