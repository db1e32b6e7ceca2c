/*
 * Builds the cluster reporter; every call returns a new UDPReporter configured from the given
 * properties.
 */
package com.lh.spooler.cluster;

import com.lh.spooler.SpoolerInt;

import java.util.Properties;

public class ReporterFactory
{
    public static AbstractReporter getRepoter(SpoolerInt aSpooler, Properties aProperties)
    {
        return new UDPReporter(aSpooler, aProperties);
    }
}
