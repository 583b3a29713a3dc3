package math.field;

/**
 * The finite field GF(p) where p=929 is a prime number.
 * <p>
 * Each element of GF(p) consists of an integer value 0, 1, 2, ..., 927, 928.
 */
public final class GaloisField {
    public static final GaloisField INSTANCE = new GaloisField();

    public final int[] expTable = new int[929];
    public final int[] logTable = new int[929];

    public GaloisField() {
        int b = 1;

        // A primitive root modulo 929 is 3.
        for (int k = 0; k < 929; k++) {
            expTable[k] = b;
            // Each step multiplies by the root, so expTable[k] is 3^k mod 929; for example
            // expTable[2] is 9. b stays below 929, so b*3 cannot overflow an int.
            b = (b * 3) % 929;
        }

        // Compute discrete logarithm base 3.
        for (int k = 0; k < 929 - 1; k++) {
            logTable[expTable[k]] = k;
        }
    }

    /**
     * Adds two numbers of this field and returning the result.
     * 
     * @param a
     *            An element of the field.
     * @param b
     *            An element of the field.
     * @return The result {@code a+b} where {@code a} and {@code b} are elements of
     *         this field.
     */
    public final int add(int a, int b) {
        // Assumes both inputs are already in 0..928; then 928+928 reduces to 927.
        return (a + b) % 929;
    }

    /**
     * Multiplies two numbers as if they were elements of this field and returning
     * the result.
     * 
     * @param a
     *            An element of the field.
     * @param b
     *            An element of the field.
     * @return The result {@code a*b} where {@code a} and {@code b} are elements of
     *         this field.
     */
    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        } else {
            // Exponents are summed modulo 928, the order of the multiplicative group. For example,
            // 3*9 gives logs 1+2=3, so the result is 27.
            return expTable[(logTable[a] + logTable[b]) % 928];
        }
    }

    public final int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        } else {
            // logTable[a] is in 0..927, so the index is in 1..928. When a is 1, index 928 holds
            // 3^928 = 1.
            return expTable[(928 - logTable[a])];
        }
    }

}
