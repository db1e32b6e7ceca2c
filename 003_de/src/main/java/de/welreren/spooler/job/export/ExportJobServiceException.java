/*
 * Checked exception that carries only a message and is declared by export services.
 */
package de.welreren.spooler.job.export;

public class ExportJobServiceException extends Exception
{
  private static final long serialVersionUID = 1L;
    
  public ExportJobServiceException(String aMessage)
  {
    super(aMessage);
  }
}
