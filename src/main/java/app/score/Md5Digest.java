/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. digest packs
 * the characters four to a little-endian 32-bit word, appends the 0x80 pad byte and the bit
 * length, then runs each 16-word block through 64 steps built from roundF, roundG, roundH and
 * roundI, each mixing one word through rotateAdd. addUnsigned does the 32-bit wrapping addition,
 * and toHex prints each state word low byte first.
 */
package app.score;

public final class Md5Digest
{

    public Md5Digest()
    {
        hexDigits = "0123456789abcdef";
    }

    /**
     * Emits the four bytes of value from least to most significant, each as its high nibble then
     * its low nibble, so 0x12345678 becomes "78563412".
     */
    private String toHex(int value)
    {
        String hex = "";
        // Because + binds tighter than >>, the first digit shifts by byteIndex*8+4 and the second
        // by byteIndex*8, and & 0xf keeps one nibble each.
        for(int byteIndex = 0; byteIndex <= 3; byteIndex++)
            hex = (new StringBuffer()).append(hex).append(hexDigits.charAt(value >> (byteIndex << 3) + 4 & 0xf)).append(hexDigits.charAt(value >> (byteIndex << 3) & 0xf)).toString();

        return hex;
    }

    /**
     * Gives the same result as plain 32-bit wrapping addition: the low 31 bits are added, and
     * XORing in both sign bits sets bit 31 as a full adder would, dropping any carry out;
     * 0x80000000 plus 0x80000000 gives 0.
     */
    private static int addUnsigned(int x, int y)
    {
        int sum = (x & 0x7fffffff) + (y & 0x7fffffff);
        return (x & 0x80000000) ^ (y & 0x80000000) ^ sum;
    }

    /**
     * One MD5 step: returns b + rotl(a + f + x + constant, shift), where f is the round function
     * already evaluated by the caller.
     */
    private int rotateAdd(int f, int a, int b, int x, int shift, int constant)
    {
        int sum = addUnsigned(addUnsigned(a, f), addUnsigned(x, constant));
        // Rotates left; >>> fills the vacated high bits with zeros so the bits shifted out
        // re-enter at the bottom. The shifts used run from 4 to 23, so neither shift count is 0 or
        // 32.
        sum = sum << shift | sum >>> 32 - shift;
        return addUnsigned(sum, b);
    }

    private int roundF(int a, int b, int c, int d, int x, int shift, int constant)
    {
        return rotateAdd(b & c | ~b & d, a, b, x, shift, constant);
    }

    private int roundG(int a, int b, int c, int d, int x, int shift, int constant)
    {
        return rotateAdd(b & d | c & ~d, a, b, x, shift, constant);
    }

    private int roundH(int a, int b, int c, int d, int x, int shift, int constant)
    {
        return rotateAdd(b ^ c ^ d, a, b, x, shift, constant);
    }

    private int roundI(int a, int b, int c, int d, int x, int shift, int constant)
    {
        return rotateAdd(c ^ (b | ~d), a, b, x, shift, constant);
    }

    public final String digest(String text)
    {
        // Four rotation amounts per round, used cyclically by that round's sixteen steps.
        int s11 = 7;
        int s12 = 12;
        int s13 = 17;
        int s14 = 22;
        int s21 = 5;
        int s22 = 9;
        int s23 = 14;
        int s24 = 20;
        int s31 = 4;
        int s32 = 11;
        int s33 = 16;
        int s34 = 23;
        int s41 = 6;
        int s42 = 10;
        int s43 = 15;
        int s44 = 21;
        // Rounds up to whole 64-character blocks with room for the pad byte and the 8-byte length:
        // length 3 gives ((3+8)>>6)+1 = 1 block of 16 words, while length 56 gives 2 blocks.
        int words[] = new int[((text.length() + 8 >> 6) + 1) * 16];
        int pos;
        for(pos = 0; pos < ((text.length() + 8 >> 6) + 1) * 16; pos++)
            words[pos] = 0;

        // Character pos goes into word pos/4 at byte pos%4, so the third character fills bits 16
        // to 23 of word 0.
        for(pos = 0; pos < text.length(); pos++)
            words[pos >> 2] |= text.charAt(pos) << (pos % 4) * 8;

        // After the loop pos equals text.length(), so the terminator byte lands directly after the
        // last character.
        words[pos >> 2] |= 128 << (pos % 4) * 8;
        // The bit count goes in the second-to-last word of the last block; the final word, the
        // high half of the 64-bit length, stays zero.
        words[((text.length() + 8 >> 6) + 1) * 16 - 2] = text.length() << 3;
        // Standard MD5 starting state; b, c and d are written as signed decimals.
        int a = 0x67452301;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;
        for(int block = 0; block < words.length; block += 16)
        {
            // Kept so the block's result can be added back onto the state it started from.
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;
            // Each step updates one of a, d, c, b in rotation, passing the others in shifted
            // order; round 1 reads words 0 to 15 in order.
            a = roundF(a, b, c, d, words[block], s11, 0xd76aa478);
            d = roundF(d, a, b, c, words[block + 1], s12, 0xe8c7b756);
            c = roundF(c, d, a, b, words[block + 2], s13, 0x242070db);
            b = roundF(b, c, d, a, words[block + 3], s14, 0xc1bdceee);
            a = roundF(a, b, c, d, words[block + 4], s11, 0xf57c0faf);
            d = roundF(d, a, b, c, words[block + 5], s12, 0x4787c62a);
            c = roundF(c, d, a, b, words[block + 6], s13, 0xa8304613);
            b = roundF(b, c, d, a, words[block + 7], s14, 0xfd469501);
            a = roundF(a, b, c, d, words[block + 8], s11, 0x698098d8);
            d = roundF(d, a, b, c, words[block + 9], s12, 0x8b44f7af);
            c = roundF(c, d, a, b, words[block + 10], s13, 0xffff5bb1);
            b = roundF(b, c, d, a, words[block + 11], s14, 0x895cd7be);
            a = roundF(a, b, c, d, words[block + 12], s11, 0x6b901122);
            d = roundF(d, a, b, c, words[block + 13], s12, 0xfd987193);
            c = roundF(c, d, a, b, words[block + 14], s13, 0xa679438e);
            b = roundF(b, c, d, a, words[block + 15], s14, 0x49b40821);
            // Round 2 reads words starting at 1 and stepping by 5 modulo 16.
            a = roundG(a, b, c, d, words[block + 1], s21, 0xf61e2562);
            d = roundG(d, a, b, c, words[block + 6], s22, 0xc040b340);
            c = roundG(c, d, a, b, words[block + 11], s23, 0x265e5a51);
            b = roundG(b, c, d, a, words[block], s24, 0xe9b6c7aa);
            a = roundG(a, b, c, d, words[block + 5], s21, 0xd62f105d);
            d = roundG(d, a, b, c, words[block + 10], s22, 0x2441453);
            c = roundG(c, d, a, b, words[block + 15], s23, 0xd8a1e681);
            b = roundG(b, c, d, a, words[block + 4], s24, 0xe7d3fbc8);
            a = roundG(a, b, c, d, words[block + 9], s21, 0x21e1cde6);
            d = roundG(d, a, b, c, words[block + 14], s22, 0xc33707d6);
            c = roundG(c, d, a, b, words[block + 3], s23, 0xf4d50d87);
            b = roundG(b, c, d, a, words[block + 8], s24, 0x455a14ed);
            a = roundG(a, b, c, d, words[block + 13], s21, 0xa9e3e905);
            d = roundG(d, a, b, c, words[block + 2], s22, 0xfcefa3f8);
            c = roundG(c, d, a, b, words[block + 7], s23, 0x676f02d9);
            b = roundG(b, c, d, a, words[block + 12], s24, 0x8d2a4c8a);
            // Round 3 starts at word 5 and steps by 3.
            a = roundH(a, b, c, d, words[block + 5], s31, 0xfffa3942);
            d = roundH(d, a, b, c, words[block + 8], s32, 0x8771f681);
            c = roundH(c, d, a, b, words[block + 11], s33, 0x6d9d6122);
            b = roundH(b, c, d, a, words[block + 14], s34, 0xfde5380c);
            a = roundH(a, b, c, d, words[block + 1], s31, 0xa4beea44);
            d = roundH(d, a, b, c, words[block + 4], s32, 0x4bdecfa9);
            c = roundH(c, d, a, b, words[block + 7], s33, 0xf6bb4b60);
            b = roundH(b, c, d, a, words[block + 10], s34, 0xbebfbc70);
            a = roundH(a, b, c, d, words[block + 13], s31, 0x289b7ec6);
            d = roundH(d, a, b, c, words[block], s32, 0xeaa127fa);
            c = roundH(c, d, a, b, words[block + 3], s33, 0xd4ef3085);
            b = roundH(b, c, d, a, words[block + 6], s34, 0x4881d05);
            a = roundH(a, b, c, d, words[block + 9], s31, 0xd9d4d039);
            d = roundH(d, a, b, c, words[block + 12], s32, 0xe6db99e5);
            c = roundH(c, d, a, b, words[block + 15], s33, 0x1fa27cf8);
            b = roundH(b, c, d, a, words[block + 2], s34, 0xc4ac5665);
            // Round 4 starts at word 0 and steps by 7.
            a = roundI(a, b, c, d, words[block], s41, 0xf4292244);
            d = roundI(d, a, b, c, words[block + 7], s42, 0x432aff97);
            c = roundI(c, d, a, b, words[block + 14], s43, 0xab9423a7);
            b = roundI(b, c, d, a, words[block + 5], s44, 0xfc93a039);
            a = roundI(a, b, c, d, words[block + 12], s41, 0x655b59c3);
            d = roundI(d, a, b, c, words[block + 3], s42, 0x8f0ccc92);
            c = roundI(c, d, a, b, words[block + 10], s43, 0xffeff47d);
            b = roundI(b, c, d, a, words[block + 1], s44, 0x85845dd1);
            a = roundI(a, b, c, d, words[block + 8], s41, 0x6fa87e4f);
            d = roundI(d, a, b, c, words[block + 15], s42, 0xfe2ce6e0);
            c = roundI(c, d, a, b, words[block + 6], s43, 0xa3014314);
            b = roundI(b, c, d, a, words[block + 13], s44, 0x4e0811a1);
            a = roundI(a, b, c, d, words[block + 4], s41, 0xf7537e82);
            d = roundI(d, a, b, c, words[block + 11], s42, 0xbd3af235);
            c = roundI(c, d, a, b, words[block + 2], s43, 0x2ad7d2bb);
            b = roundI(b, c, d, a, words[block + 9], s44, 0xeb86d391);
            a = addUnsigned(a, oldA);
            b = addUnsigned(b, oldB);
            c = addUnsigned(c, oldC);
            d = addUnsigned(d, oldD);
        }

        // Printing a, b, c, d in order, each low byte first, gives the 16 digest bytes in their
        // standard order.
        return (new StringBuffer()).append(toHex(a)).append(toHex(b)).append(toHex(c)).append(toHex(d)).toString();
    }

    /**
     * Maps a nibble from 0 to 15 to its lowercase hex digit.
     */
    private String hexDigits;
}
