/*
 * Formats millisecond durations as text, dropping the sub-second remainder by integer division.
 * The three formatters all split the seconds into hours, minutes and seconds, using fixed or
 * caller-chosen layouts.
 */
package cn.calsavia.android.util;

/**
 * @Description 计时工具类，将 ms 格式化成各种字符串
 *
 */
public class TimeUtils {

    /**
     * 毫秒转分和秒，中文汉字
     * 格式：xx秒、xx分xx秒
     *
     * @param time 时间，单位为毫秒
     * @return 格式化后字符串，【备注】毫秒最大值 9223372036854775807
     */
    public static String millisToStr0 (long time) {
        // For example, 3,725,000 ms is 3725 s, which is over an hour, giving 1小时2分5秒.
        long second = time / 1000;
        if (second < 60) {
            return second + "秒";
        } else if (second < 60*60) {
            return second / 60 + "分" + second % 60 + "秒";
        } else {
            return second / (60*60) + "小时" +
                    second % (60*60) / 60 + "分" +
                    second % (60*60) % 60 + "秒";
        }
    }


    /**
     * 毫秒转分和秒，冒号分隔
     * 格式：00:xx、xx:xx、xx:xx:xx
     *
     * @param time 时间，单位为毫秒
     * @return 格式化后字符串，【备注】毫秒最大值 9223372036854775807
     */
    public static String millisToStr1 (long time) {
        long second = time / 1000;
        String str;
        if (second < 60) {
            // Under a minute the minutes slot is a literal 00; hours are not capped at two digits.
            str = String.format("00:%02d", second);
        } else if (second < 60*60) {
            str = String.format("%02d:%02d", second / 60, second % 60);
        } else {
            str = String.format("%02d:%02d:%02d",
                    second / (60*60),
                    second % (60*60) / 60,
                    second % (60*60) % 60);
        }
        return str;
    }

    /**
     * 毫秒转分和秒
     * @param time 时间，单位为毫秒
     * @param units 时间单位，如 {"时","分","秒"}，则格式为 xx时xx分xx秒
     * @return 格式化后字符串，【备注】毫秒最大值 9223372036854775807
     */
    public static String millisToStr (long time, String... units) {
        int unitNum = units.length;
        // With no units the raw millisecond value is returned with "ms".
        if (unitNum == 0) return time + "ms";

        long second = time / 1000;
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (String str: units) {
            // The first unit's divisor is 60^(n-1), falling to 1 for the last. Units whose value
            // is zero are skipped, so {"时","分","秒"} turns 3605 s into 1时5秒 and 0 s into an empty
            // string.
            int div = (int) Math.pow(60, unitNum - i++);
            if (second >= div) {
                sb.append(second / div).append(str);
                second %= div;
            }
        }
        return sb.toString();
    }

}
