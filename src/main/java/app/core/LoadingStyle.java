/*
 * The two ways of showing that something is loading: a progress bar or text.
 */
package app.core;

public enum LoadingStyle {
    ProgressBar,
    Text
}
