/*
 * Lists IPP attribute value types keyed by their one-byte tag and supports reverse lookup from a
 * tag read off the wire. A static map, filled once from values(), backs toIppValueType.
 */
package de.welreren.spooler.ipp.core;

import java.util.HashMap;

public enum IppValueType {
    DELETEATTRIBUTE(0x16),
    INTEGER_(0x21),
    BOOLEAN_(0x22),
    ENUM_(0x23),
    OCTET(0x30),
    DATETIME(0x31),
    RESOLUTION(0x32),
    RANGEOFINTEGER(0x33),
    BEGCOLLECTION(0x34),
    TEXTWITHLANGUAGE(0x35),
    NAMEWITHLANGUAGE(0x36),
    ENDCOLLECTION(0x37),
    TEXTWITHOUTLANGUAGE(0x41),
    NAMEWITHOUTLANGUAGE(0x42),
    KEYWORD(0x44),
    URI(0x45),
    URISCHEME(0x46),
    CHARSET(0x47),
    NATURALLANGUAGE(0x48),
    MIMEMEDIATYPE(0x49),
    MEMBERATTRNAME(0x4A);

    protected final int tag;
    protected static HashMap<Integer, IppValueType> valueTypes = new HashMap<>();
    static {
        for (IppValueType ippValueType : IppValueType.values()) {
            valueTypes.put(ippValueType.tag, ippValueType);
        }
    }

    private IppValueType(int tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // KEYWORD, for example, prints as "0x44 KEYWORD".
        return String.format("0x%02X %s", tag, name());
    }

    public static IppValueType toIppValueType(int tag) {
        // The int is boxed as the map key; a tag not listed, such as 0x99, yields null.
        return valueTypes.get(tag);
    }

    public static void main(String... args) {
        for (IppValueType ippValueType : IppValueType.values()) {
            System.out.println(ippValueType);
        }
    }
}
