/*
 * Base class for the per-level info dialogs. onCreateDialog inflates the layout that a subclass
 * supplies and fills in the title, the quoted level title, the description text and the image for
 * the level taken from the fragment arguments. It then lets the subclass add buttons before it
 * builds the AlertDialog. The level is a zero-based index into both tables and into
 * LevelSelectionActivity.mLevelTitles, and it is shown to the user plus one.
 */
package eu.fenteno.learnaclock.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.fenteno.learnaclock.LevelSelectionActivity;
import eu.fenteno.learnaclock.base.R;

public abstract class AbstractLevelInfoDialog extends DialogFragment {

    /**
     * Description text per level, indexed by the zero-based level. There are 14 entries, so
     * getLevel() must stay within 0 to 13.
     */
    private static final int[] info_contents = {
        R.string.info_lvl_1,
        R.string.info_lvl_2,
        R.string.info_lvl_3,
        R.string.info_lvl_4,
        R.string.info_lvl_5,
        R.string.info_lvl_6,
        R.string.info_lvl_7,
        R.string.info_lvl_8,
        R.string.info_lvl_9,
        R.string.info_lvl_10,
        R.string.info_lvl_11,
        R.string.info_lvl_12,
        R.string.info_lvl_13,
        R.string.info_lvl_14
    };
    
    /**
     * Image per level, indexed the same way as info_contents. Some levels reuse a drawable, so the
     * two arrays must be kept in step by position.
     */
    private static final int[] info_images = { 
        R.drawable.info_img_1, 
        R.drawable.info_img_2, 
        R.drawable.info_img_3, 
        R.drawable.info_img_4, 
        R.drawable.info_img_5, 
        R.drawable.info_img_3, 
        R.drawable.info_img_5, 
        R.drawable.info_img_8, 
        R.drawable.info_img_9, 
        R.drawable.info_img_1, 
        R.drawable.info_img_4, 
        R.drawable.info_img_9, 
        R.drawable.info_img_1, 
        R.drawable.info_img_5
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(getLayout(), null);
        // Every subclass layout must contain all four ids. Only missing resources are caught, and
        // the fields after the failing one are then left unset.
        try {
            TextView title = (TextView) infoView.findViewById(R.id.info_level_title);
            // For example, level 2 is shown as 3 through the format argument of
            // R.string.info_level.
            title.setText(getResources().getString(R.string.info_level, (getLevel() + 1)));
            TextView title2 = (TextView) infoView.findViewById(R.id.info_level_title2);
            title2.setText("\"" + getResources().getString(LevelSelectionActivity.mLevelTitles[getLevel()]) + "\"");
            TextView content = (TextView) infoView.findViewById(R.id.info_level_content);
            content.setText(getResources().getString(info_contents[getLevel()]));
            ImageView image = (ImageView) infoView.findViewById(R.id.info_level_image);
            image.setImageResource(info_images[getLevel()]);
        } catch (Resources.NotFoundException e) {
            /* do nothing */
        }
        builder.setView(infoView);
        
        // Buttons are added after the view is set, so a subclass can read or change views in
        // infoView; LevelInfoDisabledDialog does this with its text.
        addButtons(builder, infoView);
        
        return builder.create();
    }

    protected abstract void addButtons(AlertDialog.Builder builder, View infoView);

    protected abstract int getLayout();

    /**
     * Missing arguments give level 0, and a Bundle without ARG_LEVEL also gives 0 through getInt's
     * default.
     */
    protected int getLevel() {
        Bundle args = getArguments();
        return args == null ? 0 : args.getInt(DialogArguments.ARG_LEVEL);
    }

}
