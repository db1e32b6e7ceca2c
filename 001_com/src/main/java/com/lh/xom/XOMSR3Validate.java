/*
 * Waits until one SAP channel is configured, then logs its XSP interface off and drops the
 * channel's SAP connection if no resource group uses it. exec queues the task on the shared XOMSX
 * pool, which counts it as running, and run lowers that count as its last step.
 */
package com.lh.xom;

import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;
import com.sap.conn.jco.JCoFunction;

public class XOMSR3Validate implements Runnable
{
    private final short iconn_number;

    public XOMSR3Validate(short aIconn_number)
    {
        iconn_number = aIconn_number;
    }

    /**
     * Use this, not run, so the count that executeRunnable raises matches the decrement at the end
     * of run.
     */
    public void exec()
    {
        XOMSX.executeRunnable(this, "XomsR3Validate");
    }

    public void run()
    {
        // wait until the channel is configured or the server exits
        do {
            XOMSUtil.sleep(6, new InterruptController()
            {
                @Override
                public boolean isInterrupted()
                {
                    return XOMSServer.exit;
                }
            });
        } while(!XOMSConfig.sap_configured[iconn_number] && !XOMSServer.exit);
        if (XOMSConfig.xsp_connected[iconn_number])
        {
            try
            {
                JCoFunction function = XOMSConfig.getJCORepositoryFunction(iconn_number, "BAPI_XMI_LOGOFF");
                function.getImportParameterList().setValue("INTERFACE", "XSP");
                XOMSConfig.executeJCORepositoryFunction(iconn_number, function);
                // The flag is cleared only after a successful call; any exception leaves it set
                // and is dropped.
                XOMSConfig.xsp_connected[iconn_number] = false;
            } catch (Exception ignored) {
            }
        }
        if (!XOMSServer.exit)
        {
            boolean usedChannel = XOMSCom.getRMGDAO().isUsedChannel(iconn_number);
            if (!usedChannel)
            {
                XOMSConfig.sapLogoff(iconn_number, "XomsR3validate");
            }
            if (XOMSServer.r3report)
            {
                XOMSServer.appendSAPText("\nConnection :" + XOMSConfig.sap_hostnamen[iconn_number] + "/ " + iconn_number + (usedChannel?" / used":" / not used"));
            }
        }

        XOMSX.increaseThreadAmount(-1);
    }
}
