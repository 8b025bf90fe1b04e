/*
 * Checks and pretty-prints JSON text, using fastjson for validation and a character scan for
 * layout. format reacts only to braces and to existing newlines. Commas, brackets and closing
 * braces are copied without line breaks.
 */
package com.ralbevex.util;

import com.alibaba.fastjson.JSONObject;

public class JsonFormatter {

    private static String indent(int number) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < number; i++) {
            result.append("\t");
        }
        return result.toString();
    }

    /**
     * Any exception from JSONObject.parseObject gives false instead of propagating.
     */
    public static boolean isValidJson(String str) {
        try {
            JSONObject.parseObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String format(String str) {
        int number = 0;
        StringBuffer jsonForMatStr = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Tabs are added only right after a newline, which comes either from the input or from
            // the one written after a leading '{'. For "{a{b}}" the result is "{\n\ta\n\t\t{b}}":
            // 'a' gets one tab, and the inner brace goes on a new line with two.
            if (number > 0 && '\n' == jsonForMatStr.charAt(jsonForMatStr.length() - 1)) {
                jsonForMatStr.append(indent(number));
            }
            switch (c) {
                case '{':
                    if (i == 0) {
                        jsonForMatStr.append(c).append("\n");
                        number++;
                        break;
                    } else {
                        number++;
                        jsonForMatStr.append("\n").append(indent(number)).append(c);
                        break;
                    }
                case '}':
                    // A closing brace only lowers the depth; no newline is put before it.
                    number--;
                    jsonForMatStr.append(c);
                    break;
                default:
                    jsonForMatStr.append(c);
                    break;
            }
        }

        return jsonForMatStr.toString();
    }

}
