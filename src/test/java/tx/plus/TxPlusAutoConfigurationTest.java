/*
 * Boots an auto-configured context with a Hikari pool and checks that the DataSource bean is a
 * PlusDataSource wrapping it. It also checks that the post-processor returns an already wrapped
 * DataSource unchanged and passes any other bean through.
 */
package tx.plus;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

import com.zaxxer.hikari.HikariDataSource;

@SpringBootTest
class TxPlusAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    @Autowired
    private DataSource dataSource;

    @Autowired
    private TxPlusAutoConfiguration configuration;

    @Test
    void wrapsTheDataSourceBeanOnce() throws SQLException {
        assertInstanceOf(PlusDataSource.class, dataSource);
        assertInstanceOf(HikariDataSource.class, dataSource.unwrap(HikariDataSource.class));
        // Running the post-processor again on the wrapped bean returns the same instance, so it is
        // not wrapped twice.
        assertSame(dataSource, configuration.postProcessAfterInitialization(dataSource, "dataSource"));
        Object other = new Object();
        // Beans that are not DataSources come back as the same object.
        assertSame(other, configuration.postProcessAfterInitialization(other, "other"));
    }

}
