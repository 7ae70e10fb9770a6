/*
 * Builds the version list for an about view and reads single keys from an installation properties
 * file. getMetaInfo collects key/version pairs from the JVM, the JDBC database metadata, two
 * environment properties and, when enabled, the InfluxDB client; a failing source is logged and
 * its entries are left out. readInstallationInfo resolves the file through
 * getValidatedConfigFilePath and turns missing or unreadable values into an empty string.
 */
package com.galrivio.ap.services.settings.service;

import com.influxdb.client.InfluxDBClient;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.services.settings.dto.AboutInfoDTO;
import com.galrivio.ap.services.settings.dto.VersionDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class AboutInfoService implements IAboutInfoService {

    private static final Logger LOG = LoggerFactory.getLogger(AboutInfoService.class);
    public static final String DEFAULT_INSTALLER_CONFIG_FILE_NAME = "installation.conf";
    /**
     * Property key whose value, if set, overrides the default location of the installation file in
     * getValidatedConfigFilePath.
     */
    public static final String INSTALLER_CONFIGURATION_FILE_PATH = "installation.conf.path";
    public static final String EMPTY_STR = "";

    private static final String FAIL_TO_READ_INSTALLATION_INFO = "fail to read installation info {}";

    @Autowired
    DataSource datasource;

    @Autowired
    InfluxDBClientService influxDBClientService;

    @Value("${influxdb.token:INFLUXDB_TOKEN_PLACEHOLDER}")
    private String influxDbToken;

    /**
     * Boxed so the null check at the Influx step covers an unresolved value; it is false when the
     * property is absent.
     */
    @Value("${influxdb.enabled:false}")
    private Boolean influxDbEnabled;

    @Autowired
    private Environment env;

    /**
     * Entries are added in a fixed order: Java, database, service name, then Influx, so callers
     * see that order minus any skipped source.
     */
    @Override
    public AboutInfoDTO getMetaInfo() {
        AboutInfoDTO aboutInfo = new AboutInfoDTO();

        List<VersionDTO> versionInfo = new ArrayList<>();

        // The Java entry is always added, even with a null version.
        VersionDTO javaVersion = new VersionDTO();
        javaVersion.setKey("JAVA_VERSION");
        if (System.getProperty("java.version") != null) {
            javaVersion.setVersion(System.getProperty("java.version"));
        }
        versionInfo.add(javaVersion);

        // The connection is closed by try-with-resources; an SQLException here drops both the
        // database entry and the service entry below.
        try (Connection con = datasource.getConnection()) {
            DatabaseMetaData meta = con.getMetaData();
            VersionDTO mySqlVersion = new VersionDTO();
            mySqlVersion.setKey("MYSQL_VERSION");
            if (meta.getDatabaseProductVersion() != null) {
                // Drops the "-log" suffix, e.g. "5.7.30-log" becomes "5.7.30"; the entry is added
                // only when a version is reported.
                mySqlVersion.setVersion(meta.getDatabaseProductVersion().replace("-log", ""));
                versionInfo.add(mySqlVersion);
            }

            VersionDTO bipServiceVersion = new VersionDTO();
            // Key and version both come from the environment and may be null if unset.
            bipServiceVersion.setKey(env.getProperty("BIPSERVICES_NAME"));
            bipServiceVersion.setVersion(env.getProperty("BIPSERVICES_VERSION"));
            versionInfo.add(bipServiceVersion);
        } catch (SQLException e) {
            LOG.error(e.getMessage());
            LOG.trace(e.getMessage(),e);
        }

        // Any exception from the client, including a failed version call, omits only the Influx
        // entry.
        if(influxDbEnabled != null && influxDbEnabled)
        {
            try
            {
                InfluxDBClient iClient = influxDBClientService.getInfluxClient();
                VersionDTO influxVersion = new VersionDTO();
                influxVersion.setKey("INFLUX_VERSION");
                influxVersion.setVersion(iClient.version());
                versionInfo.add(influxVersion);
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage());
                LOG.trace(e.getMessage(),e);
            }

        }

        aboutInfo.setVersionList(versionInfo);

        return aboutInfo;
    }

    @Override
    public String readInstallationInfo(String key) {
        // Path validation runs outside the try, so an IllegalArgumentException for a missing file
        // reaches the caller instead of yielding an empty string.
        Path path = getValidatedConfigFilePath();
        String value;
        try {
            value = APFileUtils.readPropertyFromFile(path.toString(),key);
            return value == null ? EMPTY_STR : value;
        }  catch (Exception e) {
            if(LOG.isErrorEnabled())
                LOG.error(FAIL_TO_READ_INSTALLATION_INFO,key, e);
        }
        return EMPTY_STR;
    }

    public Path getValidatedConfigFilePath() {
        // Without the property, a working directory of /opt/app gives /opt/app/installation.conf.
        String configFilePath = env.getProperty(INSTALLER_CONFIGURATION_FILE_PATH, System.getProperty("user.dir") + System.getProperty("file.separator") + DEFAULT_INSTALLER_CONFIG_FILE_NAME);
        Path path = Paths.get(configFilePath).toAbsolutePath();

        // Directories and missing paths both fail this check and raise IllegalArgumentException.
        if (Files.exists(path) && Files.isRegularFile(path)) {
            LOG.debug("Using configuration file: " + path);
            return path;
        } else {
            throw new IllegalArgumentException("Invalid configuration file path: " + configFilePath);
        }
    }
}
