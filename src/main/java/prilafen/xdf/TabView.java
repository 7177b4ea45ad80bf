/*
 * A tab view that centers one image, which shows drawable while the tab is selected and nodrawable
 * otherwise.
 */
package prilafen.xdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabView extends LinearLayout {

    ImageView imageView;

    public TabView(Context context, int nodrawable, int drawable) {
        super(context);


        // 图片
        imageView = new ImageView(context);
        StateListDrawable statedrawable = new StateListDrawable();

        // The selected entry is added first because StateListDrawable uses the first matching
        // state, and a selected tab is normally also enabled.
        statedrawable.addState(SELECTED_STATE_SET, this.getResources()
                .getDrawable(drawable));
        statedrawable.addState(ENABLED_STATE_SET, this.getResources()
                .getDrawable(nodrawable));
        imageView.setImageDrawable(statedrawable);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // 设置该View居中
        setGravity(Gravity.CENTER);
        addView(imageView);
    }


}
