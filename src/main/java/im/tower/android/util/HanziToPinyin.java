package im.tower.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin for the select screens: full pinyin for prefix search, and header letters for the
 * "#A..Z" sections. Backed by pinyin4j (com.belerweb:pinyin4j); a character with several
 * readings uses its first one.
 */
public class HanziToPinyin {

    /**
     * Lowercase pinyin of each Han character, without tones or spaces ("张三" gives "zhangsan",
     * "ü" is written "v"); other characters are kept as they are.
     */
    public static String getPinYin(String text) {
        StringBuilder sb = new StringBuilder();
        // Null text throws NullPointerException here; empty text gives an empty string.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = toPinyin(c);
            if (pinyin != null) {
                sb.append(pinyin);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * One uppercase letter per character: the first pinyin letter of a Han character, a Latin
     * letter itself, '#' for anything else; "#" for empty text. For example "张三abc1" gives
     * "ZSABC#".
     */
    public static String getHeaderPinYin(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = toPinyin(c);
            char letter = pinyin != null ? pinyin.charAt(0) : c;
            // Upper-casing comes before the range check, so lowercase Latin letters keep their
            // letter, while other letters such as 'é' end up as '#'.
            letter = Character.toUpperCase(letter);
            if (letter < 'A' || letter > 'Z') {
                letter = '#';
            }
            sb.append(letter);
        }
        if (sb.length() == 0) {
            sb.append('#');
        }
        return sb.toString();
    }

    /**
     * The first reading of a Han character without its tone number ("lu:4" gives "lv"), or null
     * when the character has no pinyin.
     */
    private static String toPinyin(char c) {
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins == null || pinyins.length == 0) {
            return null;
        }
        // replaceAll drops every digit in the reading, then "u:" becomes "v".
        return pinyins[0].replaceAll("[0-9]", "").replace("u:", "v");
    }
}
