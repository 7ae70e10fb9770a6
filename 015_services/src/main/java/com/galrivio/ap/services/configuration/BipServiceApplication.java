/*
 * Scans the listed license, messaging, settings, file, geolocation, localisation, crypto, media
 * and reporting packages and turns on @Async processing. It also defines a named thread pool for
 * platform work and registers one RSA and one AES decryptor instance under their interface types.
 */
package com.galrivio.ap.services.configuration;

import com.galrivio.ap.decryptor.aes.AESDecryptor;
import com.galrivio.ap.decryptor.aes.IAESDecryptor;
import com.galrivio.ap.decryptor.rsa.IRSADecryptor;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@ComponentScan(basePackages = {
        "com.galrivio.ap.components.license",
        "com.galrivio.ap.services.smtp",
        "com.galrivio.ap.services.sms",
        "com.galrivio.ap.components.loginmodule",
        "com.galrivio.ap.services.exception.handler",
        "com.galrivio.ap.components.webservice.rest.exception.handler",
        "com.galrivio.ap.components.webservice.rest.client",
        "com.galrivio.ap.services.settings",
        "com.galrivio.ap.services.filemanager",
        "com.galrivio.ap.services.geolocation",
        "com.galrivio.ap.services.i18nl10n",
        "com.galrivio.ap.services.license",
        "com.galrivio.ap.services.decryption",
        "com.galrivio.ap.services.encryption",
        "com.galrivio.ap.components.mediaserver",
        "com.galrivio.ap.components.reporting",
        "com.galrivio.ap.services.reportgenerator"
})
@Configuration
@EnableAsync
public class BipServiceApplication {

    // Sets core and maximum size to the same value, so the pool holds exactly 10 threads and never
    // grows. An eleventh concurrent task waits in the queue, and once 100 tasks are queued the
    // next submission is rejected.
    @Bean(name = "platformTaskExecutor")
    public ThreadPoolTaskExecutor platformTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("platformThread-");
        executor.initialize();
        return executor;
    }

    // The bean name comes from the method name, getDecryptor, while callers that inject by type
    // receive it as IRSADecryptor.
    @Bean
    public IRSADecryptor getDecryptor() {
        return new RSADecryptor();
    }

    @Bean
    public IAESDecryptor getAESDecryptor() {
        return new AESDecryptor();
    }
}
