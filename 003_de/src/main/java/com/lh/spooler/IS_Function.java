/*
 * Recognition function named IS that is true when its first two values are equal ignoring case, so
 * "Done" and "DONE" give true.
 */
package com.lh.spooler;

import com.lh.recognition.DefaultRecFunction;

import java.util.List;

import javax.annotation.Nonnull;

public class IS_Function extends DefaultRecFunction
{
    public IS_Function()
    {
        super("IS");
    }

    @Override
    public boolean process(@Nonnull List<String> aValues)
    {
        int cnt=aValues.size();
        // With fewer than two values it reports the problem and evaluates to false.
        if(cnt<2)
        {
            notifyOfIncorrectParameters(cnt+" parameters found, required at least 2 (other than first 2 will be ignored)");
            return false;
        }

        return aValues.get(0).equalsIgnoreCase(aValues.get(1));
    }
}
