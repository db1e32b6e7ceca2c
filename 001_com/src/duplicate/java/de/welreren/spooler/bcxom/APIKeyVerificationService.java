package de.welreren.spooler.bcxom;

import com.lh.spooler.Spooler;

import de.welreren.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Holds API keys read from a file, one per line, and rereads the file when its hash changes.
 */
public class APIKeyVerificationService {

  private final Logger log = Logger.getLogger("spooler.bcxom.api-key-verification-service");

  /**
   * Relative path, resolved against the process working directory.
   */
  private static final String FILE_SYSTEM_USERS_POLICIES = "../etc/users/api_keys.txt";

  // interval in milliseconds to check if the API keys file was updated and needs to be reloaded
  private long fileCheckInterval = 300000L;

  private String fileHash;

  /**
   * Keys shorter than this are skipped; a change applies from the next reload.
   */
  private int minApiKeyLength = 10;
  
  private List<String> apiKeys;

  public void start() throws Exception {
    final String fileName = FILE_SYSTEM_USERS_POLICIES;
    log.info("starting, using API keys file [" + fileName + "]");
    apiKeys = new ArrayList<>();

    // start() must run before isApiKeyValid, since apiKeys is null until then.
    syncApiKeys(fileName);
    scheduleFileCheck(fileName);
  }

  /**
   * Checks whether given API key is defined in the API keys file.
   *
   * @param aApiKey api key to check
   * @return true if API key is defined in configured API keys file.
   */
  public synchronized boolean isApiKeyValid(String aApiKey) {
    // Only the argument is trimmed here; file keys were trimmed on read. Comparison is
    // case-sensitive.
    return ((aApiKey != null) && apiKeys.contains(aApiKey.trim()));
  }

  /**
   * Checks if filesystem based API keys policies file was modified and needs to be reloaded.
   *
   * @param aFilePath the name of the API keys file to synchronize
   */
  public synchronized void syncApiKeys(String aFilePath) throws Exception {
    File apiKeysFile = new File(aFilePath);
    if (!apiKeysFile.exists()) {
      log.warn("file [" + aFilePath + "] not found, all API calls will be denied");
      apiKeys.clear();
      // The hash is reset so a recreated file is read again even if its content is unchanged.
      fileHash = null;
      return;
    }
    
    String newHash = FileUtil.getFileUpdatedHash(apiKeysFile, fileHash);
    if (newHash == null) {  // file was not updated
      return;
    }
    
    fileHash = newHash;
    apiKeys = readApiKeys(apiKeysFile);
    log.info("API keys file read, " + apiKeys.size() + " API keys defined");
  }

  private List<String> readApiKeys(File aFile) throws FileNotFoundException, IOException {
    List<String> apiKeys = new ArrayList<>();

    try (BufferedReader br = new BufferedReader(new FileReader(aFile))) {
      String line;
      while ((line = br.readLine()) != null) {
        String apiKey = line.trim();
        // Blank lines pass this check and are then logged as too short by the length check.
        if (apiKey.startsWith("#")) {
          continue;
        }
        if (apiKey.length() < minApiKeyLength) {
          log.warn("api key is of length [" + apiKey.length() + "], min lingth is [" + minApiKeyLength + "], ignoring");
          continue;
        }
        apiKeys.add(apiKey);
      }
    }
    
    return apiKeys;
  }

  private void scheduleFileCheck(String aFilePath) {
    log.info("starting api-keys synchronization, sync interval " + fileCheckInterval + "ms");
    final String filePath = aFilePath;
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          // The first run starts at once and repeats the read from start(); an unchanged hash
          // makes it return early.
          syncApiKeys(filePath);
        } catch (Exception e) {
          log.error("can't sync api keys", e);
        }
      }
    };

    // scedule a new task
    Spooler.getSpoolerInstance().getSystemTimer()
        .schedule(timerTask, 0, fileCheckInterval);
  }

  public void setMinApiKeyLength(int aMinApiKeyLength) {
    minApiKeyLength = aMinApiKeyLength;
  }

  public void setFileCheckInterval(long aFileCheckInterval) {
    fileCheckInterval = aFileCheckInterval;
  }

}
