package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in for the host platform: a multi-language text.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    @Override
    public String getItem(String lcid) {
        return get(lcid);
    }

    @Override
    public void setItem(String lcid, String value) {
        put(lcid, value);
    }

    /**
     * The text in the current language, else GLang's, else any, else empty.
     */
    @Override
    public String toString() {
        String text = getOrDefault(Locale.getDefault().toString(), get("GLang"));
        if (text == null) {
            text = values().stream().findFirst().orElse("");
        }
        return text;
    }
}
