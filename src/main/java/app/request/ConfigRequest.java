package app.request;

import app.model.ItemType2;

/**
 * Represents a request containing configuration parameters.
 * Extends TaskResult to define request key, tag, type, and retry flag.
 */
public class ConfigRequest extends TaskResult {
    /**
     * Fields are public and non-final, so callers can read or change them directly after
     * construction.
     */
    public boolean verbose;
    public boolean debug;
    public int level;
    public String host;
    public String path;
    public ItemType2 settings;

    /**
     * Constructs a ConfigRequest with given parameters.
     *
     * @param list        request key.
     * @param key         request tag.
     * @param type        request type.
     * @param state      retry indicator.
     * @param level       level setting.
     * @param verbose     verbose mode flag.
     * @param debug       debug mode flag.
     * @param host        host setting.
     * @param path        path setting.
     * @param settings    settings item.
     */
    public ConfigRequest(String list, String key, RequestType type, boolean state, int level, boolean verbose, boolean debug, String host, String path, ItemType2 settings) {
        // level and host are set here but have no getter, so they can be read only through the
        // public fields.
        super(list, key, type, state);
        this.level = level;
        this.verbose = verbose;
        this.debug = debug;
        this.host = host;
        this.path = path;
        this.settings = settings;
    }

    /** @return settings field. */
    public ItemType2 getSettings() {
        return settings;
    }

    /** @return verbose flag. */
    public boolean isVerbose() {
        return verbose;
    }

    /** @return path field. */
    public String getPath() {
        return path;
    }

    /** @return debug flag. */
    public boolean isDebug() {
        return debug;
    }
}
