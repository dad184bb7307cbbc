package dev.thunder.minecraftplugins.deathsoffice;

/** Long arithmetic that stops at the bounds instead of wrapping. */
public final class SaturatingMath {
    private SaturatingMath() {
    }

    public static long add(long left, long right) {
        long sum = left + right;
        // Overflow happened when both operands share a sign that the sum does not.
        if (((left ^ sum) & (right ^ sum)) < 0) {
            return left < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return sum;
    }

    public static long multiply(long left, long right) {
        long high = Math.multiplyHigh(left, right);
        long product = left * right;
        if ((high == 0 && product >= 0) || (high == -1 && product < 0)) {
            return product;
        }
        return (left < 0) == (right < 0) ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
}
