public final class MathUtil {
    /** A full turn is 65536; the result is scaled by 256. */
    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(angle * Math.PI / 32768) * 256 + 0.5);
    }
}
