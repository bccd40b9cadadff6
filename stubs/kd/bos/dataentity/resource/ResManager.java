package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: gives back the given text, with no translation.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
