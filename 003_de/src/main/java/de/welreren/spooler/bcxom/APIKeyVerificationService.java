/*
 * Keeps the API keys read from a file and answers whether a given key is among them. start needs
 * setSpoolerFactory first; it takes the file from the spooler config, loads it, then schedules
 * periodic reloads on the spooler's system timer. A reload replaces the keys only when the hash
 * helper returns a non-null hash. A missing file empties the list. Reloads and lookups synchronize
 * on the instance, so a lookup sees the whole old list or the whole new one.
 */
package de.welreren.spooler.bcxom;

import com.lh.spooler.Spooler;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 * verify API keys against the keys defined in the API keys file
 */
public class APIKeyVerificationService {
	private final Logger log = Logger.getLogger("spooler.bcxom.api-key-verification-service");
	/**
	 * 5 * 60 * 1000 = 300000 ms. It is read only when start schedules the task.
	 */
	private long fileCheckInterval = 5 * 60 * 1000L; // default: file check every 5 minutes
	private String fileHash;
	private SpoolerFactory spoolerFactory;
	/**
	 * Read on every file load, so a change takes effect at the next reload.
	 */
	private int minApiKeyLength = 10;
	private List<String> apiKeys;
	
	
	public void start() throws Exception {
		File file = spoolerFactory.getSpooler().getConfig().getAPIKeysFile().toFile();
		log.info("starting, using API keys file ["+file.getAbsolutePath()+"]");
		
		apiKeys = new ArrayList<>();
		syncApiKeys(file);
		scheduleFileCheck(file);
	}

	public void setMinApiKeyLength(int aMinApiKeyLength) {
		minApiKeyLength = aMinApiKeyLength;
	}

	public void setFileCheckInterval(long aFileCheckInterval) {
		fileCheckInterval = aFileCheckInterval;
	}

	public void setSpoolerFactory(@Nonnull SpoolerFactory aFactory) {
		spoolerFactory = aFactory;
	}

	/**
	 * check if the API key is defined
	 */
	synchronized public boolean isApiKeyValid(String aApiKey) {
		// The key is trimmed, matching how the file's lines are trimmed when read.
		return aApiKey != null && apiKeys.contains(aApiKey.trim());
	}

	/**
	 * sync the list of API keys with the content of the file
	 */
	synchronized public void syncApiKeys(@Nonnull File aFile) throws Exception {
		if (aFile.exists()) {
			String newHash = FileUtil.getFileUpdatedHash(aFile, fileHash);
			
			if (newHash != null) {
				fileHash = newHash;
				apiKeys = readApiKeys(aFile);
				log.info("API keys file read, "+apiKeys.size()+" API keys defined");
			}
		} else {
			log.warn("file ["+aFile.getAbsolutePath()+"] not found, all API calls will be denied");
			apiKeys.clear();
			fileHash = null;
		}
	}

	private List<String> readApiKeys(File aFile) throws IOException {
		List<String> apiKeys = new ArrayList<>();

		try (BufferedReader br = new BufferedReader(new FileReader(aFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				// process the line.
				String apiKey = line.trim();
				// With the default minimum of 10, blank lines are too short, so they are logged
				// and skipped.
				if (!apiKey.startsWith("#")) {
					if (apiKey.length() >= minApiKeyLength) {
						apiKeys.add(apiKey);
					} else log.warn("api key is of length ["+apiKey.length()+"], min lingth is ["+minApiKeyLength+"], ignoring");
				} // else it is a comment
			}
		}
		
		return apiKeys;
	}

	/**
	 * schedule the file check for API keys
	 */
	private void scheduleFileCheck(@Nonnull File aFile) {
		
		log.info("starting api-keys synchronization, sync interval "+fileCheckInterval+"ms");
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run()  {
				try {
					syncApiKeys(aFile);
				} catch (Exception e) {
					log.error("can't sync api keys", e);
				}
			}
		};
		// Zero delay runs the first check at once, right after start's own sync.
		Spooler.getSpoolerInstance().getSystemTimer().schedule(timerTask, 0, fileCheckInterval);
	}



}
