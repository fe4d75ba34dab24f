/*
 * Static random helpers sharing one Random, with one-based, zero-based and inclusive integer
 * ranges.
 */
package open.batoru;

import java.util.Random;

public class UtilRandom
{
    private static final Random r = new Random();

    public static int get(int max)
    {
        return r.nextInt(max) + 1;
    }

    /**
     * Both ends inclusive: get(3, 5) calls nextInt(3) and adds 3, giving 3 to 5.
     */
    public static int get(int min, int max)
    {
        return r.nextInt((max - min) + 1) + min;
    }

    public static int get_z(int max)
    {
        return r.nextInt(max);
    }

    public static double get(double min, double max)
    {
        return r.nextDouble() * (max - min) + min;
    }

    public static long generateRandomSeed()
    {
        return r.nextLong();
    }

    private UtilRandom()
    {
    }
}
