/*
 * Wraps each DataSource bean in a PlusDataSource after initialization and leaves other beans
 * unchanged.
 */
package tx.plus;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class TxPlusAutoConfiguration implements BeanPostProcessor {

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof DataSource)) {
            return bean;
        }

        // Returning existing wrappers as they are keeps a DataSource from being wrapped twice.
        if (bean instanceof PlusDataSource) {
            return bean;
        }

        return new PlusDataSource((DataSource) bean);
    }

}
