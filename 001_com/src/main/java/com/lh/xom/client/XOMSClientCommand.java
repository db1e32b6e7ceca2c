/*
 * Names the commands; the request carries each lower-cased after a dash.
 */
package com.lh.xom.client;

public enum XOMSClientCommand {

    START, SUBMIT, POLLING, QUERY, CANCEL, JOBQUERY;
}
