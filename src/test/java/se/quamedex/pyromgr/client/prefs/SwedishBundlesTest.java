/*
 * Checks every English bundle in src/main/resources against its Swedish file: the same key set,
 * the same [n] and %s markers in the same order for each key, and a sv_SE lookup that resolves to
 * Swedish.
 */
package se.quamedex.pyromgr.client.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The Svenska choice (sv_SE) finds a Swedish bundle beside each English one in
 * src/main/resources, with the same keys and the same [n] / %s placeholders.
 */
public class SwedishBundlesTest {

    @Test
    public void everyBundleHasSwedishWithTheSameKeys() throws Exception {
        Locale sv = new Locale("sv", "SE");
        for (File f : new File("src/main/resources").listFiles()) {
            String name = f.getName();
            // Only English base files drive the loop; each Swedish file is reached through its
            // base name.
            if (!name.endsWith(".properties") || name.endsWith("_sv.properties")) continue;
            String base = name.substring(0, name.length() - ".properties".length());
            ResourceBundle en = read(base + ".properties"), se = read(base + "_sv.properties");
            assertEquals(base, en.keySet(), se.keySet());
            for (String key : en.keySet())
                assertEquals(base + "." + key, markers(en.getString(key)), markers(se.getString(key)));
            // getBundle for sv_SE falls back to base_sv when there is no base_sv_SE; the language
            // is sv only if a Swedish file was found.
            assertEquals(base, "sv", ResourceBundle.getBundle(base, sv).getLocale().getLanguage());
        }
    }

    private static ResourceBundle read(String resource) throws Exception {
        try (InputStream in = SwedishBundlesTest.class.getResourceAsStream("/" + resource)) {
            assertNotNull(resource, in);
            return new PropertyResourceBundle(in);
        }
    }

    private static List<String> markers(String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("\\[\\d+\\]|%s").matcher(text);
        while (m.find()) found.add(m.group());
        return found;
    }
}
