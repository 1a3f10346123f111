package app.contacts;

/**
 * The main screen's saved state: its navigation stack, titles and drawer flags (see ScreenState).
 */
public class NavigationState extends ScreenState {
}
