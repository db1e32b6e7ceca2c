package com.lh.spooler.printer2.lpr;

import static org.junit.Assert.assertEquals;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.DoPrintResult;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * How the LPR driver reports the outcome of LPR.print to the feedback handler.
 */
public class LPRPrinterDriverTest {

    /** a return code without its own outcome (LPR.print answers -4 for a missing data file) reports the job failed */
    @Test
    public void otherReturnCodeReportsTheJobFailed() throws Exception {
        final List<String> calls = new ArrayList<String>();
        PrinterDriverFeedbackHandlerInt feedback = (PrinterDriverFeedbackHandlerInt) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PrinterDriverFeedbackHandlerInt.class }, (aProxy, aMethod, aArgs) -> {
                    calls.add(aMethod.getName());
                    return null;
                });
        LPRPrinterDriver driver = new LPRPrinterDriver("localhost", 1);
        DoPrintResult result = new DoPrintResult();
        driver.returnCode2DoPrintResult(-4, result);
        driver.onDoPrintResult(result, new JobLocator(1L, 2L), feedback);
        assertEquals("[addJobHistoryMessage, setJobFailed]", calls.toString());
    }
}
