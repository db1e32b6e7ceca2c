/*
 * Answers SNMP v1 requests from a sorted table of OIDs. Each datagram is decoded with the BER
 * readers, only its first variable binding is looked up, and a GetResponse is built with the BER
 * writers. The caller must start() the thread after the constructor; close() ends its loop. put
 * and answer are synchronized on the instance, so a table change never falls in the middle of a
 * request.
 */
package com.lh.printerstatus;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test stand-in of a printer's SNMP v1 agent: answers GET and GETNEXT requests on UDP from a
 * table of OIDs (values are Strings as OCTET STRING or Integers as INTEGER); an unknown OID or the
 * end of the table gives noSuchName. The printer status code asks port 161, so the stand-in binds
 * 127.0.0.1:161.
 */
public class SnmpPrinterStandIn extends Thread {

    private final DatagramSocket socket;
    /**
     * Compares arc by arc, and a prefix sorts before a longer OID, so 1.3 < 1.3.6 < 1.4. This is
     * the order higherEntry walks for GETNEXT. Because keys compare by content, a freshly decoded
     * array finds its entry even though arrays have identity equals.
     */
    private final TreeMap<int[], Object> mib = new TreeMap<int[], Object>(new java.util.Comparator<int[]>() {
        public int compare(int[] a, int[] b) {
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                if (a[i] != b[i]) {
                    return a[i] < b[i] ? -1 : 1;
                }
            }
            return a.length - b.length;
        }
    });

    public SnmpPrinterStandIn(int aPort, Map<String, Object> aValues) throws SocketException, java.net.UnknownHostException {
        socket = new DatagramSocket(aPort, InetAddress.getByName("127.0.0.1"));
        for (Map.Entry<String, Object> e : aValues.entrySet()) {
            mib.put(parseOid(e.getKey()), e.getValue());
        }
        // A daemon thread does not keep the JVM alive after the tests.
        setDaemon(true);
    }

    /**
     * Closing makes the blocking receive throw. run catches that, and isClosed then ends the loop.
     */
    public void close() {
        socket.close();
    }

    /** sets the value of an OID, as the printer's state changes (e.g. a job arrives) */
    public synchronized void put(String aOid, Object aValue) {
        // Synchronized with answer because TreeMap is not thread-safe and the table can change
        // while the thread answers.
        mib.put(parseOid(aOid), aValue);
    }

    @Override
    public void run() {
        // One buffer is reused; answer copies out what it needs before the next receive. A
        // datagram longer than 4096 bytes is cut off.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                socket.receive(p);
                // Any decoding failure, such as an unexpected tag, ends up in the catch, and no
                // reply is sent for that packet.
                byte[] answer = answer(p.getData(), p.getLength());
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed or bad packet
            }
        }
    }

    // --- BER reading: pos[0] is the read position

    private static int readLength(byte[] b, int[] pos) {
        // Short form below 128 is the length itself. Otherwise the low 7 bits count the big-endian
        // length bytes that follow: 0x82 0x01 0x2C gives n = 2 and length 300.
        int len = b[pos[0]++] & 0xff;
        if (len > 127) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[pos[0]++] & 0xff);
            }
        }
        return len;
    }

    /**
     * Reads the tag, requires it to equal aTag, then copies the value and moves pos past it.
     */
    private static byte[] readTlv(byte[] b, int[] pos, int aTag) {
        int tag = b[pos[0]++] & 0xff;
        if (tag != aTag) {
            throw new IllegalArgumentException("tag " + tag);
        }
        int len = readLength(b, pos);
        byte[] v = new byte[len];
        System.arraycopy(b, pos[0], v, 0, len);
        pos[0] += len;
        return v;
    }

    /**
     * Skips only the tag and length of a constructed element, leaving pos at its first child.
     */
    private static void enter(byte[] b, int[] pos) {
        pos[0]++;
        readLength(b, pos);
    }

    private static long toLong(byte[] v) {
        // Two's complement: starts at -1 when the sign bit is set, so FF gives -1 and 00 80 gives
        // 128.
        long r = v.length > 0 && v[0] < 0 ? -1 : 0;
        for (byte x : v) {
            r = (r << 8) | (x & 0xff);
        }
        return r;
    }

    /**
     * The first byte holds the first two arcs as 40*x+y, so 43 gives 1.3. Later arcs are base 128
     * with the high bit marking continuation, so 0x81 0x00 gives 128. v.length+1 slots suffice,
     * because the first byte yields two arcs and each later byte ends at most one.
     */
    private static int[] decodeOid(byte[] v) {
        int[] tmp = new int[v.length + 1];
        tmp[0] = (v[0] & 0xff) / 40;
        tmp[1] = (v[0] & 0xff) % 40;
        int n = 2;
        int value = 0;
        for (int i = 1; i < v.length; i++) {
            value = (value << 7) | (v[i] & 0x7f);
            if ((v[i] & 0x80) == 0) {
                tmp[n++] = value;
                value = 0;
            }
        }
        int[] res = new int[n];
        System.arraycopy(tmp, 0, res, 0, n);
        return res;
    }

    /**
     * "1.3.6" gives {1, 3, 6}; any non-numeric part throws NumberFormatException.
     */
    private static int[] parseOid(String aOid) {
        String[] parts = aOid.split("\\.");
        int[] res = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            res[i] = Integer.parseInt(parts[i]);
        }
        return res;
    }

    // --- BER writing

    private static byte[] tlv(int aTag, byte[] aValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aTag);
        int len = aValue.length;
        // Short form up to 127, 0x81 with one length byte up to 255, and 0x82 with two bytes
        // beyond that.
        if (len < 128) {
            out.write(len);
        } else if (len < 256) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xff);
        }
        out.write(aValue, 0, aValue.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... aParts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : aParts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Grows the width until the value fits the signed range of that many bytes: 127 gives 7F, 128
     * gives 00 80, and -129 gives FF 7F.
     */
    private static byte[] integer(long aValue) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytes = 1;
        while (bytes < 8 && (aValue >= (1L << (8 * bytes - 1)) || aValue < -(1L << (8 * bytes - 1)))) {
            bytes++;
        }
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (aValue >> (8 * i)) & 0xff);
        }
        return tlv(0x02, out.toByteArray());
    }

    /**
     * The reverse of decodeOid. Each arc from the third on is split into 7-bit groups from bit 28
     * down, with leading zero groups skipped and all groups but the last flagged: 300 becomes 0x82
     * 0x2C.
     */
    private static byte[] oid(int[] aOid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aOid[0] * 40 + aOid[1]);
        for (int i = 2; i < aOid.length; i++) {
            int v = aOid[i];
            int shift = 28;
            boolean started = false;
            for (; shift > 0; shift -= 7) {
                int chunk = (v >> shift) & 0x7f;
                if (chunk != 0 || started) {
                    out.write(chunk | 0x80);
                    started = true;
                }
            }
            out.write(v & 0x7f);
        }
        return tlv(0x06, out.toByteArray());
    }

    /**
     * An Integer is sent as INTEGER and null as NULL. Anything else, a Long included, goes as its
     * toString in OCTET STRING.
     */
    private static byte[] value(Object aValue) {
        if (aValue instanceof Integer) {
            return integer((Integer) aValue);
        }
        if (aValue == null) {
            return tlv(0x05, new byte[0]);
        }
        return tlv(0x04, aValue.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    private synchronized byte[] answer(byte[] b, int aLength) {
        int[] pos = { 0 };
        enter(b, pos); // message sequence
        long version = toLong(readTlv(b, pos, 0x02));
        byte[] community = readTlv(b, pos, 0x04);
        // Peeks at the PDU tag before enter skips it. 0xA0 is GetRequest, and every other tag is
        // answered as GETNEXT.
        int pduType = b[pos[0]] & 0xff;
        enter(b, pos); // pdu
        long requestId = toLong(readTlv(b, pos, 0x02));
        // The request's error status and error index are read and ignored.
        readTlv(b, pos, 0x02);
        readTlv(b, pos, 0x02);
        enter(b, pos); // varbind list
        // Only the first variable binding is answered; any others are not read.
        enter(b, pos); // first varbind
        int[] requested = decodeOid(readTlv(b, pos, 0x06));

        int[] oid = requested;
        Object value = null;
        int error = 0;
        if (pduType == 0xA0) {
            if (mib.containsKey(requested)) {
                value = mib.get(requested);
            } else {
                // Error 2 is noSuchName; the varbind below then carries the requested OID with a
                // NULL value.
                error = 2;
            }
        } else {
            // higherEntry is strictly greater, so an OID that is a prefix of, or falls between,
            // stored OIDs gets the next stored one.
            Map.Entry<int[], Object> next = mib.higherEntry(requested);
            if (next != null) {
                oid = next.getKey();
                value = next.getValue();
            } else {
                error = 2;
            }
        }
        byte[] varbind = tlv(0x30, concat(oid(oid), error == 0 ? value(value) : tlv(0x05, new byte[0])));
        // 0xA2 is GetResponse. On error the error index 1 points at the first varbind; otherwise
        // both fields are 0.
        byte[] pdu = tlv(0xA2, concat(integer(requestId), integer(error), integer(error == 0 ? 0 : 1), tlv(0x30, varbind)));
        // The version and community are echoed from the request.
        return tlv(0x30, concat(integer(version), tlv(0x04, community), pdu));
    }
}
