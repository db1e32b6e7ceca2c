package com.lh.printerstatus;

/**
 * Holds one printer output entry; orientation and remaining capacity are stored as text mapped
 * from state codes.
 */
public class OutputEntry
{
   public OutputEntry()
   {
      super();
   }

   public OutputEntry(String orientationState,
                      String maxCapacity,
                      String remainingCapacityState)
   {
      super();
      setOrientationState(orientationState);
      // maxCapacity is stored as given; only the other two values go through a code table.
      this.maxCapacity = maxCapacity;
      setRemainingCapacityState(remainingCapacityState);

   }

   /**
    * Code-to-text table for remaining capacity; for example "-1" maps to "no restrictions".
    */
   String[][] RemainingCapacityStates = {{"0","None"}, 
                                         {"-1","no restrictions"}, 
                                         {"-2","unkown"},
   								                 {"-3","place available"}  };
   
   String[][] OrientationStates = {{"3","Face Up"}, 
                                   {"4","Face Down"} };

   /**
    * Sets the orientation from a state code.
    * @param orientationState The state code to map
    */
   public void setOrientationState(String orientationState)
   {
      // A null or unlisted code yields "unkown"; for example "4" gives "Face Down".
      for(int i=0; i<OrientationStates.length && orientationState != null; i++)
      {
         if (OrientationStates[i][0].equalsIgnoreCase(orientationState))
         {
            this.orientation = OrientationStates[i][1];
            return;
         }
      }
      this.orientation = "unkown";
   }
   
   /**
    * Returns the orientation.
    * @return String
    */
   public String getOrientation()
   {
      return orientation;
   }

   /**
    * Sets the orientation.
    * @param orientation The orientation to set
    */
   public void setOrientation(String orientation)
   {
      this.orientation = orientation;
   }

   private String orientation;
   
   /**
    * Returns the MaxCapacity.
    * @return String
    */
   public String getMaxCapacity()
   {
      return maxCapacity;
   }

   /**
    * Sets the MaxCapacity.
    * @param MaxCapacity The MaxCapacity to set
    */
   public void setMaxCapacity(String MaxCapacity)
   {
      this.maxCapacity = MaxCapacity;
   }

   private String maxCapacity;

   /**
    * Sets the remainingCapacity from a state code.
    * @param remainingCapacityState The state code to map
    */
   public void setRemainingCapacityState(String remainingCapacityState)
   {
      // A null or unlisted code yields "unkown"; for example "-3" gives "place available".
      for(int i=0; i<RemainingCapacityStates.length && remainingCapacityState != null; i++)
      {
         if (RemainingCapacityStates[i][0].equalsIgnoreCase(remainingCapacityState))
         {
            this.remainingCapacity = RemainingCapacityStates[i][1];
            return;
         }
      }
      this.remainingCapacity = "unkown";
   }

   /**
    * Sets the remainingCapacity.
    * @param remainingCapacity The remainingCapacity to set
    */
   public void setRemainingCapacity(String remainingCapacity)
   {
      this.remainingCapacity = remainingCapacity;
   }

   /**
    * Returns the remainingCapacity.
    * @return String
    */
   public String getRemainingCapacity()
   {
      return remainingCapacity;
   }

   private String remainingCapacity;

}
