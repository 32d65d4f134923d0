/*
 * Small string helpers: a null-or-zero-length check, and reading a whole input stream into one
 * String.
 */
package br.com.fendenor.mksac.utils;

import java.io.InputStream;
import java.util.Scanner;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String convertStreamToString(InputStream inputStream) {
        // \A matches only at the start of input, so the first token is the entire stream; an empty
        // stream yields "".
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
