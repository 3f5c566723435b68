/*
 * Tests the lazy Connection proxy against H2 databases and Mockito doubles. They check when the
 * target is first asked for a connection, that credentials are forwarded, and that auto-commit
 * changes made before acquisition are replayed on the physical connection. They also check that
 * the original auto-commit is restored before close and that SQL errors still reach JdbcTemplate
 * for translation.
 */
package tx.plus;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

class PlusDataSourceTest {

    /**
     * Each name opens its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it alive after the
     * table-creating connection closes. The spy is created after the table exists, so that setup
     * call is not recorded and verifyNoInteractions can pass.
     */
    private static DataSource h2(String name) throws SQLException {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        new JdbcTemplate(h2).execute("create table t (id int)");
        return spy(h2);
    }

    private static int count(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void connectsOnlyWhenACallNeedsIt() throws SQLException {
        DataSource h2 = h2("lazy");
        PlusDataSource ds = new PlusDataSource(h2);
        Connection c = ds.getConnection();
        // None of these calls up to close may reach the target: auto-commit, commit, rollback, the
        // Object methods and close are all answered by the proxy alone.
        c.getAutoCommit();
        c.setAutoCommit(false);
        c.commit();
        c.rollback();
        c.equals(c);
        c.hashCode();
        c.toString();
        c.close();
        verifyNoInteractions(h2);

        c = ds.getConnection();
        c.createStatement().executeUpdate("insert into t values (1)");
        // Only the first statement forces acquisition, and exactly one physical connection is
        // taken.
        verify(h2).getConnection();
        c.setAutoCommit(false);
        c.createStatement().executeUpdate("insert into t values (2)");
        c.commit();
        c.createStatement().executeUpdate("insert into t values (3)");
        c.rollback();
        // Row 1 is auto-committed, row 2 is committed explicitly, and row 3 is rolled back, so the
        // count is 2.
        assertEquals(2, count(c));
        c.close();
    }

    @Test
    void passesCredentialsOnFirstUse() throws SQLException {
        DataSource target = mock(DataSource.class);
        when(target.getConnection("user", "secret")).thenReturn(mock(Connection.class));
        Connection c = new PlusDataSource(target).getConnection("user", "secret");
        verifyNoInteractions(target);
        c.createStatement();
        verify(target).getConnection("user", "secret");
        verify(target, never()).getConnection();
    }

    @Test
    void appliesAutoCommitSetBeforeFirstUse() throws SQLException {
        Connection c = new PlusDataSource(h2("set")).getConnection();
        c.setAutoCommit(false);
        c.createStatement().executeUpdate("insert into t values (3)");
        c.rollback();
        // The count is 0 only if setAutoCommit(false) was applied to the physical connection when
        // it was acquired, since otherwise the insert would have auto-committed.
        assertEquals(0, count(c));
        c.close();
    }

    @Test
    void keepsThePromisedAutoCommitAndRestoresItOnClose() throws SQLException {
        // With initial false, the proxy still reports true before use. It switches the real
        // connection to true before createStatement and sets it back to false before close. With
        // initial true, no setAutoCommit call is made.
        for (boolean initial : new boolean[] {false, true}) {
            DataSource target = mock(DataSource.class);
            Connection real = mock(Connection.class);
            when(target.getConnection()).thenReturn(real);
            when(real.getAutoCommit()).thenReturn(initial);
            Connection c = new PlusDataSource(target).getConnection();
            assertTrue(c.getAutoCommit());
            c.createStatement();
            c.close();
            InOrder order = inOrder(real);
            if (initial) {
                verify(real, never()).setAutoCommit(anyBoolean());
            } else {
                order.verify(real).setAutoCommit(true);
                order.verify(real).createStatement();
                order.verify(real).setAutoCommit(false);
            }
            order.verify(real).close();
        }
    }

    @Test
    void throwsTheTargetsSqlException() throws SQLException {
        JdbcTemplate jdbc = new JdbcTemplate(new PlusDataSource(h2("error")));
        // This passes only if H2's SQLException reaches JdbcTemplate as it is, so it can be
        // translated into a BadSqlGrammarException.
        assertThrows(BadSqlGrammarException.class, () -> jdbc.update("insert into nope values (?)", 1));
    }

}
