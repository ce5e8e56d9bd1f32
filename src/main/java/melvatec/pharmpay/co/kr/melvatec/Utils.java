package melvatec.pharmpay.co.kr.melvatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.TypedValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens and the telegram code. Telegrams are EUC-KR, as the login
 * telegram and CatPosSpec build them.
 */
public class Utils {

    /** XOR of buf[from..to): the LRC byte of a telegram. */
    public static byte getLRC(byte[] buf, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= buf[i];
        }
        return lrc;
    }

    /** The bytes as EUC-KR text. */
    public static String byte2String(byte[] data) {
        try {
            return new String(data, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** The fields between separators, the first before the first separator and the last after the last. */
    public static ArrayList<byte[]> split(byte[] data, byte separator) {
        ArrayList<byte[]> fields = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == separator) {
                byte[] field = new byte[i - start];
                System.arraycopy(data, start, field, 0, field.length);
                fields.add(field);
                start = i + 1;
            }
        }
        return fields;
    }

    /** The leading decimal digits of a byte field, 0 where there are none. */
    public static int atoi(byte[] data) {
        int value = 0;
        for (byte b : data) {
            if (b < '0' || b > '9') {
                break;
            }
            value = value * 10 + (b - '0');
        }
        return value;
    }

    /** 0 for text that is no number. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** An amount with thousands commas; the second argument is the caller's display kind, both group alike. */
    public static String Number_made_dot(int number, int type) {
        return new DecimalFormat("#,##0").format(number);
    }

    public static String Base64_encode(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Age in full years on today's date. */
    public static int getAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int nowMonth = today.get(Calendar.MONTH) + 1;
        if (nowMonth < month || (nowMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /** yyyyMMddHHmmss of now, the transaction number handed to the payment app. */
    public static String getDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    }

    /** "오전;월;09:41": AM/PM word, weekday and 12-hour time, as the main screen's clocks split it. */
    public static String getMainDspDateTime() {
        return new SimpleDateFormat("a;E;hh:mm", Locale.KOREAN).format(new Date());
    }

    /** path/fileName, making the folder where it is missing. */
    public static String getFilePath(String fileName, String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getPath();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPxJJH(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void return2Login(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
