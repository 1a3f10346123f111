package model;

/**
 * Which of a filter screen's filters an option belongs to.
 */
public enum FilterType {
    Filter1,
    Filter2,
    Filter3
}
