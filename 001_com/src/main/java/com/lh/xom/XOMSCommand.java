package com.lh.xom;

import com.lh.xom.queue.StringQueue;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**

 * Handles the communication with the XomsServer at the other Host.
 * Executes the in Client contained Operation in the Second OMS.
 *
 */
public class XOMSCommand implements Runnable {

    //  port on other Windowsserver where the other Oms Listen
    private static int commandPort;

    /**
     * False when run on a thread outside the pool, so the thread count is not decremented.
     */
    private boolean count_thread = true;
    // command and its parameters; newindex is the operation slot to update (negative: none)
    private final String[] cmd;
    private final short newindex;
    private final String address;
    /**
     * -1 means no data length is sent after the body.
     */
    private final long dlen;

    public XOMSCommand(String[] aCmd, short aNewIndex, String aHost, long aDLen) {
        cmd = aCmd;
        newindex = aNewIndex;
        address = aHost;
        dlen = aDLen;
    }

    /**
     * Executes the Call of the second OMS.
     */
    public void exec() {

        if (XOMSX.isFullThreadPool()) {
            count_thread = false;
            new Thread(this).start();
        } else {
            XOMSX.executeRunnable(this, "XomsCommand");
        }
    }

    /**
     * Sends the int length, the body and the optional long. It expects a 0 byte, then an int
     * length and that many bytes plus '\0', and acknowledges with 0, 1 or 99.
     */
    public void run() {

        // create the messagetuple
        StringBuffer sb = new StringBuffer(cmd[0] + "\n");
        // and append it with parameters
        for (int k = 1; k < cmd.length; k++) {
            sb.append(cmd[k] + "\n");
        }
        // All but refresh commands get a '#' marker: {"a","-x","p"} gives "a\n-x\np\n#\0". cmd
        // needs at least two entries.
        if (!cmd[1].startsWith("-refresh")) {
            sb.append('#');
        }
        sb.append('\0');

        String status = null;
        boolean success = false;

        // Reset Connection
        Socket s = null;
        DataOutputStream outpu = null;
        DataInputStream inpu = null;
        try {
            // create the Socketconnection
            s = new Socket(address, commandPort);
            // A 15 s read timeout ends up in the catch, and the slot becomes "#".
            s.setSoTimeout(15000);

            outpu = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            inpu = new DataInputStream(s.getInputStream());

            // write the Body to the server and a Datalength if set (!= -1)
            outpu.writeInt(sb.length());
            outpu.writeBytes(sb.toString());
            if (dlen != -1) {
                outpu.writeLong(dlen);
            }
            outpu.flush();

            // waiting for Handshake successful from Server
            if (inpu.readByte() != 0) {
                outpu.write(1);
                outpu.flush();
                throw new Exception("Handshake failed");
            }

            // read the length of the answer
            int len = inpu.readInt();
            // len 5 reads 6 bytes; a negative len throws and is handled as a failure.
            byte[] buf = new byte[len + 1]; // Länge plus \0

            // Waiting for input from the Server
            inpu.readFully(buf);

            // operation already timed out on the caller's side?
            if (newindex >= 0 && XOMSGetCommand.oms_tbuf[newindex].startsWith("#")) {

                XOMSX.doLog("XomsCommand: OperationTimedOut!" + "\r\n" + "Target: " + address + ":" + commandPort + ", NewIndex:" + newindex + "\r\n" + sb.toString());
                XOMSGetCommand.disableTbuf_iused(newindex);

                outpu.write(99);
                outpu.flush();

            } else {

                // check for terminating Nullcharacter
                if (buf[len] != 0) {
                    outpu.write(1);
                    outpu.flush();
                    throw new Exception("Handshake failed");
                }

                // status includes the trailing '\0' character.
                status = new String(buf);

                success = true;

                outpu.write(0);
                outpu.flush();
            }

            if (status == null) {
                throw new Exception("XomsCommand: OperationTimedOut!" + "\r\n" + "Target: " + address + ":" + commandPort + ", NewIndex:" + newindex + "\r\n" + sb.toString());
            }

            // but all other Errors are transferred from the Server directly that way
            if (status.startsWith("java")) {
                throw new Exception(status);
            }

        } catch (Exception e) {

            StringQueue sq = new StringQueue("XomsCommand TransferOperation failed!\r\n" + e.toString() + "\r\nParameterList:\r\nTargetHost: " + address + " newindex: " + newindex + "\r\n");

            for (int k = 0; k < cmd.length; k++) {
                sq.append(k + " " + cmd[k] + "\r\n");
            }

            // notify log
            String msg = sq.toString();
            XOMSX.doLog(msg);

            // notify stack
            System.err.println(msg);
            e.printStackTrace();

            success = false;

        } finally {
            try {
                inpu.close();
                outpu.close();
                s.close();
            } catch (Exception ignore) {
            }
        }

        // The slot receives the answer on success, otherwise "#".
        if (newindex >= 0) {
            // store the answer, or "#" on failure
            XOMSGetCommand.oms_tbuf[newindex] = success ? status : "#";
        }

        if (count_thread) {
            XOMSX.increaseThreadAmount(-1);
        }
    }

    /**
     * Static, so shared by all instances; it must be set before the first exec.
     */
    public static void setPort(int aCommandPort) {
        commandPort = aCommandPort;

    }

}
