package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Stand-in for the host platform: a text per language key (zh_CN, en_US, GLang).
 */
public interface ILocaleString extends Map<String, String> {
    String getItem(String lcid);

    void setItem(String lcid, String value);
}
