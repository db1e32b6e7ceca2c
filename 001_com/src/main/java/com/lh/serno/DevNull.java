/*
 * Encodes and decodes serial numbers made of five dash-separated groups of five characters, each
 * group carrying 30 bits. analyse unpacks a string into product, platform, version, creation time,
 * expiry date and sixteen feature flags, verifies a checksum that may be mixed with a secret text,
 * and checks the expiry against today. set runs analyse on a fresh instance and copies that state
 * into this one only when the result is acceptable, rebuilding the string first if an automatic
 * expiry must be fixed. buildSerial packs the current fields back into a string using the same bit
 * interleave, constant XOR masks and character tables, so any change on one side must be mirrored
 * on the other.
 */
package com.lh.serno;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class DevNull {
    private String serialNumber;
    private int productId;
    private int platformId;
    private int majorVersion;
    private int minorVersion;
    /**
     * Holds the decoded value shifted left by one, so its lowest bit is zero after analyse;
     * buildSerial shifts it right before packing and restores the shift afterwards.
     */
    private long creationTime;
    /**
     * Each character of this text is XORed into the checksum word when hasSecret is true.
     */
    private String secret;
    private boolean hasSecret;
    /**
     * Year is stored as an offset from 2000 (7 bits), month is 1-based (4 bits), day uses 5 bits;
     * a zero month or day means no expiry.
     */
    private short expDay;
    private short expMonth;
    private short expYear;
    /**
     * When a decoded serial has this flag, set replaces it with an expiry date 30 days ahead.
     */
    private boolean autoTimeBombed;
    private boolean feature1;
    private boolean feature2;
    private boolean feature3;
    private boolean feature4;
    private boolean feature5;
    private boolean feature6;
    private boolean feature7;
    private boolean feature8;
    private boolean feature9;
    private boolean feature10;
    private boolean feature11;
    private boolean feature12;
    private boolean feature13;
    private boolean feature14;
    private boolean feature15;
    private boolean feature16;

    private static long oldCreationTime;

    /**
     * Supplies the mask word in buildSerial; assignFrom shares this object rather than creating a
     * new one.
     */
    private Random random;

    /**
     * Result codes returned by set and analyse.
     */
    public static final int OK = 0;
    public static final int SYNTAX_ERROR = 1;
    public static final int SECURIITY_ERROR = 2;
    public static final int EXPIRED_ERROR = 3;
    public static final int REPEATE_NOT_ALLOWED_ERROR = 4;
    
    public DevNull() {
        clear();
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Copies every field including the Random reference; clear and analyse never touch random, so
     * it survives both.
     */
    private void assignFrom(DevNull other) {
        serialNumber = other.serialNumber;
        productId = other.productId;
        platformId = other.platformId;
        majorVersion = other.majorVersion;
        minorVersion = other.minorVersion;
        creationTime = other.creationTime;
        secret = other.secret;
        hasSecret = other.hasSecret;
        expDay = other.expDay;
        expMonth = other.expMonth;
        expYear = other.expYear;
        autoTimeBombed = other.autoTimeBombed;
        feature1 = other.feature1;
        feature2 = other.feature2;
        feature3 = other.feature3;
        feature4 = other.feature4;
        feature5 = other.feature5;
        feature6 = other.feature6;
        feature7 = other.feature7;
        feature8 = other.feature8;
        feature9 = other.feature9;
        feature10 = other.feature10;
        feature11 = other.feature11;
        feature12 = other.feature12;
        feature13 = other.feature13;
        feature14 = other.feature14;
        feature15 = other.feature15;
        feature16 = other.feature16;
        random = other.random;
    }

    public int set(String inSerial, String secretKey) {
        int result;
        // Decoding into a fresh instance keeps this object unchanged when analyse fails, because
        // analyse clears its fields before it can fail; the fresh instance also starts with an
        // empty secret, so only a non-empty secretKey joins the checksum.
        DevNull newDn = new DevNull();
        result = newDn.analyse(inSerial, secretKey);                            // Unpack serial number, analyse its contents and decide if new serial
        if (result != OK)                                                       //  can replace the old one.
            return(result);
        // An identical string is accepted without reassigning anything.
        if (newDn.serialNumber.equals(serialNumber))
            return(OK);                                                         // If serial number is the same, i.e. user tries to enter the same again.
        // Compared with this object's current creation time: a different string with the same
        // creation time is refused.
        if (creationTime == newDn.creationTime)
            return(REPEATE_NOT_ALLOWED_ERROR);                                  // Repeated creation time means a different serial from the same generation.

        if (newDn.autoTimeBombed) {                                             // Compute Expiration date if autoexpiration feature is set
            long time = System.currentTimeMillis();                             //   like 30 days from now.
            // 30 days times 86,400,000 ms gives 2,592,000,000 ms, beyond int range, so the 1000L
            // operand makes the final product long.
            time += 30 * 24 * 60 * 60 * 1000L;
            Calendar expDate = Calendar.getInstance();
            expDate.setTime(new Date(time));
            // Calendar months are zero-based, hence the +1; for example 5 March 2031 is stored as
            // year 31, month 3, day 5.
            newDn.expYear = (short) (expDate.get(Calendar.YEAR) - 2000);
            newDn.expMonth = (short) (expDate.get(Calendar.MONTH) + 1);
            newDn.expDay = (short) expDate.get(Calendar.DAY_OF_MONTH);
            // Clearing the flag before rebuilding makes the new string carry a fixed date instead
            // of the automatic-expiry bit.
            newDn.autoTimeBombed = false;
            inSerial = newDn.buildSerial();
        }

        assignFrom(newDn);                                                      // We are ok. Just assign new member-stored serial data.
        return(OK);
    }

    public int analyse(String inSerial, String secretKey) {
        int i, n, m;
        int mp, ip, np;

        // An empty key keeps whatever secret this instance already had.
        if (secretKey.length() != 0) {
            secret = secretKey;
            hasSecret = true;
        }
        // Captured before clear() wipes secret and hasSecret; they are written back only after the
        // checksum passes.
        String newSecret = secret;
        boolean newHasSecret = hasSecret;
        // Trimmed so surrounding spaces do not change the checksum; buildSerial trims the same
        // way.
        newSecret = newSecret.trim();
        clear();
        // Stored before validation, so it holds the input even when an error code is returned.
        serialNumber = inSerial;

        String[] parts = {"", "", "", "", ""};
        if (inSerial.length() == 0)
            return(SYNTAX_ERROR);
        // StringTokenizer yields no empty tokens, so doubled dashes shrink the count; exactly five
        // non-empty groups are required.
        StringTokenizer tokenizer = new StringTokenizer(inSerial, "-");
        if (tokenizer.countTokens() != 5)
            return(SYNTAX_ERROR);
        for (i = 0; i < 5; i++)
            parts[i] = tokenizer.nextToken();

        int[] values = {0, 0, 0, 0, 0};                                         // Decode each of 5 groups of the serial number

        for (i = 0; i < 5; i++) {
            // Trimming lets spaces around the dashes pass; the trimmed group must still be exactly
            // five characters.
            parts[i] = parts[i].trim();
            if (parts[i].length() != 5)
                return(SYNTAX_ERROR);
            // An unknown character makes decodeGroup return -1, reported as a security error
            // rather than a syntax error.
            values[i] = decodeGroup(parts[i]);
            if (values[i] == -1)
                return(SECURIITY_ERROR);
        }

        // Interleave: bit ip+n of group m goes to bit mp+n of word (i+n-1)%5, and in the last pass
        // (i==5) bits 26..30 go to bits 26..30 of word (m+n-1)%5. For example, group 2 bit 7 (i=1,
        // n=2) lands in word 2 bit 12. This maps all 150 group bits one-to-one onto bits 1..30 of
        // the five words, and buildSerial applies the exact reverse.
        int[] words = {0, 0, 0, 0, 0};
        for (m = 0; m < 5; m++) {
            mp = m * 5;
            for (i = 0; i < 6; i++) {
                ip = i * 5;
                for (n = 1; n < 6; n++) {
                    np = (i + n - 1) % 5;
                    if (i == 5) {
                        mp = 25;
                        np = (m + n - 1) % 5;
                    }
                    words[np] = setBit(words[np], mp + n, getBit(values[m], ip + n));
                }
            }
        }

        // words[0] is the random mask that buildSerial XORed into the other four words; XORing
        // again removes it.
        for (i = 1; i < 5; i++) {                                               // Xor words
            words[i] ^= words[0];
        }
        // Reverses buildSerial: remove the constant XOR mask, then restore the right shift applied
        // before packing.
        creationTime = words[1];
        creationTime ^= 0x003F3D24;
        creationTime <<= 1;
        int w2 = words[2];
        int exp = words[3];
        exp ^= 0x00ADE5B5;
        w2 ^= 0x01EBA4B9;
        // Word 2 layout from the low end: 16 feature bits, 7 bits minor version, 7 bits major
        // version.
        expandFeatures(w2 & 0xFFFF);
        w2 >>= 16;
        minorVersion = w2 & 0x0000007F;
        w2 >>= 7;
        majorVersion = w2 & 0x0000007F;
        // Word 3 layout from the low end: automatic-expiry flag, secret flag, 6 bits product, 6
        // bits platform, 5 bits day, 4 bits month, 7 bits year.
        if ((exp & 1) > 0)
            autoTimeBombed = true;
        else
            autoTimeBombed = false;
        exp >>= 1;
        if ((exp & 1) > 0)
            hasSecret = true;
        else
            hasSecret = false;
        exp >>= 1;
        productId = exp & 0x0000003F;
        exp >>= 6;
        platformId = exp & 0x0000003F;
        exp >>= 6;
        expDay = (short) (exp & 0x00000001F);
        exp >>= 5;
        expMonth = (short) (exp & 0x0000000F);
        exp >>= 4;
        expYear = (short) (exp & 0x0000007F);

        // The checksum is the XOR of words 1 to 3, then of every secret character, and must equal
        // the unmasked word 4.
        int ver = words[1] ^ words[2] ^ words[3];
        // Whether the secret takes part is decided by the key or the instance state, not by the
        // secret bit decoded above.
        if (newHasSecret) {
            char[] secretChars = newSecret.toCharArray();
            for (i = 0; i < newSecret.length(); i++)
                ver ^= (int) secretChars[i];
            }
        if (ver != words[4])
            return(SECURIITY_ERROR);

                                                                                // After traslating the serial number, assign new secret if no issues with it above
        secret = newSecret;
        // Replaces the decoded secret flag with the caller-side state captured before clear().
        hasSecret = newHasSecret;
        // A zero month or day means the serial never expires.
        if (expMonth == 0 || expDay == 0)
            return(OK);

        // Only year, month and day are set on expDate, so its time of day comes from the current
        // clock; validity needs now strictly before it.
        Calendar now = Calendar.getInstance();
        Calendar expDate = Calendar.getInstance();
        expDate.set(2000 + expYear, expMonth - 1, expDay);
        if (now.before(expDate))
            return(OK);
        else
            return(EXPIRED_ERROR);
        }

    public String getSerialNumber() {
        return(serialNumber);
    }

    public int getProductID() {
        return(productId);
    }

    public int getPlatformID() {
        return(platformId);
    }

    public int getMajorVersion() {
        return(majorVersion);
    }

    public int getMinorVersion() {
        return(minorVersion);
    }

    public long getCreationTime() {
        // Returns the stored value scaled by 1000.
        return(creationTime * 1000);
    }

    /**
     * Returns 0 for a serial without expiry, otherwise milliseconds since the epoch for the expiry
     * date at the current time of day.
     */
    public long getExpirationDate() {
        if (expDay == 0 || expMonth == 0)
            return(0);
        Calendar expDate = Calendar.getInstance();
        expDate.set(2000 + expYear, expMonth - 1, expDay);
        Date expDateValue = expDate.getTime();
        return(expDateValue.getTime());
        }

    public boolean getAutoTimeBombed() {
        return(autoTimeBombed);
    }

    /**
     * Numbers outside 1 to 16 fall through to false.
     */
    public boolean getFeature(int number) {
        switch(number) {
            case 1: return(feature1);
            case 2: return(feature2);
            case 3: return(feature3);
            case 4: return(feature4);
            case 5: return(feature5);
            case 6: return(feature6);
            case 7: return(feature7);
            case 8: return(feature8);
            case 9: return(feature9);
            case 10: return(feature10);
            case 11: return(feature11);
            case 12: return(feature12);
            case 13: return(feature13);
            case 14: return(feature14);
            case 15: return(feature15);
            case 16: return(feature16);
        }
        return(false);
    }

    /**
     * Leaves random untouched so a cleared object can still build serials.
     */
    private void clear() {
        productId = 0;
        platformId = 0;
        majorVersion = 0;
        minorVersion = 0;
        creationTime =  0L;
        expDay = 0;
        expMonth = 0;
        expYear = 0;
        feature1 = false;
        feature2 = false;
        feature3 = false;
        feature4 = false;
        feature5 = false;
        feature6 = false;
        feature7 = false;
        feature8 = false;
        feature9 = false;
        feature10 = false;
        feature11 = false;
        feature12 = false;
        feature13 = false;
        feature14 = false;
        feature15 = false;
        feature16 = false;
        serialNumber = "";
        secret = "";
        hasSecret = false;
        autoTimeBombed = false;
        }
    
    /**
     * Feature k sets bit value 2^(k-1); for example features 1 and 3 alone give 1 ^ 4 = 5.
     */
    private int compressFeatures() {
        int bits = 0;
        if (feature1)
            bits ^= 1;
        if (feature2)
            bits ^= 2;
        if (feature3)
            bits ^= 4;
        if (feature4)
            bits ^= 8;
        if (feature5)
            bits ^= 16;
        if (feature6)
            bits ^= 32;
        if (feature7)
            bits ^= 64;
        if (feature8)
            bits ^= 128;
        if (feature9)
            bits ^= 256;
        if (feature10)
            bits ^= 512;
        if (feature11)
            bits ^= 1024;
        if (feature12)
            bits ^= 2048;
        if (feature13)
            bits ^= 4096;
        if (feature14)
            bits ^= 8192;
        if (feature15)
            bits ^= 16384;
        if (feature16)
            bits ^= 32768;
        return(bits);
    }

    /**
     * Inverse of compressFeatures: bit value 2^(k-1) sets feature k, so 0x8000 sets feature16.
     */
    private void expandFeatures(int bits) {
        feature1 = false;
        feature2 = false;
        feature3 = false;
        feature4 = false;
        feature5 = false;
        feature6 = false;
        feature7 = false;
        feature8 = false;
        feature9 = false;
        feature10 = false;
        feature11 = false;
        feature12 = false;
        feature13 = false;
        feature14 = false;
        feature16 = false;
        if ((bits & 1) > 0)
            feature1 = true;
        if ((bits & 2) > 0)
            feature2 = true;
        if ((bits & 4) > 0)
            feature3 = true;
        if ((bits & 8) > 0)
            feature4 = true;
        if ((bits & 16) > 0)
            feature5 = true;
        if ((bits & 32) > 0)
            feature6 = true;
        if ((bits & 64) > 0)
            feature7 = true;
        if ((bits & 128) > 0)
            feature8 = true;
        if ((bits & 256) > 0)
            feature9 = true;
        if ((bits & 512) > 0)
            feature10 = true;
        if ((bits & 1024) > 0)
            feature11 = true;
        if ((bits & 2048) > 0)
            feature12 = true;
        if ((bits & 4096) > 0)
            feature13 = true;
        if ((bits & 8192) > 0)
            feature14 = true;
         if ((bits & 16384) > 0)
            feature15 = true;
       if ((bits & 32768) > 0)
            feature16 = true;
        }

    /**
     * Must run after the fields hold the values to encode; it overwrites serialNumber and
     * hasSecret and, because words[0] is random, produces a different string on each call for the
     * same data.
     */
    private String buildSerial() {
        int i, n, m;
        int mp, ip, np;

        StringBuffer sb = new StringBuffer(34);
        int bits = compressFeatures();
        // The shift undoes the one applied in analyse; the unshifted value is saved so the field
        // can be restored after packing.
        creationTime >>= 1;
        long savedCreationTime = creationTime;
        creationTime ^= 0x003F3D24;

        // Example: major 2, minor 5, features 5 gives ((2 << 7) | 5) << 16 | 5 = 261 * 65536 + 5 =
        // 17,104,901.
        int w2 = (majorVersion & 0x0000007F);
        w2 <<= 7;
        w2 |= (minorVersion & 0x0000007F);
        w2 <<= 16;
        w2 |= (bits & 0xFFFF);
        // Packs year, month, day, platform and product from the high end, then shifts two places
        // to leave room for the flag bits, giving 30 bits in all.
        int exp = (expYear & 0x0000007F);
        exp <<= 4;
        exp |= (expMonth & 0x0000000F);
        exp <<= 5;
        exp |= (expDay & 0x0000001F);
        exp <<= 6;
        exp |= (platformId & 0x0000003F);
        exp <<= 6;
        exp |= (productId & 0x0000003F);
        exp <<= 2;

        if (secret.length() != 0)
            hasSecret = true;
        else
            hasSecret = false;
        // setBit positions are 1-based: position 2 is value 2 and position 1 is value 1, matching
        // the checks in analyse.
        exp = setBit(exp, 2, hasSecret);
        exp = setBit(exp, 1, autoTimeBombed);

        exp ^= 0x00ADE5B5;
        w2 ^= 0x01EBA4B9;
        int[] words = {0, 0, 0, 0, 0};
        words[1] = (int) creationTime;
        words[2] = w2;
        words[3] = exp;
        // Same checksum that analyse recomputes; secret characters are added below after trimming.
        words[4] = words[1] ^ words[2] ^ words[3];

        if (hasSecret) {
            secret = secret.trim();
            char[] secretChars = secret.toCharArray();
            for (i = 0; i < secret.length(); i++)
                words[4] ^= (int) secretChars[i];
            }

        // Builds a random mask from two draws and cuts it to 30 bits, since each word can carry
        // only 30 bits through the interleave.
        words[0] = random.nextInt();
        words[0] <<= 16;
        words[0] |= (random.nextInt() & 0x0000FFFF);
        words[0] &= 0x3FFFFFFF;
        // Masks words 1 to 4 with word 0; analyse removes this with the same XOR.
        for (i = 1; i < 5; i++) {
            words[i] ^= words[0];
        }
        int[] values = {0, 0, 0, 0, 0};
        // Exact reverse of the interleave in analyse, moving word bits into group bits.
        for (m = 0; m < 5; m++) {
            mp = m * 5;
            for (i = 0; i < 6; i++) {
                ip = i * 5;
                for (n = 1; n < 6; n++) {
                    np = (i + n - 1) % 5;
                    if (i == 5) {
                        mp = 25;
                        np = (m + n - 1) % 5;
                    }
                    values[m] = setBit(values[m], ip + n, getBit(words[np], mp + n));
                }
            }
        }
        // Five groups joined by four dashes give a 29-character string.
        sb.append(encodeGroup(values[0]));
        sb.append("-");
        sb.append(encodeGroup(values[1]));
        sb.append("-");
        sb.append(encodeGroup(values[2]));
        sb.append("-");
        sb.append(encodeGroup(values[3]));
        sb.append("-");
        sb.append(encodeGroup(values[4]));
        // Restores the shifted form that analyse produces, so repeated calls keep creationTime
        // stable.
        creationTime = savedCreationTime << 1;
        serialNumber = sb.toString();
        return(serialNumber);
    }

    /**
     * Bit positions are 1-based; positions outside 1 to 32 read as false.
     */
    private boolean getBit(int value, int bitPos) {
        if (bitPos > 32 || bitPos < 1) {
            return(false);
        }
        int mask = 1;
        mask <<= bitPos - 1;
        if ((value & mask) > 0) {
            return(true);
        }
        else {
            return(false);
        }
    }

    /**
     * Same 1-based positions as getBit; an out-of-range position returns the value unchanged.
     */
    private int setBit(int value, int bitPos, boolean bitValue) {
        if (bitPos > 32 || bitPos < 1) {
            return(value);
        }
        int mask = 1;
        mask <<= bitPos - 1;
        if (bitValue) {
            value |= mask;
        }
        else {
            value &= ~mask;
        }
        return(value);
    }

    /**
     * Returns 64 for any character not listed, which decodeGroup rejects; several characters share
     * a value, so decoding accepts more characters than encoding produces.
     */
    private int charToValue(char c) {
        switch(c) {
        case '0': return(6);
        case '1': return(9);
        case '2': return(0);
        case '3': return(1);
        case '4': return(51);
        case '5': return(54);
        case '6': return(2);
        case '7': return(3);
        case '8': return(15);
        case '9': return(47);
        case 'A': return(4);
        case 'B': return(12);
        case 'C': return(13);
        case 'D': return(5);
        case 'E': return(16);
        case 'F': return(33);
        case 'G': return(34);
        case 'H': return(7);
        case 'K': return(17);
        case 'L': return(22);
        case 'M': return(18);
        case 'N': return(8);
        case 'O': return(6);
        case 'P': return(52);
        case 'Q': return(53);
        case 'R': return(19);
        case 'S': return(20);
        case 'T': return(23);
        case 'U': return(38);
        case 'V': return(39);
        case 'W': return(24);
        case 'X': return(25);
        case 'Y': return(26);
        case 'Z': return(27);
        case 'a': return(45);
        case 'b': return(31);
        case 'c': return(46);
        case 'd': return(63);
        case 'e': return(10);
        case 'f': return(11);
        case 'g': return(48);
        case 'h': return(30);
        case 'i': return(21);
        case 'j': return(21);
        case 'k': return(49);
        case 'm': return(50);
        case 'n': return(55);
        case 'o': return(44);
        case 'p': return(56);
        case 'q': return(57);
        case 'r': return(58);
        case 's': return(59);
        case 't': return(60);
        case 'u': return(28);
        case 'x': return(29);
        case 'y': return(61);
        case 'z': return(62);
        case 'l': return(9);
        case '?': return(32);
        case '!': return(35);
        case '@': return(36);
        case '#': return(37);
        case '$': return(14);
        case '%': return(40);
        case '&': return(41);
        case '*': return(42);
        case '+': return(43);
        }
        return(64);
    }

    /**
     * Each value from 0 to 63 has exactly one character; any other value gives a space, which
     * encodeGroup never requests because it masks to six bits.
     */
    private char valueToChar(int value) {
        switch(value) {
        case 0: return('2');
        case 1: return('3');
        case 2: return('6');
        case 3: return('7');
        case 4: return('A');
        case 5: return('D');
        case 6: return('0');
        case 7: return('H');
        case 8: return('N');
        case 9: return('1');
        case 10: return('e');
        case 11: return('f');
        case 12: return('B');
        case 13: return('C');
        case 14: return('$');
        case 15: return('8');
        case 16: return('E');
        case 17: return('K');
        case 18: return('M');
        case 19: return('R');
        case 20: return('S');
        case 21: return('i');
        case 22: return('L');
        case 23: return('T');
        case 24: return('W');
        case 25: return('X');
        case 26: return('Y');
        case 27: return('Z');
        case 28: return('u');
        case 29: return('x');
        case 30: return('h');
        case 31: return('b');
        case 32: return('?');
        case 33: return('F');
        case 34: return('G');
        case 35: return('!');
        case 36: return('@');
        case 37: return('#');
        case 38: return('U');
        case 39: return('V');
        case 40: return('%');
        case 41: return('&');
        case 42: return('*');
        case 43: return('+');
        case 44: return('o');
        case 45: return('a');
        case 46: return('c');
        case 47: return('9');
        case 48: return('g');
        case 49: return('k');
        case 50: return('m');
        case 51: return('4');
        case 52: return('P');
        case 53: return('Q');
        case 54: return('5');
        case 55: return('n');
        case 56: return('p');
        case 57: return('q');
        case 58: return('r');
        case 59: return('s');
        case 60: return('t');
        case 61: return('y');
        case 62: return('z');
        case 63: return('d');
        }
        return(' ');
    }
    
    /**
     * Takes the low 30 bits six at a time, lowest chunk first, inserting each at the front so the
     * most significant chunk comes first, matching decodeGroup.
     */
    private StringBuffer encodeGroup(int value) {
        StringBuffer sb = new StringBuffer(5);
        int shifted = value;
        int part = shifted & 0x0000003F;
        sb.insert(0, valueToChar(part));
        shifted >>= 6;
        part = shifted & 0x0000003F;
        sb.insert(0, valueToChar(part));
        shifted >>= 6;
        part = shifted & 0x0000003F;
        sb.insert(0, valueToChar(part));
        shifted >>= 6;
        part = shifted & 0x0000003F;
        sb.insert(0, valueToChar(part));
        shifted >>= 6;
        part = shifted & 0x0000003F;
        sb.insert(0, valueToChar(part));
        shifted >>= 6;
        return(sb);
    }

    /**
     * Builds the value most significant character first, so the result stays within 0 to 2^30-1
     * and -1 cannot be mistaken for a valid group.
     */
    private int decodeGroup(String group) {
        if (group.length() != 5) {
            return(-1);
        }
        int result = 0;
        char[] chars = group.toCharArray();
        for (int i = 0; i < 5; i++) {
            int code = charToValue(chars[i]);
            if (code > 63) {
                return(-1);
            }
            result <<= 6;
            result |= code;
        }
        return(result);
    }
}
