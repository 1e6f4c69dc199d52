// Stand-in for the material-dialogs library (com.afollestad.materialdialogs, 0.6/0.7 API), which no
// registry serves in that version: names a MaterialDialog button.
package com.afollestad.materialdialogs;

/**
 * Lacks the library's NEUTRAL.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
