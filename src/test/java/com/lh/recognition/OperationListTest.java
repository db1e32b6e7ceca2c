/*
 * Reads recognition lists from JSON through Gson with the websocket API's adapters, then evaluates
 * each list against JOB. Each JSON object maps an operator to an array of functions, and each
 * function maps its name to its parameter tokens.
 */
package com.lh.recognition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;

import de.welreren.spooler.remote.json.OperationListAdapter;
import de.welreren.spooler.remote.json.RecFunctionAdapter;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The recognition lists of filters and events, here as the websocket API reads them from JSON.
 */
public class OperationListTest {

    /**
     * Hierarchy adapters also cover subclasses, so fromJson with OperationList.class and its
     * nested functions both go through these adapters.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(OperationList.class, new OperationListAdapter())
            .registerTypeHierarchyAdapter(RecFunction.class, new RecFunctionAdapter())
            .create();

    /** OR is true only when one of its functions is, NOR only when none is */
    @Test
    public void orAndNorListsFollowTheirFunctions() {
        // JOB gives each token back unchanged, so IS compares the literal strings; neither pair is
        // equal, so OR is false.
        assertFalse(list("{\"OR\": [{\"IS\": [\"a\", \"b\"]}, {\"IS\": [\"c\", \"d\"]}]}").getReturnValue(JOB));
        assertTrue(list("{\"OR\": [{\"IS\": [\"a\", \"b\"]}, {\"IS\": [\"c\", \"c\"]}]}").getReturnValue(JOB));
        // NOR is true here because its one function, a against b, is false.
        assertTrue(list("{\"NOR\": [{\"IS\": [\"a\", \"b\"]}]}").getReturnValue(JOB));
        assertFalse(list("{\"NOR\": [{\"IS\": [\"a\", \"a\"]}]}").getReturnValue(JOB));
    }

    private OperationList list(String aJson) {
        return gson.fromJson(aJson, OperationList.class);
    }

    /** a job whose parameter tokens hold no variables */
    private static final FilterableInt JOB = new FilterableInt() {
        // The name comes back unchanged, so a token reads as itself and never as a variable.
        public String[] getNoVariableStringArray(String aVarName) {
            return new String[] { aVarName };
        }

        public String getNoVariableString(String aVarName) {
            return aVarName;
        }

        // The remaining members give fixed empty answers: state 0, time 0, no variables, no
        // locator and no child locators.
        public Integer getState() {
            return 0;
        }

        public long getCreateTime() {
            return 0;
        }

        public String getVar(String aKey) {
            return null;
        }

        public JobLocator getJobLocator() {
            return null;
        }

        public List<JobLocator> getAllChildsLocators() {
            return Collections.emptyList();
        }
    };
}
