/*
 * String helpers: sort delimited values, pick the first string with text, split on a character,
 * truncate with an ellipsis, test for all-digit text, and split into integers.
 */
package com.prinono.dentalstation.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

public class StrUtil {

    /**
     * 按分隔符排序
     *
     * @param str       字符串
     * @param delimiter 分隔符
     * @return 排序后的字符串
     */
    public static String sortString(String str, String delimiter) {
        // 使用StringUtils检查输入字符串
        if (!org.springframework.util.StringUtils.hasText(str)) {
            // Null, empty and whitespace-only input is returned unchanged, as is input without the
            // delimiter.
            return str;
        }
        if (!str.contains(delimiter)) {
            return str;
        }
        // 根据指定分隔符分割字符串
        String[] arr = str.split(delimiter);
        // 对分割后的数组进行排序
        Arrays.sort(arr);
        // 使用指定分隔符合并排序后的字符串数组
        return String.join(delimiter, arr);
    }

    public static String sortString(String str) {
        return sortString(str, ",");
    }

    /**
     * 获取第一个不为空的字符串
     */
    public static String getString(String... str) {
        // A null array gives null. Otherwise the first element with non-whitespace text wins, for
        // example (null, " ", "x") gives "x", and null is returned when none qualifies.
        if (str == null) {
            return null;
        }
        for (String s : str) {
            if (StringUtils.hasText(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * 按字符分割，不含该字符时返回空数组
     */
    public static String[] split(String A, char sp) {
        List<String> results = new ArrayList<>();
        // Unlike String.split, text without the separator gives an empty array, not a one-element
        // array.
        if (!A.contains(String.valueOf(sp))) return new String[0];
        int a = 0;
        int b = 0;
        for (char c : A.toCharArray()) {
            if (c == sp) {
                // a marks where the current piece starts and b is the current index; a separator
                // ends the piece and both move past it. For example, "a,,b" with ',' gives
                // ["a","","b"], and a trailing separator adds a final "".
                results.add(A.substring(a, b));
                a = ++b;
            } else {
                b++;
            }
        }
        results.add(A.substring(a, A.length()));
        return results.toArray(new String[0]);
    }

    public static String shorter(String str, int length) {
        if (str != null && str.length() > length) {
            // The result is longer than length by the three dots, for example shorter("abcdef", 3)
            // gives "abc...".
            return str.substring(0, length) + "...";
        }
        return str;
    }

    /**
     * 判断是否是数字
     */
    public static boolean isDigit(String numberString) {
        // An empty string returns true because the loop never runs. Character.isDigit also accepts
        // non-ASCII digits, while a sign or a decimal point returns false.
        for (char c : numberString.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false; // 如果有非数字字符，返回false
            }
        }
        return true; // 所有字符都是数字，返回true
    }

    /**
     * 字符串按照字符串分割
     *
     * @param str        字符串
     * @param spiltChars 分割字符
     * @return 分割后的集合
     */
    public static List<Integer> strSplitToInt(String str, String spiltChars) {
        // The separator is a regular expression. Any piece that is not an integer throws
        // NumberFormatException, and the returned list is unmodifiable.
        return Arrays.stream(str.split(spiltChars)).map(Integer::parseInt).toList();
    }
}
