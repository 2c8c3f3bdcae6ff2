package app.score;

public final class Md5Digest
{

    public Md5Digest()
    {
        hexDigits = "0123456789abcdef";
    }

    private String toHex(int i)
    {
        String s = "";
        for(int j = 0; j <= 3; j++)
            s = (new StringBuffer()).append(s).append(hexDigits.charAt(i >> (j << 3) + 4 & 0xf)).append(hexDigits.charAt(i >> (j << 3) & 0xf)).toString();

        return s;
    }

    private static int addUnsigned(int i, int j)
    {
        int k = (i & 0x7fffffff) + (j & 0x7fffffff);
        return (i & 0x80000000) ^ (j & 0x80000000) ^ k;
    }

    private int rotateAdd(int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = addUnsigned(addUnsigned(j, i), addUnsigned(l, j1));
        k1 = k1 << i1 | k1 >>> 32 - i1;
        return addUnsigned(k1, k);
    }

    private int roundF(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return rotateAdd(j & k | ~j & l, i, j, i1, j1, k1);
    }

    private int roundG(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return rotateAdd(j & l | k & ~l, i, j, i1, j1, k1);
    }

    private int roundH(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return rotateAdd(j ^ k ^ l, i, j, i1, j1, k1);
    }

    private int roundI(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        return rotateAdd(k ^ (j | ~l), i, j, i1, j1, k1);
    }

    public final String digest(String s)
    {
        int i = 7;
        int j = 12;
        int k = 17;
        int l = 22;
        int i1 = 5;
        int j1 = 9;
        int k1 = 14;
        int l1 = 20;
        int i2 = 4;
        int j2 = 11;
        int k2 = 16;
        int l2 = 23;
        int i3 = 6;
        int j3 = 10;
        int k3 = 15;
        int l3 = 21;
        int ai[] = new int[((s.length() + 8 >> 6) + 1) * 16];
        int k4;
        for(k4 = 0; k4 < ((s.length() + 8 >> 6) + 1) * 16; k4++)
            ai[k4] = 0;

        for(k4 = 0; k4 < s.length(); k4++)
            ai[k4 >> 2] |= s.charAt(k4) << (k4 % 4) * 8;

        ai[k4 >> 2] |= 128 << (k4 % 4) * 8;
        ai[((s.length() + 8 >> 6) + 1) * 16 - 2] = s.length() << 3;
        int ai1[] = ai;
        int i4 = 0x67452301;
        int k5 = -271733879;
        int l4 = -1732584194;
        int j5 = 271733878;
        for(int k6 = 0; k6 < ai1.length; k6 += 16)
        {
            int l6 = i4;
            int j7 = k5;
            int l7 = l4;
            int j8 = j5;
            i4 = roundF(i4, k5, l4, j5, ai1[k6], i, 0xd76aa478);
            j5 = roundF(j5, i4, k5, l4, ai1[k6 + 1], j, 0xe8c7b756);
            l4 = roundF(l4, j5, i4, k5, ai1[k6 + 2], k, 0x242070db);
            k5 = roundF(k5, l4, j5, i4, ai1[k6 + 3], l, 0xc1bdceee);
            i4 = roundF(i4, k5, l4, j5, ai1[k6 + 4], i, 0xf57c0faf);
            j5 = roundF(j5, i4, k5, l4, ai1[k6 + 5], j, 0x4787c62a);
            l4 = roundF(l4, j5, i4, k5, ai1[k6 + 6], k, 0xa8304613);
            k5 = roundF(k5, l4, j5, i4, ai1[k6 + 7], l, 0xfd469501);
            i4 = roundF(i4, k5, l4, j5, ai1[k6 + 8], i, 0x698098d8);
            j5 = roundF(j5, i4, k5, l4, ai1[k6 + 9], j, 0x8b44f7af);
            l4 = roundF(l4, j5, i4, k5, ai1[k6 + 10], k, 0xffff5bb1);
            k5 = roundF(k5, l4, j5, i4, ai1[k6 + 11], l, 0x895cd7be);
            i4 = roundF(i4, k5, l4, j5, ai1[k6 + 12], i, 0x6b901122);
            j5 = roundF(j5, i4, k5, l4, ai1[k6 + 13], j, 0xfd987193);
            l4 = roundF(l4, j5, i4, k5, ai1[k6 + 14], k, 0xa679438e);
            k5 = roundF(k5, l4, j5, i4, ai1[k6 + 15], l, 0x49b40821);
            i4 = roundG(i4, k5, l4, j5, ai1[k6 + 1], i1, 0xf61e2562);
            j5 = roundG(j5, i4, k5, l4, ai1[k6 + 6], j1, 0xc040b340);
            l4 = roundG(l4, j5, i4, k5, ai1[k6 + 11], k1, 0x265e5a51);
            k5 = roundG(k5, l4, j5, i4, ai1[k6], l1, 0xe9b6c7aa);
            i4 = roundG(i4, k5, l4, j5, ai1[k6 + 5], i1, 0xd62f105d);
            j5 = roundG(j5, i4, k5, l4, ai1[k6 + 10], j1, 0x2441453);
            l4 = roundG(l4, j5, i4, k5, ai1[k6 + 15], k1, 0xd8a1e681);
            k5 = roundG(k5, l4, j5, i4, ai1[k6 + 4], l1, 0xe7d3fbc8);
            i4 = roundG(i4, k5, l4, j5, ai1[k6 + 9], i1, 0x21e1cde6);
            j5 = roundG(j5, i4, k5, l4, ai1[k6 + 14], j1, 0xc33707d6);
            l4 = roundG(l4, j5, i4, k5, ai1[k6 + 3], k1, 0xf4d50d87);
            k5 = roundG(k5, l4, j5, i4, ai1[k6 + 8], l1, 0x455a14ed);
            i4 = roundG(i4, k5, l4, j5, ai1[k6 + 13], i1, 0xa9e3e905);
            j5 = roundG(j5, i4, k5, l4, ai1[k6 + 2], j1, 0xfcefa3f8);
            l4 = roundG(l4, j5, i4, k5, ai1[k6 + 7], k1, 0x676f02d9);
            k5 = roundG(k5, l4, j5, i4, ai1[k6 + 12], l1, 0x8d2a4c8a);
            i4 = roundH(i4, k5, l4, j5, ai1[k6 + 5], i2, 0xfffa3942);
            j5 = roundH(j5, i4, k5, l4, ai1[k6 + 8], j2, 0x8771f681);
            l4 = roundH(l4, j5, i4, k5, ai1[k6 + 11], k2, 0x6d9d6122);
            k5 = roundH(k5, l4, j5, i4, ai1[k6 + 14], l2, 0xfde5380c);
            i4 = roundH(i4, k5, l4, j5, ai1[k6 + 1], i2, 0xa4beea44);
            j5 = roundH(j5, i4, k5, l4, ai1[k6 + 4], j2, 0x4bdecfa9);
            l4 = roundH(l4, j5, i4, k5, ai1[k6 + 7], k2, 0xf6bb4b60);
            k5 = roundH(k5, l4, j5, i4, ai1[k6 + 10], l2, 0xbebfbc70);
            i4 = roundH(i4, k5, l4, j5, ai1[k6 + 13], i2, 0x289b7ec6);
            j5 = roundH(j5, i4, k5, l4, ai1[k6], j2, 0xeaa127fa);
            l4 = roundH(l4, j5, i4, k5, ai1[k6 + 3], k2, 0xd4ef3085);
            k5 = roundH(k5, l4, j5, i4, ai1[k6 + 6], l2, 0x4881d05);
            i4 = roundH(i4, k5, l4, j5, ai1[k6 + 9], i2, 0xd9d4d039);
            j5 = roundH(j5, i4, k5, l4, ai1[k6 + 12], j2, 0xe6db99e5);
            l4 = roundH(l4, j5, i4, k5, ai1[k6 + 15], k2, 0x1fa27cf8);
            k5 = roundH(k5, l4, j5, i4, ai1[k6 + 2], l2, 0xc4ac5665);
            i4 = roundI(i4, k5, l4, j5, ai1[k6], i3, 0xf4292244);
            j5 = roundI(j5, i4, k5, l4, ai1[k6 + 7], j3, 0x432aff97);
            l4 = roundI(l4, j5, i4, k5, ai1[k6 + 14], k3, 0xab9423a7);
            k5 = roundI(k5, l4, j5, i4, ai1[k6 + 5], l3, 0xfc93a039);
            i4 = roundI(i4, k5, l4, j5, ai1[k6 + 12], i3, 0x655b59c3);
            j5 = roundI(j5, i4, k5, l4, ai1[k6 + 3], j3, 0x8f0ccc92);
            l4 = roundI(l4, j5, i4, k5, ai1[k6 + 10], k3, 0xffeff47d);
            k5 = roundI(k5, l4, j5, i4, ai1[k6 + 1], l3, 0x85845dd1);
            i4 = roundI(i4, k5, l4, j5, ai1[k6 + 8], i3, 0x6fa87e4f);
            j5 = roundI(j5, i4, k5, l4, ai1[k6 + 15], j3, 0xfe2ce6e0);
            l4 = roundI(l4, j5, i4, k5, ai1[k6 + 6], k3, 0xa3014314);
            k5 = roundI(k5, l4, j5, i4, ai1[k6 + 13], l3, 0x4e0811a1);
            i4 = roundI(i4, k5, l4, j5, ai1[k6 + 4], i3, 0xf7537e82);
            j5 = roundI(j5, i4, k5, l4, ai1[k6 + 11], j3, 0xbd3af235);
            l4 = roundI(l4, j5, i4, k5, ai1[k6 + 2], k3, 0x2ad7d2bb);
            k5 = roundI(k5, l4, j5, i4, ai1[k6 + 9], l3, 0xeb86d391);
            i4 = addUnsigned(i4, l6);
            k5 = addUnsigned(k5, j7);
            l4 = addUnsigned(l4, l7);
            j5 = addUnsigned(j5, j8);
        }

        return (new StringBuffer()).append(toHex(i4)).append(toHex(k5)).append(toHex(l4)).append(toHex(j5)).toString();
    }

    private String hexDigits;
}
