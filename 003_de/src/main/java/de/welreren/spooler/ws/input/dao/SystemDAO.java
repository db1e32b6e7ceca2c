package de.welreren.spooler.ws.input.dao;

/**
 * Systemwerte, die über alle Sessions verwendet werden.
 * Z.Zt. nur für eine ID. 
 * 
 * 
 */
public interface SystemDAO
{
    long interval() throws Exception;

    /**
     * Returns the current value, then advances it by interval(). Starting at 100 with interval 10
     * gives 100, 110, 120.
     */
    long next() throws Exception;
}
