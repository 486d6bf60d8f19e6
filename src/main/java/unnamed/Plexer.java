package unnamed;

import java.util.Random;

/**
 * Bit fields are indexed from the most significant bit: startIndex 0 is bit 63.
 */
public class Plexer {
    private long value;

    // Default & Constructor 
    public Plexer() {
        Random r = new Random(); // generate random value
        long randomValue = r.nextLong();
        // Math.abs(Long.MIN_VALUE) stays negative, so the value is not always positive.
        randomValue = Math.abs( randomValue );   
        value = randomValue;
    }
    public Plexer(long val) {
        value = val;
    }

    // extract bits
    public long extractBits(int startIndex, int bitCount) {
        return extractBitsHelper( value, startIndex, bitCount );
    }
    private long extractBitsHelper(long bits, int startIndex, int bitCount) {

        bits = bits << startIndex;
        // Java masks shift counts to six bits, so bitCount 0 shifts by 0 and returns
        // bits << startIndex, not 0.
        bits = bits >>> (64 - bitCount);

        return bits;
    }

    // insert bits
    public void insertBits(int startIndex, int bitCount, long fieldValue) {
        /*
         * Clears bitCount bits starting startIndex bits below the most significant bit
         * and stores the lowest bitCount bits of fieldValue there.
         */

        // Special cases because -1L >>> 64 and -1L << 64 equal -1L, which would keep every bit.
        long keepMask = startIndex + bitCount == 64 ? 0L : -1L >>> (bitCount + startIndex);
        long aboveFieldMask = startIndex == 0 ? 0L : -1L << (64 - startIndex);
        long shifted = insertBitsHelper( fieldValue, (64-bitCount) ) << (64-startIndex-bitCount); 
        keepMask = keepMask | aboveFieldMask;

        value = value & keepMask;
        value = value | shifted;
    }
    private long insertBitsHelper(long bits, int shift) {

        bits = bits << shift;
        bits = bits >>> shift;

        return bits;
    }

    // Accessor
    public long getValue() {
        return this.value;
    }

    // toString
    @Override
    public String toString() {
        return "Plexer{" + "plexer=" + value + '}';
    }

}
