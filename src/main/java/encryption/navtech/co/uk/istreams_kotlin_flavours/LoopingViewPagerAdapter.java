package encryption.navtech.co.uk.istreams_kotlin_flavours;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class LoopingViewPagerAdapter extends PagerAdapter {

    /**
     * Starts empty, so the pager counts no pages until models are added.
     */
    private ArrayList<Object> models = new ArrayList<>();

    @Override
    public int getCount() {
        // Two extra pages wrap the ends, so 8 models give 10 pages. Empty models give 0, which
        // keeps instantiateItem from mapping into an empty list.
        return (models.size() == 0) ? 0 : models.size() + 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return false;
    }

    // actual number of items, when looping not taken in to account
    public int getRealCount() {
        return models.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final int virtualPosition = mapPagerPositionToModelPosition(position);
        // get the model at the mapped position
        Object model = models.get(virtualPosition);
        return model;
    }

    // models are given like <A, B, C, D, E, F, G, H>
    // mapped position needed will be like: <H, A, B, C, D, E, F, G, H, A>
    private int mapPagerPositionToModelPosition(int position) {
        // Position 0 and count+1 are the wrap copies. With 8 models, page 0 maps to index 7 and
        // page 9 to index 0.
        if (position == 0) {
            // negative moves back to H
            return getRealCount() - 1;
        } else if (position == getRealCount() + 1) {
            // too high moves back to A
            return 0;
        } else {
            // indices are 1 off = position - 1
            return position - 1;
        }
    }

}
