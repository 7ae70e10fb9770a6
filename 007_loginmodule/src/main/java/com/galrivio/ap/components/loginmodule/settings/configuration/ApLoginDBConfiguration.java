/*
 * Builds the login module's MySQL connection pool from environment properties and hands it to a
 * JPA entity manager factory. The factory scans the model package as persistence unit
 * LoginModulePU and is wrapped in a JPA transaction manager. Because all three beans are @Primary,
 * injections by type without a qualifier resolve to them.
 */
package com.galrivio.ap.components.loginmodule.settings.configuration;

import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginSettingsConstants;
import com.zaxxer.hikari.HikariDataSource;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The login module database (loginModuleComponent.db.*): its data source, entity manager and
 * transactions. They are the primary ones beside those of the licence component.
 */
@Configuration
public class ApLoginDBConfiguration {

	@Autowired
	private Environment env;

	/**
	 * A Hikari pool; its settings (maximum-pool-size, minimum-idle, ...) may be given under
	 * loginModuleComponent.db.pool.
	 */
	@Bean(name = "loginModuleComponentDataSource")
	@Primary
	@ConfigurationProperties(prefix = "login-module-component.db.pool")
	public HikariDataSource loginModuleComponentDataSource() {
		String url = "jdbc:mysql://" + env.getProperty(ApLoginSettingsConstants.DB_HOST) + ":"
				+ env.getProperty(ApLoginSettingsConstants.DB_PORT) + "/" + env.getProperty(ApLoginSettingsConstants.DB_NAME)
				+ "?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true";
		// The password falls back to an empty string, but the username has no default and may be
		// null. Pool settings bound by @ConfigurationProperties are applied to the returned object
		// after this method.
		return DataSourceBuilder.create().type(HikariDataSource.class).driverClassName("com.mysql.cj.jdbc.Driver").url(url)
				.username(env.getProperty(ApLoginSettingsConstants.DB_USERNAME))
				.password(env.getProperty(ApLoginSettingsConstants.DB_PASSWORD, "")).build();
	}

	@Bean(name = "entityManagerFactory")
	@Primary
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder) {
		// Calling loginModuleComponentDataSource() goes through the @Configuration proxy, so the
		// existing pooled bean is reused and no second pool is built.
		return builder.dataSource(loginModuleComponentDataSource())
				.packages("com.galrivio.ap.components.loginmodule.model").persistenceUnit("LoginModulePU").build();
	}

	@Bean(name = "transactionManager")
	@Primary
	public PlatformTransactionManager transactionManager(
			@Qualifier("entityManagerFactory") EntityManagerFactory entityManagerFactory) {
		// The qualifier selects this class's factory by its bean name.
		return new JpaTransactionManager(entityManagerFactory);
	}
}
