/*
 * Chains help pages together. Each instance shows one layout, and its forward button creates a new
 * instance for the next layout in currentOrder, passing the order, the level and that layout
 * through the arguments. The order begins at a chosen page and lists the remaining pages in table
 * order. When the next entry is the level-info layout, a GlobalLevelInfoDialog for the stored
 * level is shown instead. show() starts the chain from the first entry of the order.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import eu.fenteno.learnaclock.base.R;

public class GlobalHelpDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "GlobalHelpDialog";

    private static final int[] helpDialogLayouts = { R.layout.help_global1, R.layout.help_global2, R.layout.info_level_part1 };
    /**
     * Layout ids in display order. It is either built by initOrders or taken from the previous
     * page's arguments.
     */
    private int currentOrder[];

    /**
     * Carried along the chain so the final level-info page shows the right level.
     */
    private int level;

    /**
     * Gives show() an order even when no arguments are set; with start index 0 this is the plain
     * table order.
     */
    public GlobalHelpDialog() {
        /* initialize with defaults */
        initOrders(0);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null, since it is read right away.
        level = args.getInt(DialogArguments.ARG_LEVEL);
        int[] o = args.getIntArray(DialogArguments.ARG_DIALOG_ORDER);
        if (o != null) {
            this.currentOrder = o;
        } else {
            // An unknown or absent ARG_LAYOUT maps to index 0, which falls back to table order.
            int startDialogIdx = findLayoutIndex(args.getInt(DialogArguments.ARG_LAYOUT), helpDialogLayouts);
            initOrders(startDialogIdx);
        }
    }

    /**
     * For example, start index 1 gives help_global2, help_global1, info_level_part1, and index 0
     * leaves the table order unchanged. startDialogIdx must lie within the table.
     */
    private void initOrders(int startDialogIdx) {
        this.currentOrder = new int[helpDialogLayouts.length];
        this.currentOrder[0] = helpDialogLayouts[startDialogIdx];
        int j = 1;
        for (int i = 0; i < helpDialogLayouts.length; i++) {
            if (i != startDialogIdx) {
                this.currentOrder[j] = helpDialogLayouts[i];
                j++;
            }
        }
    }

    public void show(FragmentManager fragmentManager) {
        // The instance calling show() is not itself displayed; it only creates and shows the page
        // for the first entry.
        findAndShow(fragmentManager, currentOrder[0], false);
    }

    private boolean isLast(int layout) {
        return currentOrder[currentOrder.length - 1] == layout;
    }

    private void findAndShow(FragmentManager fragmentManager, int currentLayout, boolean next) {
        // The current page is located by value. When next is true the index moves forward by one,
        // so the current layout must not be the last entry. onCreateDialog ensures this by giving
        // the last page no forward button.
        int idx = findLayoutIndex(currentLayout, currentOrder);
        if (next) {
            idx++;
        }
        DialogFragment fd;

        // The level-info page is recognised as the last table entry, wherever it sits in the
        // order.
        if (this.currentOrder[idx] == helpDialogLayouts[helpDialogLayouts.length - 1]) {
            fd = new GlobalLevelInfoDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(DialogArguments.ARG_LEVEL, level);
            fd.setArguments(bundle);
        } else {
            fd = new GlobalHelpDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(DialogArguments.ARG_LAYOUT, currentOrder[idx]);
            bundle.putInt(DialogArguments.ARG_LEVEL, level);
            // Passing the order along keeps later pages from rebuilding it and from restarting at
            // a different page.
            bundle.putIntArray(DialogArguments.ARG_DIALOG_ORDER, currentOrder);
            fd.setArguments(bundle);
        }
        // The new page is shown under tag HELP, and the current dialog closes on its own after the
        // button click.
        fd.show(fragmentManager, "HELP");
    }

    private int findLayoutIndex(int layout, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (layout == order[i]) {
                return i;
            }
        }
        // A layout that is not found gives 0, the same result as a match at the first entry.
        return 0;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(getLayout(), null);
        builder.setView(infoView);

        // The last page gets only an OK button that closes it; every other page gets forward and
        // close.
        if (isLast(getLayout())) {
            builder.setPositiveButton(R.string.btn_ok,
                    null);
        } else {
            builder.setPositiveButton(R.string.btn_forward,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment manager is read at click time, from where this fragment is
                        // attached at that moment.
                        findAndShow(getFragmentManager(), getLayout(), true);
                    }
                });
            builder.setNegativeButton(R.string.btn_close,
                null);
        }
        return builder.create();
    }

    /**
     * This needs arguments. Pages created by findAndShow always carry ARG_LAYOUT.
     */
    private int getLayout() {
        return getArguments().getInt(DialogArguments.ARG_LAYOUT);
    }
}
