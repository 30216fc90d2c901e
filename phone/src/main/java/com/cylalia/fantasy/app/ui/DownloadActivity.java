/*
 * A screen with a toolbar and a two-tab pager. Both fragments are made in onCreate and held in
 * fields, and the adapter swaps in the ones the fragment manager restores after a re-creation, so
 * finish() reaches the download fragment the pager shows. The caller starts it with launch and
 * gets RESULT_OK whichever way the screen closes, by the up arrow or by the back key, since both
 * end in finish().
 */
package com.cylalia.fantasy.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cylalia.fantasy.R;

/**
 * "My watch faces": two tabs, the finished downloads (MyDownloadFragment) and the user's DIY
 * faces (MyDiyFragment). Leaving it hands the deleted downloads on to be sent to the cloud list
 * and answers RESULT_OK, so the caller refreshes its list.
 */
public class DownloadActivity extends AppCompatActivity {

    /**
     * Replaced in instantiateItem and read by finish(), so it must hold the fragment on screen,
     * not a new instance the pager never showed.
     */
    private MyDownloadFragment mDownloadFragment;
    private MyDiyFragment mDiyFragment;

    /**
     * requestCode comes back in the caller's onActivityResult together with RESULT_OK.
     */
    public static void launch(int requestCode, Activity activity) {
        activity.startActivityForResult(new Intent(activity, DownloadActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_my_watch_faces);
        }

        mDownloadFragment = new MyDownloadFragment();
        mDiyFragment = new MyDiyFragment();
        ViewPager viewpager = findViewById(R.id.viewpager);
        // The fragments are made before the adapter is set, since getItem hands them out directly.
        viewpager.setAdapter(new Adapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewpager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Every way out passes here: the deleted ids are kept for the cloud list, and the caller
        // is told to refresh.
        mDownloadFragment.sendDelRequest();
        // The result must be set before super.finish(), or the caller would get the default
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        super.finish();
    }

    private class Adapter extends FragmentPagerAdapter {

        Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment for the position, so after a
            // re-creation the fields come from instantiateItem instead.
            return position == 0 ? mDownloadFragment : mDiyFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a re-creation the pager hands back the fragments it restored; keep those.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof MyDownloadFragment) {
                mDownloadFragment = (MyDownloadFragment) fragment;
            } else if (fragment instanceof MyDiyFragment) {
                mDiyFragment = (MyDiyFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // getItem and getPageTitle treat every position but 0 as the DIY tab.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_title_my_download : R.string.tab_title_my_diy);
        }
    }
}
