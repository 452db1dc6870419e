/*
 * Integer-only math helpers for the animation code: big-endian reads from byte arrays, tests and
 * merging for boxes laid out as x, y, width, height, a bitwise square root, sine and cosine from a
 * table scaled by 10000, a coarse arctangent, gcd and rounded division. All methods are static and
 * share only constant data.
 */
package com.tordetix.mango.animate;

public class MathUtil
{    
    /**
     * Masking each byte with 0xff stops sign extension, e.g. bytes 00 00 01 02 give 258; off + 3
     * must be inside data.
     */
    public static int getInt(byte[] data, int off)
    {
        return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | (data[off + 3] & 0xff);
    }
    
    /**
     * The short cast makes a high byte of 0x80 or more give a negative value.
     */
    public static short getShort(byte[] data, int off)
    {
        return (short)((data[off] & 0xff) << 8 | data[off + 1] & 0xff);
    }
    
    /**
     * The comparisons are strict, so boxes that only share an edge do not intersect: (0,0,10,10)
     * and (10,0,5,5) fail on 0 + 10 > 10.
     */
    public static boolean rectIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
    }
    
    public static boolean rectIntersect(int[] box1, int[] box2)
    {
        return rectIntersect(box1[0], box1[1], box1[2], box1[3], box2[0], box2[1], box2[2], box2[3]);
    }
    
    /**
     * Grows box in place to the bounding box of both, with width 0 meaning empty: an empty
     * otherBox changes nothing, and an empty box becomes a copy of otherBox.
     */
    public static void mergeBox(int[] box, int[] otherBox)
    {
        if (otherBox[2] != 0)
        {
            if (box[2] == 0)
            {
                box[0] = otherBox[0];
                box[1] = otherBox[1];
                box[2] = otherBox[2];
                box[3] = otherBox[3];
            }
            else
            {
                // The old origin is kept because box[0] and box[1] are overwritten before the
                // right and bottom edges are computed; {0,0,10,10} merged with {5,5,10,10} gives
                // {0,0,15,15}.
                int bx = box[0];
                int by = box[1];
                
                box[0] = bx < otherBox[0] ? bx : otherBox[0];
                box[1] = by < otherBox[1] ? by : otherBox[1];
                box[2] = (box[2] + bx > otherBox[0] + otherBox[2] ? box[2] + bx : otherBox[0] + otherBox[2]) - box[0];
                box[3] = (box[3] + by > otherBox[1] + otherBox[3] ? box[3] + by : otherBox[1] + otherBox[3]) - box[1];
            }
        }
    }
    
    public static boolean rectContain(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 <= x2 && x1 + w1 >= x2 + w2 && y1 <= y2 && y1 + h1 >= y2 + h2;
    }
    
    /**
     * Edges are inclusive, so a point at x = x1 + w1 is inside.
     */
    public static boolean rectIn(int x1, int y1, int w1, int h1, int x2, int y2)
    {
        return x1 <= x2 && x1 + w1 >= x2 && y1 <= y2 && y1 + h1 >= y2;
    }
    
    public static boolean rectIn(int x, int y, int[] box)
    {
        return box[0] <= x && box[0] + box[2] >= x && box[1] <= y && box[1] + box[3] >= y;
    }
    
    /**
     * The result is truncated, so (0,0) to (1,1) gives 1.
     */
    public static int distance(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        
        return (int)sqrt(dx * dx + dy * dy);
    }
    
    // Integer square root, computed bit by bit
    public static long sqrt(long x)
    {
        // Steps b down two bits at a time from 4^31 and sets one result bit per step, giving the
        // floor of the root, e.g. 10 gives 3. A negative x never reaches y + b, so it gives 0.
        long y = 0;
        
        for (long b = 0x4000000000000000l; b > 0; b >>= 2)
        {
            if (x >= y + b)
            {
                x -= y + b;
                y = (y >> 1) + b;
            }
            else
            {
                y >>= 1;
            }
        }
        
        return y;
    }
    
    public static final int PI = 31416;
    
    // sin of 0..90 degrees, scaled by 10000
    public static final int SIN_TABLE[] =
    {
        0,    175,  349,  523,  698,  872,  1045, 1219, 1392, 1564, 1736, 1908,
        2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907,
        4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736,
        5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314,
        7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572,
        8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455,
        9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925,
        9945, 9962, 9976, 9986, 9994, 9998, 10000
    };
    
    public static int sin(int angle)
    {
        // Whole turns are added first because % keeps the sign: -30 becomes 330, and -360 becomes
        // 360, then 0.
        int normAngle = angle < 0 ? angle + ((-angle / 360) + 1) * 360 : angle;
        
        normAngle = normAngle % 360;
        
        int ret = 0;
        
        // Each quadrant is mirrored onto the 0..90 table; 330 takes the last branch and gives
        // -SIN_TABLE[30] = -5000.
        if (normAngle >= 0 && normAngle <= 90)
        {
            ret = SIN_TABLE[normAngle];
        }
        else if (normAngle > 90 && normAngle <= 180)
        {
            ret = SIN_TABLE[180 - normAngle];
        }
        else if (normAngle > 180 && normAngle <= 270)
        {
            ret = -SIN_TABLE[normAngle - 180];
        }
        else if (normAngle > 270 && normAngle < 360)
        {
            ret = -SIN_TABLE[360 - normAngle];
        }
        
        return ret;
    }
    
    public static int cos(int angle)
    {
        // sin normalises 90 - angle, so cos(180) = sin(-90) = -10000.
        return sin(90 - angle);
    }
    
    public static int gcd(int m, int n)
    {
        // gcd(0, n) is n and gcd(m, 0) is m. Otherwise the larger value goes into m and the
        // remainder loop runs; 12 and 18 step through (18,12), (12,6), (6,0) and give 6.
        if (m == 0)
        {
            m = n;
        }
        else if (n != 0)
        {
            if (m < n)
            {
                int tmp = m;
                
                m = n;
                n = tmp;
            }
            
            for (int r; n != 0;)
            {
                r = m % n;
                m = n;
                n = r;
            }
        }
        
        return m;
    }
    
    public static int atan(int tan)
    {
        // Works on the magnitude and restores the sign at the end, so zero still returns 0. Fixed
        // thresholds map the magnitude to 0, 10, 20 up to 80, or 89; 100 gives 50 and -100 gives
        // -50.
        int sign = tan > 0 ? 1 : -1;
        int ret = sign * tan;
        
        if (ret > 1143)
        {
            ret = 89;
        }
        else if (ret > 373)
        {
            ret = 80;
        }
        else if (ret > 214)
        {
            ret = 70;
        }
        else if (ret > 142)
        {
            ret = 60;
        }
        else if (ret > 99)
        {
            ret = 50;
        }
        else if (ret > 70)
        {
            ret = 40;
        }
        else if (ret > 46)
        {
            ret = 30;
        }
        else if (ret > 26)
        {
            ret = 20;
        }
        else if (ret > 8)
        {
            ret = 10;
        }
        else
        {
            ret = 0;
        }
        
        return sign * ret;
    }
    
    public static int round(int dividend, int divisor)
    {
        int quotient = dividend / divisor;
        int remainder = dividend % divisor;
        
        // Rounds half up only for positive operands; round(4, 3) gives 1 and round(5, 3) gives 2.
        if (remainder * 2 >= divisor)
        {
            quotient += 1;
        }
        
        return quotient;
    }
}
