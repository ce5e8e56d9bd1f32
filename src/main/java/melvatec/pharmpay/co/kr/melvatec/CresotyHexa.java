/*
 * Encodes a string as digit text and back using a repeating XOR key of codeKey followed by today's
 * two-digit day of month, so encode and decode only match with the same codeKey on the same local
 * calendar day. encode turns the input's UTF-8 bytes into hex pairs via getHexString, XORs each
 * byte with the next key byte and appends the decimal result; after a "^" it appends one digit per
 * value telling how many digits that value used. decode splits the digits back by those counts,
 * XORs them with the key characters and rebuilds the UTF-8 text from hex.
 */
package melvatec.pharmpay.co.kr.melvatec;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Hex;

public class CresotyHexa {

    public static String decode( String codeKey, String bit ) throws Exception{
        if( bit.isEmpty( ) )
            return  "";

        String key = codeKey + new SimpleDateFormat("dd").format(new Timestamp(System.currentTimeMillis()));

        int keyLength, phpCount = 0;
        int phpCodeStringIndex, tempCount;
        tempCount = 0;
        int num = 0;

        String phpCodeString, phpLengthString, phpResultCode;

        phpCodeStringIndex = bit.indexOf("^");
        // A "^" at index 0 means there are no code digits; with no "^" at all the index is -1 and
        // substring throws.
        if(phpCodeStringIndex == 0)
            return "";

        phpCodeString = bit.substring(0,phpCodeStringIndex);
        phpLengthString = bit.substring(phpCodeStringIndex+1);

        //암호화 문자열 길이
        phpCount = phpLengthString.length();


        keyLength = key.length();

        String phpCode[] = new String[phpCount];
        for(int i = 0; i < phpCount; i++) {
            // Each length digit tells how many characters the next value uses; an XOR of two bytes
            // is at most 255, so one digit always suffices.
            tempCount = num + Integer.parseInt( phpLengthString.substring(i, i+1) );
            phpCode[i] = phpCodeString.substring(num, tempCount);
            num = tempCount;
        }

        String phpKeyArray[] = new String[keyLength];
        for(int i = 0; i < keyLength; i++)
            phpKeyArray[i]= key.substring(i,i+1);

        phpResultCode = "";

        int keyIndex = 0;

        for(int i = 0 ; i < phpCount ; i++) {
            // Example with a key starting with 'k' (107): encode("A") gives 65 XOR 107 = 42,
            // output "42^2"; here 42 XOR 107 = 65, hex "41", which decodes back to "A".
            int ascii_code = Integer.parseInt( phpCode[i] ) ^ (phpKeyArray[keyIndex]).charAt( 0 );
            phpResultCode += String.format("%02x", ascii_code);

            keyIndex++;

            if( keyIndex == keyLength)
                keyIndex = 0;
        }

        return new String( Hex.decodeHex(phpResultCode.toCharArray()), "UTF-8");
    }

    public static  String encode( String codeKey, String bit) throws Exception{

        String buf = "", temp = "";
        String leng = "";
        String key = codeKey + new SimpleDateFormat("dd").format(new Timestamp(System.currentTimeMillis()));

        // isNull turns both null and the text "null" into "", which the empty check below then
        // returns as "".
        if( isNull(bit).equals( "" )) bit = "";

        int buflenght, keyLength ;
        buflenght = bit.length();
        keyLength = key.length();

        if( buflenght == 0 )
            return "";

        bit = getHexString( bit );
        // Splitting on "|" drops the trailing empty piece, leaving one hex pair per byte; e.g.
        // "AB" becomes "41|42|" and then ["41", "42"].
        String convertArry[] = bit.split("\\|");

        key = getHexString( key );
        String convertKeyArry[] = key.split("\\|");

        int count = 0;
        for( int i = 0 ; i < convertArry.length ; i++ ) {

            temp  = ( getHexa ( convertArry[i] ) ^ getHexa ( convertKeyArry[count] ) ) + "";

            buf  += temp;
            leng += (temp.length() + "");
            count++;

            if( count == convertKeyArry.length)
                count = 0;
        }

        return buf + "^" + leng;
    }

    //Data 16진수 String으로 String으로 변경
    public static String getHexString ( String data) throws Exception{

        String hexString = "";
        byte[] binaryBuffer = data.getBytes("UTF-8");

        for (byte tel : binaryBuffer) {
            hexString += Integer.toString( ( tel & 0xf0 ) >> 4, 16 );
            hexString += Integer.toString( tel & 0x0f, 16 );
            hexString += "|";
        }

        return hexString;
    }

    //Data 10진수 int로 변경
    public static int getHexa(String hexString) throws Exception{
        return Integer.parseInt(hexString, 16);
    }

    public static String isNull(String strData) {

        if( strData == null ) strData = "";
        else if( strData == null || strData.equals("null") ) strData = "";

        return strData;
    }
}
