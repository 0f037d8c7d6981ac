/*
 * Stand-in for the haibison simpleprovider library's Strings, which no registry serves.
 */
package haibison.android.simpleprovider.utils;

public final class Strings {

    /**
     * Concatenates the string forms of the objects.
     */
    public static String join(Object... objects) {
        final StringBuilder result = new StringBuilder();
        for (Object object : objects)
            result.append(object);
        return result.toString();
    }
}
