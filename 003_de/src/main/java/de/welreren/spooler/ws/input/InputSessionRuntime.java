package de.welreren.spooler.ws.input;

import de.welreren.spooler.ws.input.service.InputServiceProtected;

/**
 * What a transfer driver needs at run time: the input service to report the state of its
 * job-data to, and the home dir service to find where to write it.
 */
public class InputSessionRuntime {

    /**
     * Both fields stay null until their setters are called; nothing here checks that they were
     * set.
     */
    private InputServiceProtected inputService;
    private InputSessionHomeDirService sessionHomeDirService;

    public InputServiceProtected getInputService() {
        return inputService;
    }

    public void setInputService(InputServiceProtected aInputService) {
        inputService = aInputService;
    }

    public InputSessionHomeDirService getSessionHomeDirService() {
        return sessionHomeDirService;
    }

    public void setSessionHomeDirService(InputSessionHomeDirService aSessionHomeDirService) {
        sessionHomeDirService = aSessionHomeDirService;
    }
}
