package com.galrivio.ap.fileutils;

import com.galrivio.ap.globalformat.core.APDateTimeConvertor;
import com.galrivio.ap.globalformat.core.APDateTimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.util.StringUtils;

public class APFileUtils {

	public static final Logger LOG = LoggerFactory.getLogger(APFileUtils.class);

	public static final String LOG_FILE_EXT = "log";

	/**
	 * The file location of each configuration getPropertiesConfiguration returned, so that
	 * writeProperties(configuration) saves that configuration into its own file. The handlers hold
	 * no configuration, so an entry goes once its configuration is no longer used.
	 */
	static final Map<PropertiesConfiguration, FileHandler> fileHandlers = new WeakHashMap<>();

	/**
	 * Defeating the construction of this class
	 */
	private APFileUtils() {
	}

	/**
	 * This utility method will be used to read the given property key from the
	 * property file
	 * 
	 * @param fileName name of the property file
	 * @param key      key whose value has to be read
	 * @return the value for a given property key from property file
	 * @throws IOException Thrown when there is any error reading the file, or if
	 *                     skey is invalid
	 */
	public static String readPropertyFromFile(String fileName, String key) throws IOException {
		 
		Properties props = null;
		if (StringUtils.isEmpty(fileName)) 
			throw new IllegalArgumentException("FileName to read is empty.");

		if (StringUtils.isEmpty(key))
			throw new IllegalArgumentException("Property to read is empty.");

		try {
		    // Try with the path as given first
            Path confFile = Paths.get(fileName);
            try {
                props = getProperties(confFile);
            } catch (FileNotFoundException e) {
                // Attempt to read properties from a relative path
                try {
                    // Resolving relative paths
                    File applicationDir = new File("").getAbsoluteFile();
                    // The fallback drops the last two segments of the
                    // canonical path and then re-appends fileName. With working dir C:\app\bin and
                    // "a.properties" it tries C:\app\a.properties, i.e. the parent of the working
                    // directory.
                    String fullFilePath = new File(applicationDir, fileName).getCanonicalPath();
                    String basePath = fullFilePath.substring(0, fullFilePath.lastIndexOf(File.separator));
                    basePath = basePath.substring(0, basePath.lastIndexOf(File.separator));
                    fileName = basePath + File.separator + fileName;

                    confFile = Paths.get(fileName);
                    props = getProperties(confFile);
                } catch (IOException exception) {
                    // A failure in the fallback is rethrown as a plain IOException, which the
                    // outer catch does not intercept.
                    if (LOG.isErrorEnabled())
                        LOG.error("Invalid path {} {}",fileName, exception);
                    throw new IOException("Cannot locate file : " + fileName);
                }
            }
			// A missing key is reported as IllegalArgumentException, not IOException.
			if (props == null || !props.containsKey(key)) {
				if (LOG.isErrorEnabled())
					LOG.error("Cannot locate key {} in {} ", key, fileName);
				throw new IllegalArgumentException("Cannot locate key " + key + " in given " + fileName);
			}

			return props.get(key).toString();
		} catch (InvalidPathException | FileNotFoundException ex) {
			if (LOG.isErrorEnabled())
				LOG.error("Cannot locate file : {} {}",fileName, ex);
			throw new FileNotFoundException("Cannot locate file : " + fileName);
		}
	}

	/**
	 * This utility method will be used to update the given property key from the
	 * property file
	 * 
	 * @param fileName name of the property file
	 * @param key      key whose value has to be updated
	 * @param value    New Value for key in property file
	 * @throws IOException Thrown when there is any error reading the file, or if
	 *                     skey is invalid
	 */
	public static void updatePropertyInFile(String fileName, String key, String value) throws IOException {
		Properties props = null;
		if (StringUtils.isEmpty(fileName)) {
			if (LOG.isErrorEnabled())
				LOG.error("APFileUtils.updatePropertyInFile: FileName is empty");

			throw new IllegalArgumentException("FileName to read is empty.");
		}

		// An empty value is rejected, so this method cannot clear a property.
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
			if (LOG.isErrorEnabled())
				LOG.error("Cannot update key {} in {} with {} ", key, fileName, value);
			throw new IllegalArgumentException("Cannot update key " + key + " with given value " + value);
		}

		try {
			Path confFile = Paths.get(fileName);
			props = getProperties(confFile);
			// Only existing keys can be updated; new keys are never added.
			if (!props.containsKey(key)) {
				if (LOG.isErrorEnabled())
					LOG.error("Cannot locate key {} in {} ", key, fileName);

				throw new IllegalArgumentException("Cannot locate key " + key + " in given " + fileName);
			}

			// Only the line of the key is rewritten. props has every backslash turned into "/", so
			// the other lines are written back as the file holds them, not from props.
			String content = new String(Files.readAllBytes(confFile));
			Matcher entry = Pattern.compile("(?m)^([ \\t\\f]*" + Pattern.quote(key) + "(?:[ \\t\\f]*[=:][ \\t\\f]*|[ \\t\\f]+|$)).*$").matcher(content);
			Files.write(confFile, entry.replaceFirst("$1" + Matcher.quoteReplacement(value)).getBytes());

		} catch (InvalidPathException | FileNotFoundException ex) {
			if (LOG.isErrorEnabled())
				LOG.error("Cannot locate file : {} {}",fileName, ex);

			throw new FileNotFoundException("Cannot locate file : " + fileName);

		}
	}

	/**
	 * This method returns the properties from the File Path.Put the properties into
	 * the property object and return it.
	 * 
	 * @param filePath The File Path to fetch the Property
	 * @return The Property object
	 * @throws IOException
	 */
	private static Properties getProperties(Path filePath) throws IOException {
		Properties props = new Properties();

		if (filePath != null && filePath.toFile() != null && filePath.toFile().exists()) {

			String content = new String(Files.readAllBytes(filePath));
			// Backslashes become "/" before loading, so Windows paths survive. Otherwise "C:\temp"
			// would load as "C:", a tab, then "emp". As a consequence, every value read here
			// contains "/" where the file had "\".
			props.load(new StringReader(content.replace("\\", "/")));

			return props;

		} else {
			// readPropertyFromFile relies on this FileNotFoundException to switch to its fallback
			// path.
			throw new FileNotFoundException("Cannot locate file");
		}
	}

	/**
	 * Calculates the size of the File path and returns the size in bytes
	 * 
	 * @param filePath Directory Path
	 * @return The Total size of the Directory in bytes
	 * @throws IOException
	 */
	public static long getSizeOfDirectory(String filePath) throws IOException {

		if (StringUtils.isEmpty(filePath)) {
			throw new FileNotFoundException("Directory path/ name is empty.");
		}

		// AtomicLong is used because the anonymous visitor cannot assign to a local long.
		final AtomicLong size = new AtomicLong(0);
		long startTime = System.currentTimeMillis();
		try {
			Path path = Paths.get(filePath);

			// The walk does not follow symbolic links and sums logical file sizes, not disk
			// blocks. A plain file path returns that file's size. A missing path goes to
			// visitFileFailed, so the result is 0 rather than an exception.
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					if (LOG.isWarnEnabled())
						LOG.warn("skipped: " + file + " (" + exc + ")");

					// Skip folders that can't be traversed
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
					if (LOG.isWarnEnabled() && exc != null)
						LOG.warn("Had trouble traversing: " + dir + " (" + exc + ")");

					// Ignore errors traversing a folder
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (InvalidPathException e) {
			if (LOG.isErrorEnabled())
				LOG.error("Exception occured while trying to calculate size of directory - {}", filePath, e);

			throw new FileNotFoundException("Exception occured while trying to calculate size of directory");
		}

		long endTime = System.currentTimeMillis();

		if (LOG.isDebugEnabled())
			LOG.debug("Execution Time for Calculating size of directory : " + (endTime - startTime));

		return size.get();
	}

	/**
	 * Return the total size of the File or Directory Size
	 * 
	 * @param filePath Path of the Directory
	 * @return The total size of the File or Directory in bytes
	 * @throws IOException
	 */
	public static long getTotalSpace(String filePath) throws IOException {
		if (StringUtils.isEmpty(filePath)) {
			throw new FileNotFoundException("Directory path/name is empty.");
		}

		try {
			Path path = Paths.get(filePath);

			// This is the capacity of the whole file store holding the path, not the size of the
			// directory. A missing path throws an IOException.
			return Files.getFileStore(path).getTotalSpace();
		} catch (InvalidPathException e) {
			LOG.error("Error trying to calculate total space of directory", e);
			throw new FileNotFoundException("Error trying to calculate total space of directory");
		}
	}

	/**
	 * Gets the Root of a file path. Eg: C:\ from C:\Users\BatmanBegins.jpg
	 * 
	 * @param filePath The File Path
	 * @return The Root of file path
	 * @throws FileNotFoundException
	 */
	public static String getRootFromFilePath(String filePath) throws FileNotFoundException {
		if (StringUtils.isEmpty(filePath))
			throw new FileNotFoundException("Directory path/name is empty.");

		try {
			// Needs an absolute path: a relative path has no root, so getRoot returns null.
			return Paths.get(filePath).getRoot().toString();
		} catch (InvalidPathException e) {
			if (LOG.isErrorEnabled())
				LOG.error("Invalid Path {} ",filePath, e);

			throw new FileNotFoundException("Invalid path.");
		}
	}

	/**
	 * Unit for converting file size is 1024 bytes. If si is true, unit is 1000
	 * bytes. If si is false, unit is 1024.
	 * 
	 * @param bytes Value of the bytes, which has to be formatted
	 * @param si    Indicates, if unit is 1000 bytes. If si is false, unit is 1024.
	 * @return The Formatted byte size value
	 */
	public static String formatBytesForDisplay(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;

		if (bytes < unit)
			return bytes + " B";

		// bytes is at least unit here, so exp is at least 1 and indexes the prefix string from 0.
		// For 1536 with si false: exp 1, 1536/1024 gives "1.5 KB". Formatting uses the default
		// locale, so the separator may be a comma.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// Converting size into different data formats
		String pre = Character.toString((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1));

		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Extracts the Jar Meta Information Eg: Implementation Vendor, Built-By,
	 * Implementation Url, Archiver-Version, Created-By, Implementation-Version,
	 * Implementation-Title
	 * 
	 * @return The Meta information of the jar in the format properties
	 * @throws IOException
	 */
	public static Map<String, String> getJarMetaInfo() throws IOException {
		Map<String, String> metaInfo = new HashMap<>();

		// Extracting the Class Path Information
		Class<APFileUtils> clazz = APFileUtils.class;
		String className = clazz.getSimpleName() + ".class";
		String classPath = clazz.getResource(className).toString();

		// If the file is not a jar return
		if (!classPath.startsWith("jar")) {
			return metaInfo;
		}

		// Keeps everything up to and including '!', e.g. "jar:file:/x.jar!" plus
		// "/META-INF/MANIFEST.MF". Outside a jar the URL starts with "file" and an empty map is
		// returned.
		String manifestPath = classPath.substring(0, classPath.indexOf('!') + 1) + "/META-INF/MANIFEST.MF";

		try (InputStream inputStream = new URL(manifestPath).openStream()) {
			Manifest manifest = new Manifest(inputStream);
			Attributes attr = manifest.getMainAttributes();

			// Adding meta information in the map
			attr.forEach((key, value) -> {
				metaInfo.put(key.toString(), value.toString());
			});
		}

		return metaInfo;

	}

	/**
	 * Returns the Last Modified File in the folder.
	 * 
	 * @param dir The Path of the Directory
	 * @return The Last Modified File based on the Modified Date Time of the File.
	 */
	public static File getLastFileModified(String dir) {
		File fl = new File(dir);
		File[] files = getFilesInDirectory(fl);

		if (files == null)
			return null;

		// Starting at Long.MIN_VALUE lets a file whose lastModified is 0 still be chosen. An empty
		// directory gives null.
		long lastMod = Long.MIN_VALUE;
		File choice = null;

		for (File file : files) {
			// The strict comparison keeps the first file seen on ties, and listing order is
			// unspecified.
			if (file.lastModified() > lastMod) {
				choice = file;
				lastMod = file.lastModified();
			}
		}

		return choice;
	}

	/**
	 * Delete the files exceeding the Time To Live (TTL)
	 * 
	 * @param dir Path of the Directory
	 * @param ttl Time To live in days
	 */
	public static void deleteFilesExceedingTTL(String dir, int ttl) {

		if (StringUtils.isEmpty(dir))
			return;

		File fl = new File(dir);
		// getting all the files in the folder
		File[] files = getFilesInDirectory(fl);

		if (files == null)
			return;

		LocalDateTime cutOffTime = APDateTimeUtil.getTimeNDaysBefore(APDateTimeConvertor.convertToLocalDateTime(Instant.now()), ttl);

		for (File file : files) {
			long lastMod = file.lastModified();
			LocalDateTime lastModified = APDateTimeConvertor.convertToLocalDateTime(lastMod);
			// Every name ending in "log" is kept, not only the current log file.
			if (lastModified.isBefore(cutOffTime) && !isLogFile(file.getName())) {
				if (!file.delete() && LOG.isErrorEnabled())
					LOG.error("Cannot delete the file {} in {}", file.getName(), file.getPath());
			}
		}

	}

	/**
	 * Returns all the Files in the Folder
	 * 
	 * @param folder The Folder Path
	 * @return A File Array of all the files in the folder. Null is returned, if the
	 *         folder cannot be listed.
	 */
	private static File[] getFilesInDirectory(File folder) {
		File[] result = null;

		if (folder != null)
			result = folder.listFiles(File::isFile);

		return result;
	}

	/**
	 * Returns, if the file is a Log File.
	 * 
	 * @param fileName The Name of the File.
	 * @return True if the file has the log file extension.
	 */
	private static boolean isLogFile(String fileName) {
		// extracting the extension
		boolean result = false;

		// Compares the last three characters case-sensitively with no dot check. "app.log" and
		// "catalog" match, "APP.LOG" does not.
		if (fileName.length() > 3) {
			String ext = fileName.substring(fileName.length() - 3);
			if (LOG.isDebugEnabled())
				LOG.debug("Extension of the file {} is {} ",fileName, ext);

			if (ext != null && ext.equals(LOG_FILE_EXT))
				result = true;
		}

		return result;
	}

	/**
	 * Utility method to read the content of a file
	 * 
	 * @param path Path of the File
	 * @return The String data in the file
	 * @throws FileNotFoundException
	 */
	public static String readFile(String path) throws FileNotFoundException {

		if (StringUtils.isEmpty(path))
			throw new IllegalArgumentException("FileName to read is empty.");

		try {
			// Decodes with the platform default charset. Any read error, not just a missing file,
			// is reported as FileNotFoundException.
			return new String(Files.readAllBytes(Paths.get(path)));
		} catch (InvalidPathException | IOException e) {
			if (LOG.isErrorEnabled())
				LOG.error("Invalid path {} {}", path, e);

			throw new FileNotFoundException("Cannot locate file : " + path);
		}
	}

    public static Resource[] getDBResourcesAsPerConfiguration(ResourceLoader resourceLoader, String oldSchemaName, String newSchemaName, String resourcePath) throws IOException {
				// The classpath*: prefix collects matching scripts from every classpath root.
				final Resource[] scripts = ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + resourcePath);
				List<ByteArrayResource> resourceByte = new ArrayList<>();
				for (Resource script : scripts) {
						LOG.debug("Configuring script {}", script.getFilename());
						try {
								// Updating database name in the resource
								String scriptContent = new String(script.getInputStream().readAllBytes());
								// replaceAll treats oldSchemaName as a regex and newSchemaName as
								// a replacement in which $ and \ are special. Every occurrence is
								// replaced.
								scriptContent = scriptContent.replaceAll(oldSchemaName, newSchemaName);
								resourceByte.add(new ByteArrayResource(scriptContent.getBytes()));
						} catch (IOException e) {
								// A script that cannot be read is logged and left out, so the
								// result can be shorter than the match list.
								LOG.error("Error while configuring schema name of : {} {}", newSchemaName, e.getMessage());
						}
				}

				return resourceByte.toArray(new Resource[resourceByte.size()]);
    }

    /*
	 * Fetches file based configuration builder for given filepath
	 * @param filePath File path to be fetched 
	 * @return {@link FileBasedConfigurationBuilder<PropertiesConfiguration>} builder
	 */
	private static FileBasedConfigurationBuilder<PropertiesConfiguration> getFileBasedConfigurationBuilder(
			String filePath) {
		// Each call builds a fresh builder, so nothing is cached between reads. Include directives
		// in the file are not processed.
		return new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
				.configure(new Parameters().properties()
						.setFileName(filePath).setThrowExceptionOnMissing(false)
						.setIncludesAllowed(false));
	}
	
	/**
	 * Read properties from properties file. This method is synchronized
	 * @param filePath File path to be read
	 * @return {@link PropertiesConfiguration} properties of file
	 * @throws ConfigurationException Exception thrown if file could not be read
	 */
	public static synchronized PropertiesConfiguration readProperties(String filePath)
			throws ConfigurationException {
		
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = 
				getFileBasedConfigurationBuilder(filePath);
		
		return builder.getConfiguration();

	}

	/**
	 * Write properties to properties file
	 * @param newProperties new {@link PropertiesConfiguration} to write 
	 * @param filePath properties file to write to
	 * @throws IOException Unable to write to file
	 * @throws ConfigurationException Invalid file
	 */
	public static synchronized void writeProperties(PropertiesConfiguration newProperties, String filePath)
			throws IOException, ConfigurationException {

		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = getFileBasedConfigurationBuilder(filePath);
		PropertiesConfiguration currentProperties = builder.getConfiguration();
		// copy merges the new keys into the file's current contents; keys absent from
		// newProperties remain.
		currentProperties.copy(newProperties);
		builder.save();
	}
	
	/**
	 * Creates a properties file configuration builder and returns configuration
	 * for the given filepath
	 * @param filePath properties file path to be got
	 * @return {@link PropertiesConfiguration} properties
	 * @throws IOException Unable to open file
	 * @throws ConfigurationException Invalid file
	 */
	public static synchronized PropertiesConfiguration getPropertiesConfiguration(
			String filePath) throws IOException, ConfigurationException {
		
		// Each call has its own builder. A missing file throws, and getters on this configuration
		// throw for absent keys.
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
						.configure(new Parameters().properties()
								.setFileName(filePath)
								.setThrowExceptionOnMissing(true)
								.setIncludesAllowed(false));
		PropertiesConfiguration configuration = builder.getConfiguration();
		fileHandlers.put(configuration, new FileHandler(null, builder.getFileHandler()));
		return configuration;
	}
	
	/**
	 * Write the builder to file
	 * @param configuration released
	 * @throws IOException Couldn't write to file
	 * @throws ConfigurationException Couldn't save properties file
	 */
	public static synchronized void writeProperties(PropertiesConfiguration configuration)
			throws IOException, ConfigurationException {
		// Saves the given configuration into the file getPropertiesConfiguration read it
		// from; a configuration that call did not return is refused.
		new FileHandler(configuration, fileHandlers.get(configuration)).save();
	}

}
