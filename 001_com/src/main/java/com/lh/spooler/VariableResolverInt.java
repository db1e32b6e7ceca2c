/*
 * Reads and writes a named variable value for a given spool job.
 */
package com.lh.spooler;

public interface VariableResolverInt
{
    public Object getVariable(SpoolJob job, Object name);
    public void setVariable(SpoolJob job, Object name, Object value);
}
