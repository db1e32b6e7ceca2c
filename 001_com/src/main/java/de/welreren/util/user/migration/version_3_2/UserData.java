package de.welreren.util.user.migration.version_3_2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user as read from the 3.2 users and policy files: name, plain password and the policy rules
 * (command -> flag) given for that user.
 */
public class UserData {

    private String  name;
    private String  password;
    /**
     * A LinkedHashMap keeps rules in the order a command was first added. Replacing a command's
     * flag keeps its old position.
     */
    private Map     rules = new LinkedHashMap();

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    /**
     * A later rule for the same command replaces the earlier one.
     */
    public void addRule(String aCommand, String aFlag) {
        rules.put(aCommand, aFlag);
    }
}
