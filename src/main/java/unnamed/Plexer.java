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
        value = (long)randomValue;
    }
    public Plexer(long val) {
        value = val;
    }

    // extract bits
    public long extractBits(int startIndex, int bitCount) {
        long x = (extractBitsHelper( value, startIndex, bitCount ));

        return x;
    }
    private long extractBitsHelper(long y, int s, int b) {

        y = y << s;
        // Java masks shift counts to six bits, so bitCount 0 shifts by 0 and returns y << s, not
        // 0.
        y = y >>> (64 - b);

        return y;
    }

    // insert bits
    public void insertBits(int startIndex, int bitCount, long y) {
        /*
         * Clears bitCount bits starting startIndex bits below the most significant bit
         * and stores the lowest bitCount bits of y there.
         */

        // Special cases because -1L >>> 64 and -1L << 64 equal -1L, which would keep every bit.
        long vNot = startIndex + bitCount == 64 ? 0L : -1L >>> (bitCount + startIndex);
        long startIndexNot = startIndex == 0 ? 0L : -1L << (64 - startIndex);
        long shifted = insertBitsHelper( y, (64-bitCount) ) << (64-startIndex-bitCount); 
        vNot = vNot | startIndexNot;

        value = value & vNot;
        value = value | shifted;
    }
    private long insertBitsHelper(long y, int t) {

        y = y << t;
        y = y >>> t;

        return y;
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
