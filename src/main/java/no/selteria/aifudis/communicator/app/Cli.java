/*
 * Looks up a named option in a command-line array and converts the argument that follows it to
 * String, Integer, Long, Double or Boolean.
 */
package no.selteria.aifudis.communicator.app;

public class Cli {
    @SuppressWarnings("unchecked")
    public static <T> T getValue (String key, String[] args, Class<T> requiredType, T defaultValue) throws Exception {
        String val = null;
        for (int i = 0; i < args.length; i++) {
            // The key is used as a case-insensitive regex matched anywhere in the argument, so
            // "--sendInterval" and "SENDINTERVAL" both match; the first match wins and the key
            // must not be the last argument.
            if (args[i].matches("(?is).*"+key+".*")) {
                val = args[i+1];
                break;
            }
        }
        if (val == null) {
            return defaultValue;
        }
        if (requiredType.isAssignableFrom(String.class)) {
            return (T) val;
        }
        else if (requiredType.isAssignableFrom(Integer.class)) {
            return (T) Integer.valueOf(val);
        }
        else if (requiredType.isAssignableFrom(Long.class)) {
            return (T) Long.valueOf(val);
        }
        else if (requiredType.isAssignableFrom(Double.class)) {
            return (T) Double.valueOf(val);
        }
        else if (requiredType.isAssignableFrom(Boolean.class)) {
            return (T) Boolean.valueOf(val);
        }

        // Requested types other than the five above fall back to the default.
        return defaultValue;
    }
}
