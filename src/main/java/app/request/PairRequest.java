/*
 * Task result that bundles three pairs of string lists and an enabled flag with the key, tag, type
 * and retry flag held by TaskResult.
 */
package app.request;

import androidx.core.util.Pair;

import java.util.List;

/**
 * Task result holding three pairs of string lists and a flag.
 * Extends TaskResult to define request key, tag, and type.
 */
public class PairRequest extends TaskResult {
    private Pair<List<String>, List<String>> pairA;
    private Pair<List<String>, List<String>> pairB;
    private Pair<List<String>, List<String>> pairC;
    private boolean enabled;
    /**
     * The pairs are stored in argument order: token becomes pairA, app becomes pairB and app2
     * becomes pairC. The references are kept as passed, so later changes to those lists show
     * through the getters.
     */
    public PairRequest(String list, String strings, RequestType type, boolean state, Pair<List<String>, List<String>> token, Pair<List<String>, List<String>> app, Pair<List<String>, List<String>> app2, boolean enabled) {
        super(list, strings, type, state);
        this.pairA = token;
        this.pairB = app;
        this.pairC = app2;
        this.enabled = enabled;
    }

    public Pair<List<String>, List<String>> getPairA() {
        return pairA;
    }

    public Pair<List<String>, List<String>> getPairB() {
        return pairB;
    }

    public Pair<List<String>, List<String>> getPairC() {
        return pairC;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
