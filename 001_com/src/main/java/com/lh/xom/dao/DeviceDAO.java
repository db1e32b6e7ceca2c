/*
 * Keeps an in-memory list of devices; each method is synchronized on the instance, so additions,
 * removals and resets are serialized. initDevices replaces the list, while removeAllDevices
 * empties it.
 */
package com.lh.xom.dao;

import com.lh.xom.XOMSDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO {
    private List<XOMSDevice> devices = new ArrayList<>();

    /**
     * Returns the field itself, so a caller that iterates it does so outside this lock.
     */
    public synchronized List<XOMSDevice> getDevices() {
        if (devices == null) {
            devices = new ArrayList<>();
        }
        return devices;
    }

    public synchronized void addDevice(XOMSDevice aDevice) {
        // Synchronized; the add runs on the shared list under the instance lock.
        getDevices().add(aDevice);
    }

    public synchronized void removeDevice(int aPos) {
        getDevices().remove(aPos);
    }

    public synchronized void initDevices() {
        devices = new ArrayList<>();
    }

    public synchronized void removeAllDevices() {
        devices.clear();
    }

}
