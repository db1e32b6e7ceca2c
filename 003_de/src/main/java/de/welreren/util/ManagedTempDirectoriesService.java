/*
 * Hands out one temporary directory per prefix for the life of the process. A JVM shutdown hook,
 * registered when the singleton is first created, deletes all of these directories with their
 * contents.
 */
package de.welreren.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class ManagedTempDirectoriesService
{
	private static final Logger log = Logger.getLogger("spooler.temp-files.service");

	public static final String INTERNAL_RESOURCE = "internal-resource_";

	public static final String UPLOADS = "uploads_";

	private static ManagedTempDirectoriesService instance;

	public static ManagedTempDirectoriesService getInstance()
	{
		if (instance == null)
			instance = new ManagedTempDirectoriesService();
		return instance;
	}

	/* Temp-Verzeichnisse je Präfix, werden beim Shutdown gelöscht */
	private final Map<String, Path> tempDirectories = new HashMap<>();

	/**
	 * The hook reads tempDirectories only at shutdown, so directories created after construction
	 * are still covered.
	 */
	private ManagedTempDirectoriesService() {
		Runtime.getRuntime().addShutdownHook(
				new Thread( () -> {

					int filesToDelete = tempDirectories.size();
					int filesDeleted = 0;

					log.info("shutdown hook triggered, " + filesToDelete + " temp directories to delete");

					for (Path path : tempDirectories.values()) {
						try {
							deleteDirectory(path);
							// File.delete results are ignored, so this counts directories whose
							// walk raised no IOException.
							filesDeleted++;
						} catch (IOException e) {
							log.warn("can't delete temp directory '" + path + "'", e);
						}
					}

					if (filesDeleted>0) {
							log.info(filesDeleted + " directories deleted");
					}
				})
		);
	}

	/**
	 * Repeated calls with the same prefix return the cached path. The method is synchronized so
	 * one prefix never gets two directories.
	 */
	public synchronized Path createTempDirectory(@Nonnull String aPrefix) {
		Path tempDir = tempDirectories.get(aPrefix);
		if (tempDir == null) {
			try {
				tempDir = Files.createTempDirectory(aPrefix);
			} catch (IOException e) {
				throw new IllegalStateException("can't create temp directory", e);
			}
			tempDirectories.put(aPrefix, tempDir);
		}
		return tempDir;
	}

	private static void deleteDirectory(@Nonnull Path aPath) throws IOException {
		// Reverse path order puts children before their parents, so each directory is already
		// empty when it is deleted.
		Files.walk(aPath)
				.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);
	}
}
