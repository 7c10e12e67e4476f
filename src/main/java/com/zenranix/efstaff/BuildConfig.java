package com.zenranix.efstaff;

final public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenranix.efstaff";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.9.0";

    public static final int VERSION_CODE = 304;

    // Reverses the string scrambling: walking from the end, characters are XORed alternately with 'U' and 'k'.
    public static String unscramble(String scrambledValue) {
        char[] unscrambledValue = new char[scrambledValue.length()];
        for (int i = scrambledValue.length() - 1; i >= 0; i = i - 2) {
            unscrambledValue[i] = (char) (scrambledValue.charAt(i) ^ 'U');
            int i2 = i - 1;
            if (i2 >= 0) {
                unscrambledValue[i2] = (char) (scrambledValue.charAt(i2) ^ 'k');
            } else {
                break;
            }
        }
        return new String(unscrambledValue);
    }
}
