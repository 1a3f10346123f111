package app.data

/**
 * A menu entry of a group (an application or a group's feed, calendar, check-in...); the
 * application entries are signed with the head hash before they are opened.
 */
interface AppHashItem : MenuItem2
