// Stand-in internals for the host platform: reads the application's registrations (src/main/resources/registrations)
// and makes new instances of the classes bound to a key, in order.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Registry {
    private Registry() {
    }

    /** The class names bound to a key in registrations/{file}.properties, in order. */
    public static List<String> classNames(String file, String key) {
        Properties properties = new Properties();
        try (InputStream in = Registry.class.getResourceAsStream("/registrations/" + file + ".properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> names = new ArrayList<>();
        for (String name : properties.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(String file, String key) {
        List<T> instances = new ArrayList<>();
        for (String name : classNames(file, key)) {
            try {
                instances.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name + " for " + key, e);
            }
        }
        return instances;
    }
}
