/*
 * Holds one tagged value for sync data. Each constructor stores the caller's tag, sets a type code
 * from the ITEM_TYPE constants and fills exactly one value field, leaving the others at their
 * defaults. A getter that does not match getType returns that field's default, such as 0 or null,
 * rather than failing.
 */
package com.teltario.supernotepro.sync;

public final class DataItem {
    /**
     * Type code chosen by the constructor; it tells which of the value fields below holds data.
     */
    private int type;
    private int intValue;
    private long longValue;
    private String stringValue;
    private long longsValue[];
    private short shortsValue[];
    private int intsValue[];
    private float floatsValue[];
    private byte bytesValue[];
    private short shortValue;
    private float floatValue;
    private byte byteValue;
    private boolean booleanValue;

    /**
     * Scalar type codes run from 1 to 9 and array codes from 17 to 21, not in declaration order,
     * so compare against the constants rather than by position or range.
     */
    public final static int ITEM_TYPE_INT_16 = 1;
    public final static int ITEM_TYPE_INT_32 = 2;
    public final static int ITEM_TYPE_FLOAT = 3;
    public final static int ITEM_TYPE_INT_64 = 4;
    public final static int ITEM_TYPE_STRING = 5;
    public final static int ITEM_TYPE_UNSIGNED_BYTE = 8;
    public final static int ITEM_TYPE_SIGNED_BYTE = 6;
    
    public final static int ITEM_TYPE_UNSIGNED_SHORT = 9;
    public final static int ITEM_TYPE_BOOLEAN = 7;

    public final static int ITEM_TYPE_BYTE_ARRAY = 21;
    
    public final static int ITEM_TYPE_SHORT_ARRAY = 17;
    public final static int ITEM_TYPE_INT_ARRAY = 18;
    public final static int ITEM_TYPE_FLOAT_ARRAY = 19;
    public final static int ITEM_TYPE_INT_LONG_ARRAY = 20;


    /**
     * Size limits exposed as constants and mirrored by the instance fields alignment and
     * maxLength; no constructor in this class checks a value against them.
     */
    public final static int MAX_STRING_SIZE = 64;
    public final static int MAX_ARRAY_LEN = 16;
    
    public final int alignment = MAX_ARRAY_LEN;
    public final int maxLength = MAX_STRING_SIZE;
    
    private int tag;
    
    public DataItem(int tag, short value) {
        this.tag = tag;
        this.type = ITEM_TYPE_INT_16;
        this.shortValue = value;
    }
    
    

    public DataItem(int tag, float value) {
        this.tag = tag;
        this.type = ITEM_TYPE_FLOAT;
        this.floatValue = value;
    }
    
    public DataItem(int tag, int value) {
        this.tag = tag;
        this.type = ITEM_TYPE_INT_32;
        this.intValue = value;
    }
    
    /**
     * Only constructor whose type comes from the caller: the int goes into intValue and the given
     * code is kept, so getIntValue serves these items too.
     */
    public DataItem(int tag,int value,int _type) {
        this.tag = tag;
        // Accepted codes are ITEM_TYPE_UNSIGNED_BYTE (8), ITEM_TYPE_UNSIGNED_SHORT (9) and 22; any
        // other code, even ITEM_TYPE_INT_32, throws before the type is set.
        if(_type==ITEM_TYPE_UNSIGNED_BYTE || _type==ITEM_TYPE_UNSIGNED_SHORT || _type == 22)
        {
            this.intValue = value;
            this.type = _type;
        }
        else
        {
            throw new IllegalArgumentException("last arg must be ITEM_TYPE_UNSIGNED_BYTE or ITEM_TYPE_UNSIGNED_SHORT");
        }
    }
    
    public DataItem(int tag, long value) {
        this.tag = tag;
        this.type = ITEM_TYPE_INT_64;
        this.longValue = value;
    }

    public DataItem(int tag, String value) {
        this.tag = tag;
        this.type = ITEM_TYPE_STRING;
        this.stringValue = value;
    }
    
    /**
     * The array reference itself is stored, so later changes to the caller's array show through
     * this item; the same holds for the other array constructors.
     */
    public DataItem(int tag, short[] value) {
        this.tag = tag;
        this.type = ITEM_TYPE_SHORT_ARRAY;
        this.shortsValue = value;
    }
    
    public DataItem(int tag, float[] value) {
        this.tag = tag;
        this.type = ITEM_TYPE_FLOAT_ARRAY;
        this.floatsValue = value;
    }
    
    public DataItem(int tag, int[] value) {
        this.tag = tag;
        this.type = ITEM_TYPE_INT_ARRAY;
        this.intsValue = value;
    }
    
    public DataItem(int tag, long[] value) {
        this.tag = tag;
        this.type = ITEM_TYPE_INT_LONG_ARRAY;
        this.longsValue = value;
    }
    
    public DataItem(int tag, byte[] value) {
        this.tag = tag;
        this.type = ITEM_TYPE_BYTE_ARRAY;
        this.bytesValue = value;
    }
    
    public DataItem(int tag, boolean value) {
        this.tag = tag;
        this.type = ITEM_TYPE_BOOLEAN;
        this.booleanValue = value;
    }
    
    /**
     * A plain byte becomes ITEM_TYPE_SIGNED_BYTE; unsigned bytes go through the three-argument
     * constructor as an int instead.
     */
    public DataItem(int tag, byte value) {
        this.tag = tag;
        this.type = ITEM_TYPE_SIGNED_BYTE;
        this.byteValue = value;
    }
    
    public final byte[] getBytesValue()
    {
        return bytesValue;
    }
    
    public final byte getByteValue()
    {
        return byteValue;
    }
    
    public final int getTag() {
        return this.tag;
    }
    
    /**
     * Meaningful for ITEM_TYPE_INT_32 and for items from the three-argument constructor; for every
     * other type it returns 0.
     */
    public final int getIntValue() {
        return this.intValue;
    }
    
    public final long[] getLongsValue() {
        return this.longsValue;
    }
    
    public final long getLongValue() {
        return this.longValue;
    }
    
    public final String getStringValue() {
        return this.stringValue;
    }

    public final int getType() {
        return this.type;
    }

}
