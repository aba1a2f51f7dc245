package unnamed;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of a ViewPager as fragments that stay in the fragment manager, each tagged
 * "android:switcher:<pager id>:<position>". Subclasses give the count and the fragment of a page.
 */
public abstract class TabFragmentAdapter extends FragmentPagerAdapter {

    public TabFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
