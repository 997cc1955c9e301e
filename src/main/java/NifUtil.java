/*
 * Reads and writes fields in byte buffers for the wire format: little-endian 1-, 2-, 4- and 8-byte
 * integers, NUL-terminated, CR-LF-terminated and fixed-length 8-bit strings, and 2-byte character
 * strings with an uppercase bitmap. Each set method writes at an offset and returns the offset
 * just past what it wrote, so calls can be chained through one buffer; the string readers return
 * either the next offset or a count, as noted at each one. The class also looks up localized
 * messages with visible markers for missing ones, and enables Netscape privileges through
 * PrivilegeManager when SecurityContext reports them available.
 */
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

public class NifUtil
{


//  **********************
    static final String IFOLDER_DATE      = "2002-01-08";
    static final String IFOLDER_BUILD     = "318";
//  **********************

    static boolean bIsNetscape  = true;

    /**
     * Null until openIfolderResourceFile loads the bundle; while it stays null, str tries to load
     * it again on every call.
     */
    static ResourceBundle iFolderRes = null;

    /**
     * Clears bIsNetscape when the java.vendor property starts with one particular vendor prefix,
     * which turns netscapeEnablePriviledge into a no-op.
     */
    public static void setNetscapeTest()
    {
            {
            String platform = System.getProperty("java.vendor");
            if(platform.startsWith("Microsoft")) bIsNetscape = false;
            }
    }

    /**
     * Returns the offset just past the filled bytes, e.g. offset 10 with count 4 writes indices 10
     * to 13 and returns 14; a count of 0 or less writes nothing.
     */
    public static final int fillByteArray(byte[] dstByteBuf, int dstStartOffset, byte srcByte, int fillCount)
    {
        for(int i=0; i<fillCount; i++)
        {
            dstByteBuf[dstStartOffset++] = srcByte;
        }

        return(dstStartOffset);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static long getInt8Byte(byte[] byteBuf, int offset)
    {
        long dstInt = 0;  // has 64 bit width

        int i = 0;

        // Pre-decrementing from offset+8 visits bytes offset+7 down to offset, e.g. bytes 01 00 00
        // 00 00 00 00 00 give 1.
        offset += 8;

        // little-endian: read from the most significant byte down
        do
        {
            dstInt = (dstInt << 8) + (byteBuf[--offset] & 0xff);

            i++;
        }
        while(i<8);

        return(dstInt);
    }

    public static int getStringN(byte[] srcByteBuf, int startOffset, StringBuffer dstStrBuf, int maxCharCount)
    {
        // Copies exactly maxCharCount bytes without stopping at NUL, and returns that count rather
        // than the next offset.
        dstStrBuf.setLength(0);

        int pos = startOffset;

        for(int len=0; len<maxCharCount; len++)
        {
            // The byte is sign-extended before the char cast, so bytes 0x80 to 0xFF become chars
            // 0xFF80 to 0xFFFF.
            dstStrBuf.append((char)srcByteBuf[pos++]);
        }

        return(maxCharCount);
    }

    public static int setStringN(byte[] dstByteBuf, int startOffset, StringBuffer srcStrBuf, int strCount)
    {
        int pos = startOffset;

        for(int len=0; len<strCount; len++)
        {
            // Only the low 8 bits of each char are kept, no terminator is written, and the offset
            // after the last byte is returned.
            dstByteBuf[pos++] = (byte)srcStrBuf.charAt(len);
        }

        return(pos);
    }

    public static int setInt8Byte(byte[] dstByteBuf, int startOffset, long srcInt)
    {
        int i = 0;

        do
        {
            // Writes the low byte first, matching getInt8Byte; returns startOffset+8.
            dstByteBuf[startOffset++]   = (byte)srcInt;
                       srcInt         = srcInt >> 8;

            i++;
        }
        while(i<8);

        return(startOffset);
    }

    public static int getStringCrLf(byte[] srcByteBuf, int startOffset, StringBuffer dstStrBuf)
    {
        dstStrBuf.setLength(0);

        int pos = startOffset;

        // The terminator, CR or NUL, must lie inside the array, or the scan runs past the end and
        // throws.
        while(srcByteBuf[pos]!='\r' && srcByteBuf[pos]!='\0')
        {
            dstStrBuf.append((char)srcByteBuf[pos++]);
        }

        // A CR and a following LF are skipped; a NUL is not, e.g. "ab\r\n" at 0 returns 4 but
        // "ab\0" at 0 returns 2, pointing at the NUL.
        if(srcByteBuf[pos]=='\r') pos++;
        if(srcByteBuf[pos]=='\n') pos++;

        return(pos);  // Offset of next byte
    }

    /**
     * Needs length+2 free bytes, the chars cut to 8 bits followed by CR and LF; returns the offset
     * after the LF.
     */
    public static int setStringCrLf(byte[] dstByteBuf, int startOffset, StringBuffer srcStrBuf)
    {
        int pos = startOffset;

        for(int i=0; i<srcStrBuf.length(); i++)
        {
            dstByteBuf[pos++] = (byte)srcStrBuf.charAt(i);
        }

//      append CR-LF
        dstByteBuf[pos++] = '\r';
        dstByteBuf[pos++] = '\n';

        return(pos);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static byte getInt1Byte(byte[] byteBuf, int offset)
    {
        // Returns the byte signed, so 0xFF reads as -1.
        return(byteBuf[offset]);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int getInt4Byte(byte[] byteBuf, int offset)
    {
        int dstInt = 0;

        int i = 0;

        offset += 4;

        // little-endian: read from the most significant byte down
        do
        {
            // Bytes 01 02 03 04 give 0x04030201; a top byte of 0x80 or more makes the int
            // negative.
            dstInt = (dstInt << 8) + (byteBuf[--offset] & 0xff);

            i++;
        }
        while(i<4);

        return(dstInt);
    }

    public static int setPubKey(byte[] dstByteBuf, int startOffset, StringBuffer srcStrBuf)
    {
        // Fills 1024 bytes with zero and returns startOffset+1024, whatever srcStrBuf holds.
        return(fillByteArray(dstByteBuf, startOffset, (byte)'\0', 1024));
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int setInt2Byte(byte[] dstByteBuf, int startOffset, int srcInt)
    {
        int i = 0;

        do
        {
            // Only the low 16 bits are written, low byte first, e.g. 0x1234 becomes 34 12.
            dstByteBuf[startOffset++]   = (byte)srcInt;
                       srcInt         = srcInt >> 8;

            i++;
        }
        while(i<2);

        return(startOffset);
    }

    public static int setInt1Byte(byte[] dstByteBuf, int startOffset, byte srcInt)
    {
        dstByteBuf[startOffset++] = srcInt;

        return(startOffset);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int setInt4Byte(byte[] dstByteBuf, int startOffset, int srcInt)
    {
        int i = 0;

        do
        {
            // Low byte first, the inverse of getInt4Byte; returns startOffset+4.
            dstByteBuf[startOffset++]   = (byte)srcInt;
                       srcInt         = srcInt >> 8;

            i++;
        }
        while(i<4);

        return(startOffset);
    }

    public static int setByteArray(byte[] dstByteBuf, int dstStartOffset, byte[] srcByteBuf, int srcStartOffset, int byteCount)
    {
        System.arraycopy(srcByteBuf, srcStartOffset, dstByteBuf, dstStartOffset, byteCount);

        // Returns the destination offset after the copy, while getByteArray returns the source
        // offset; each advances the cursor of the buffer being walked.
        return(dstStartOffset+byteCount);
    }


    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int getString(byte[] srcByteBuf, int startOffset, StringBuffer dstStrBuf)
    {
        dstStrBuf.setLength(0);

        int pos = startOffset;

        while(srcByteBuf[pos]!='\0')
            dstStrBuf.append((char)srcByteBuf[pos++]);

        // Skips the NUL as well, e.g. "ab\0" at 0 returns 3; a missing NUL runs past the array end
        // and throws.
        return(pos+1);  // Offset of next byte
    }

    public static int setString(byte[] dstByteBuf, int startOffset, StringBuffer srcStrBuf)
    {
        int pos = startOffset;

        for(int i=0; i<srcStrBuf.length(); i++) dstByteBuf[pos++] = (byte)srcStrBuf.charAt(i);

        // Needs length+1 free bytes; returns the offset after the terminator.
        dstByteBuf[pos++] = '\0'; // EOS

        return(pos);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int getByteArray(byte[] srcByteBuf, int srcStartOffset, byte[] dstByteBuf, int dstStartOffset, int byteCount)
    {
        System.arraycopy(srcByteBuf, srcStartOffset, dstByteBuf, dstStartOffset, byteCount);

        return(srcStartOffset+byteCount);
    }

    public static int getUnicodeStringN(byte[] srcByteBuf, int offset, StringBuffer dstStrBuf, int charCount)
    {
        // The data is charCount 2-byte little-endian chars, padded up to a multiple of 8 bytes,
        // followed by a bitmap holding one bit per char, least significant bit first; a set bit
        // uppercases that char.
        int[] lzMask = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

        // Rounds 2*charCount up to a multiple of 8, e.g. 5 chars take 10 bytes, so lz is 16 and
        // the bitmap starts at offset+16.
        int lz = ((2*charCount+7)&0xFFFFFFF8);  // number of bytes to contain 2 byte unicode string of charCount length
        int bitMapOffset = 2*charCount;         // offset to lz compression bit map

        int oddByteCount = lz-2*charCount;

        if(oddByteCount!=0) bitMapOffset += oddByteCount;

        dstStrBuf.setLength(0);

        for(int i=0; i<charCount; i++)
        {
            String str = "" + (char)getInt2Byte(srcByteBuf, offset+2*i);

            if((lzMask[i&7]&getInt1Byte(srcByteBuf, offset+bitMapOffset))!=0)
            {
                str = str.toUpperCase();
            }

            dstStrBuf.append(str);

            // Moves to the next bitmap byte after every 8 chars, e.g. with 9 chars, char 8 uses
            // bit 0x01 of the byte at offset+25.
            if((i&7)==7) bitMapOffset++;
        }

        // Returns charCount, not an offset; the caller has to skip the padded chars and the bitmap
        // bytes itself.
        return(charCount);
    }

    public static int getInt2Byte(byte[] byteBuf, int offset)
    {
        int dstInt = 0;

        int i = 0;

        offset += 2;

        // little-endian: read from the most significant byte down
        do
        {
            // Both bytes are masked, so the result is unsigned, 0 to 65535.
            dstInt = (dstInt << 8) + (byteBuf[--offset] & 0xff);

            i++;
        }
        while(i<2);

        return(dstInt);
    }

    public static int setUnicodeString(byte[] dstByteBuf, int startOffset, StringBuffer srcStrBuf)
    {
        int byteOffset = startOffset;

        int j = 0;

        while(j<srcStrBuf.length())
        {
            // Each char is written as two bytes, low byte first; no terminator or case bitmap is
            // written.
            setInt2Byte(dstByteBuf, byteOffset, srcStrBuf.charAt(j));

            j++;
            byteOffset += 2;
        }

        return(byteOffset);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    static public void openIfolderResourceFile()
    {
        try
        {
            iFolderRes = ResourceBundle.getBundle("iFolder",Locale.getDefault());
            // If getBundle throws, iFolderRes keeps its old value; if only this key is missing,
            // the bundle is still assigned.
            iFolderRes.getString("MSG_VERSION");  // test if exists
        }
        catch(MissingResourceException e)
        {
        }

    }

    static public String p1Subst(String msg, String p1)
    {
        // msg must contain "%1"; only the first occurrence is replaced, and without one substring
        // throws because indexOf returns -1.
        int i = msg.indexOf("%1");
        return(msg.substring(0, i) + p1 +
                       msg.substring(i+2));
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    static public String str(String strID)
    {
        String msg = "";

        if(iFolderRes == null) openIfolderResourceFile();

        // The markers make missing text visible in the UI: "---id---" when no bundle could be
        // loaded, "???id???" when the key is missing.
        if(iFolderRes == null) msg = "---" + strID + "---";
        else
        {
            try
            {
                msg = iFolderRes.getString(strID);
            }
            catch(MissingResourceException e)
            {
                msg = "???" + strID + "???";
            }
        }
        return(msg);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static void ASSERT(boolean condition)
    {
        // Only shows an alert box; it does not throw, so execution continues after a failed check.
        if(!condition) MessageBox.alertBox("NifUtil.ASSERT", "Assert failed");
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static boolean netscapeEnablePriviledge()
    {
        // Each privilege is enabled only when SecurityContext has already enabled it once without
        // an exception; the method returns true in every case.
        if(bIsNetscape)
        {
            if (SecurityContext.isCapableOf("UniversalFileAccess"))
                      PrivilegeManager.enablePrivilege("UniversalFileAccess");

            if (SecurityContext.isCapableOf("UniversalConnect"))
                      PrivilegeManager.enablePrivilege("UniversalConnect"     );

            if (SecurityContext.isCapableOf("UniversalPropertyRead"))
                      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }
        return(true);
    }

    // ===================================================================================================
    // ===================================================================================================
    // ===================================================================================================

    public static int compareByteArray(byte[] srcByteBuf1, int startOffset1, byte[] srcByteBuf2, int startOffset2, int byteCount)
    {
        int i = 0;

        byte byte1, byte2;

        // Compares signed bytes, so 0x80 (-128) sorts before 0x01; returns -1 or +1 at the first
        // difference and 0 when byteCount bytes match.
        while(i<byteCount)
        {
            byte1 = srcByteBuf1[startOffset1];
            byte2 = srcByteBuf2[startOffset2];

            if(byte1!=byte2)
                return((byte1<byte2?-1:+1));

            i++;
            startOffset1++;
            startOffset2++;
        }

        return(0);
    }

}
