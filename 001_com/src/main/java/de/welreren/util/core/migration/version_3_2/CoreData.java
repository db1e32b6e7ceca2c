/*
 * Serializable container for the data moved from a 3.2 export to the 3.3 import, filled through
 * setters and read back after deserialization. ImportCore_3_2 expects the processing items to be
 * job locators, the queue map to go from queue name to a list of job locators, and the ID map to
 * be passed on unchanged.
 */
package de.welreren.util.core.migration.version_3_2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CoreData implements Serializable {
    
    /**
     * The writer and the reader must agree on this value, so changing it makes existing export
     * files unreadable through ExportCore.load.
     */
    private static final long serialVersionUID = 0L;
    
    private List coreDataItems;
    
    private List processingItems;
    
    /**
     * Keys are queue names and values are lists of job locators; the import turns this into a map
     * from locator to queue name.
     */
    private Map queus;
    
    private Map idMap;
    
    /** default constructor */
    public CoreData() {}
    
    public List getCoreDataItems() {
        return coreDataItems;
    }
    
    public void setCoreDataItems(List aCoreDataItems) {
        this.coreDataItems = aCoreDataItems;
    }
    
    public List getProcessingItems() {
        return processingItems;
    }
    
    public void setProcessingItems(List aProcessingItems) {
        this.processingItems = aProcessingItems;
    }
    
    public Map getQueus() {
        return queus;
    }
    
    public void setQueus(Map aQueus) {
        this.queus = aQueus;
    }
    
    public Map getIDMap() {
        return idMap;
    }
    
    public void setIDMap(Map aIDMap) {
        this.idMap = aIDMap;
    }
}
