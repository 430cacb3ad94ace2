package com.bratarex.dagdetectionuhf;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Common {

    /**
     * Lowercase digits, so getHexString output is lowercase, e.g. {0x1F, (byte)0xA0} gives "1fa0".
     */
    static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2',
            (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
            (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
            (byte) 'f' };



    public static final boolean USE_CRYPT_BIB_2016 = false;


    private Common() {
        // this prevents calling the constructor
    }
    
    public static Date GetUTCdatetimeAsDate() 
    {
        String s = GetUTCdatetimeAsString();
       return StringDateToDate(s);       
    }

    final static String DATEFORMAT  =  "yyyy-MM-dd HH:mm:ss";

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    public static String GetUTCdatetimeAsString()
    {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public static Date StringDateToDate(String StrDate) {
       Date dateToReturn = null;
       SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);


        try
        {
            // Parsed in the device's default time zone, so the result is UTC wall-clock time read
            // as local. Returns null if the string does not parse.
            dateToReturn = dateFormat.parse(StrDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return dateToReturn;
    }


    /**
     * Helper function to convert a byte array to a hex string
     */
    public static String getHexString(final byte[] bytes)
            throws UnsupportedEncodingException {

        byte[] hexChars = new byte[bytes.length * 2];
        int v;
        int i = 0;

        for (byte b : bytes) {
            // Masking stops sign extension: byte 0xA0 is -96, and the mask makes it 160, giving
            // nibbles 10 and 0.
            v = b & 0xFF;
            hexChars[i++] = HEX_CHAR_TABLE[v >>> 4];
            hexChars[i++] = HEX_CHAR_TABLE[v & 0x0F];
        }

        return new String(hexChars, "ASCII");
    }

    /**
     * XOR on each of the bytes of an array. The two arrays do not have to be the same length. The remainder bytes are not touched.
     * @return The array with the largest length, with the result of the xor operation preformed.
     * This array is one of the two given parameters of this function. No new array is created.
     */
    static public byte[] xor(byte[] a, byte[] b) {

        // After the swap, b is the longer array. It is modified in place and returned; with equal
        // lengths the second argument is the one changed.
        if(a.length>b.length)
        {
            byte[] temp = b;
            b=a;
            a=temp;
        }
        for(int i=0;i<a.length;i++)
        {
            b[i]=(byte)(a[i]^b[i]);
        }
        return b;
    }

    static public int decodeDossard(byte[] tabByte) {

        int tagYear, year, tagDayOfYear, dossard;
        int i;
        // Needs at least four bytes. The XOR of bytes 0 to 3 selects the branch below, e.g. i = 30
        // gives year = 0x10000 and tagYear = 6.
        i = ((tabByte[0] ^ tabByte[1] ^ tabByte[2] ^ tabByte[3]) & 0xff);

        if (i < 24) {
            year = 0x8000;
            tagYear = i;
        } else if (i < 48) {
            year = 16 * 0x1000;
            tagYear = (i - 24);
        } else if (i < 72) {
            year = 24 * 0x1000;
            tagYear = (i - 48);
        } else if (i < 96) {
            year = 32 * 0x1000;
            tagYear = (i - 72);
        } else if (i < 120) {
            year = 40 * 0x1000;
            tagYear = (i - 96);
        } else if (i < 144) {
            year = 0;
            tagYear = (i - 120);
        } else if (i < 168) {
            year = 0;
            tagYear = (i - 144);
        } else if (i < 192) {
            year = 0;
            tagYear = (i - 168);
        } else if (i < 208) {
            year = 0;
            tagYear = (i - 192 + 16);
        } else if (i < 232) {
            year = 0;
            tagYear = (i - 208);
        } else {
            year = 0;
            tagYear = (i - 232);
        }

        // (b2 ^ ~i) & 0x80 divided by 128 is 0 or 1, the day's low bit that AddReport puts in the
        // third byte, appended after doubling (b1 ^ i).
        tagDayOfYear = (((tabByte[1] ^ i) & 0xff) * 2) + (((tabByte[2] ^ (~i)) & 0x080) / 128);

        dossard = (((tabByte[3] ^ i)) & 0xff);

        // & binds tighter than ^, so this is b2 ^ (~i & 0xff), then kept to 7 bits. That fills
        // bits 8 to 14 of dossard.
        i = ((tabByte[2] ^ ((~i)) & 0xff) & 0x07f);

        dossard += i * 0x100;
        dossard += year;

        Calendar cal = Calendar.getInstance();
        int doy = cal.get(Calendar.DAY_OF_YEAR);



        year = cal.get(Calendar.YEAR);
        year-=2000;
        year&=0xff;

        // Compared with the current year mod 100, e.g. tagYear 6 becomes 22. If that year has
        // passed, or it is the current year and the day of year exceeds tagDayOfYear, 500000 is
        // added.
        tagYear += 16;
        if ((year >= tagYear) && (
                (year != tagYear) ||
                (doy > tagDayOfYear)
        ))
            dossard += 500000;
        return  dossard;
    }

    /**
     * Encodes the UTF-8 bytes of a string as base-64, without line breaks.
     */
    public static String getBase64(String string) {
        // Get UTF-8 encoded data
        byte[] data = null;
        try {
            data = string.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Return as base-64 encoded string
        return Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");
    }
}
