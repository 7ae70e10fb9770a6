package com.galrivio.ap.services.filemanager.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the file-manager component ({@code IFileManagerService}) that FileManagerBipService
 * stands on.
 */
@Configuration
@ComponentScan("com.galrivio.ap.components.filemanager")
public class FileManagerComponentConfiguration {
}
