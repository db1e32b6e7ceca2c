package de.welreren.spooler.input.lpd.common;

import de.welreren.spooler.service.input.SpoolJobProducer;

import java.util.HashMap;
import java.util.Map;

/**
 * One job being received over LPD: the producer its data file is written to and the job
 * properties taken from its control file.
 */
public class LPDSpoolJob {

    private SpoolJobProducer spoolJobProducer;
    /**
     * Starts empty and never null unless null is set; the map is handed out and replaced as is,
     * not copied.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public SpoolJobProducer getSpoolJobProducer() {
        return spoolJobProducer;
    }

    public void setSpoolJobProducer(SpoolJobProducer aSpoolJobProducer) {
        spoolJobProducer = aSpoolJobProducer;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> aProperties) {
        properties = aProperties;
    }
}
