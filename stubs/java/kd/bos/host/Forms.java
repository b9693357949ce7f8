// Stand-in for the host platform's form metadata: reads src/main/resources/forms.properties in file order.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Forms {
    private static Map<String, String> entries;

    /**
     * Every key and value, in the order of the file.
     */
    public static synchronized Map<String, String> entries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Forms.class.getResourceAsStream("/forms.properties"), StandardCharsets.UTF_8))) {
                // Unlike java.util.Properties, only key=value lines are read: ':' separators, '!'
                // comments, escapes and continued lines are not handled.
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    if (!line.startsWith("#") && eq > 0) {
                        entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entries;
    }

    public static String get(String key) {
        return entries().get(key);
    }

    public static boolean isDefined(String formId) {
        return entries().keySet().stream().anyMatch(k -> k.startsWith(formId + "."));
    }
}
