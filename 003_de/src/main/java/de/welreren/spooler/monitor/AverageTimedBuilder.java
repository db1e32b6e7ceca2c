/*
 * Contract for taking dated samples of type T and for handing over an averages value of the same
 * type.
 */
package de.welreren.spooler.monitor;

import java.util.Date;

public interface AverageTimedBuilder<T>
{ 
  void update(T aData, Date aDate);
  
  void setAverages(T aAverages);
}
