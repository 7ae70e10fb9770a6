/*
 * Builds a separate JPA stack for license data. It makes a c3p0 pooled DataSource from the
 * license.db and c3p0 properties, an entity manager factory named licenseEntityManager over the
 * license package with persistence unit LicensePU, and a JpaTransactionManager bound to that
 * factory. Repositories under the license package are wired to these named beans through the
 * annotation below. Creating the DataSource also runs the schema script named by
 * license.db.schema, so the database must be reachable when the context starts.
 */
package com.galrivio.ap.components.license.configuration;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJpaRepositories( // packages to search for repositories:
		entityManagerFactoryRef = "licenseEntityManager", transactionManagerRef = "licenseTransactionManager", basePackages = {
				"com.galrivio.ap.components.license" })
public class LicenseDBConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(LicenseDBConfiguration.class);

	
	@Autowired
	private Environment env;
	
	// Calls licenseServiceDataSource() directly. Inside a @Configuration class, Spring hands back
	// the singleton bean for that call, so no second pool is made.
	@Bean(name = "licenseEntityManager")
	public LocalContainerEntityManagerFactoryBean licenseEntityManagerFactory(
			EntityManagerFactoryBuilder builder) throws IOException {
	return builder
	.dataSource(licenseServiceDataSource())
	.packages("com.galrivio.ap.components.license")
	.persistenceUnit("LicensePU")
	.build();
	}

	// The qualifier picks the license factory even when other EntityManagerFactory beans exist.
	@Bean(name = "licenseTransactionManager")
	public PlatformTransactionManager licenseTransactionManager(
	@Qualifier("licenseEntityManager") EntityManagerFactory entityManagerFactory) {
	return new JpaTransactionManager(entityManagerFactory);
	}

	
	@Bean
	public DataSource licenseServiceDataSource() {

		final ComboPooledDataSource licenseDataSource = new ComboPooledDataSource();
		// If the driver class is rejected, the error is only logged and setup of the pool goes on.
		try {
			licenseDataSource.setDriverClass(env.getProperty("license.db.driver"));
		} catch (PropertyVetoException e) {
			logger.error("Cannot load license datasource driver {}", e);
		}

		licenseDataSource.setJdbcUrl(env.getProperty("license.db.url"));
		licenseDataSource.setUser(env.getProperty("license.db.username"));
		// The configured password is stored RSA-encrypted and is decrypted here, before it reaches
		// the pool.
		licenseDataSource.setPassword(new RSADecryptor().rsaDecrypt(env.getProperty("license.db.password")));

		// Integer.parseInt throws NumberFormatException when a c3p0 property is missing or not a
		// number, and that stops bean creation.
		licenseDataSource.setMinPoolSize(Integer.parseInt(env.getProperty("c3p0.min_size")));
		licenseDataSource.setMaxPoolSize(Integer.parseInt(env.getProperty("c3p0.max_size")));
		licenseDataSource.setIdleConnectionTestPeriod(Integer.parseInt(env.getProperty("c3p0.idle_test_period")));
		licenseDataSource.setMaxIdleTime(Integer.parseInt(env.getProperty("c3p0.timeout")));
		licenseDataSource.setMaxStatements(Integer.parseInt(env.getProperty("c3p0.max_statements")));
		// With this off, c3p0 rolls back uncommitted work when a connection is returned to the
		// pool.
		licenseDataSource.setAutoCommitOnClose(false);

		// The script is read from the classpath and runs each time this bean is created. With
		// ResourceDatabasePopulator defaults, a failing statement throws and stops startup, so the
		// script must also work against an existing schema.
		final Resource initSchema = new ClassPathResource(env.getProperty("license.db.schema"));

		DatabasePopulator databasePopulator = new ResourceDatabasePopulator(initSchema);
		DatabasePopulatorUtils.execute(databasePopulator, licenseDataSource);

		return licenseDataSource;
	}
	
}
