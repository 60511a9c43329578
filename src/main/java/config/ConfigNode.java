/*
 * LinkedHashMap keeps first-insertion order even when a key's value is replaced, so the written
 * order stays stable.
 */
package config;

import java.util.LinkedHashMap;

/** One block of the config: its values and its child blocks, each in insertion order. */
public final class ConfigNode {
    public final LinkedHashMap values = new LinkedHashMap();
    public final LinkedHashMap children = new LinkedHashMap();
}
