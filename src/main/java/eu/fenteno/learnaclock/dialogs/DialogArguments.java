/*
 * Bundle keys shared by the dialogs for level, layout, help order, rating attempt and starred
 * flag.
 */
package eu.fenteno.learnaclock.dialogs;

public interface DialogArguments {

    String ARG_LEVEL = "ARG_LVL";

    String ARG_LAYOUT = "ARG_LAYOUT";

    String ARG_DIALOG_ORDER = "ARG_DLG_ORDER";

    String ARG_RATING_TRY = "ARG_RATING_TRY";

    String ARG_STARRED = "ARG_STARRED";
}
