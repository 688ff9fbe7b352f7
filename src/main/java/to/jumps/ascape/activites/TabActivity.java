/*
 * Hosts two tabs in one content container, with a blurred background image that the shown
 * fragments can set. Selecting a tab clears the fragment back stack, blanks the title, shows the
 * progress bar and replaces the container; opening a collection adds one back-stack entry, which
 * Back, the toolbar arrow or a tab reselection pops. Fragments reach the toolbar, title, progress
 * bar and blur view through the public getters and setters. Nothing here hides the progress bar;
 * this class only makes it visible.
 */
package to.jumps.ascape.activites;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import to.jumps.ascape.R;
import to.jumps.ascape.callback.BlurInterface;
import to.jumps.ascape.fragments.CollectionListFragment;
import to.jumps.ascape.fragments.PagerFragment;
import to.jumps.ascape.widgets.TabView;

/**
 * The main screen: an Explore tab with the featured pager and a Collections tab with the
 * collection list, over a blurred background of the current cover.
 */
public class TabActivity extends AppCompatActivity implements BlurInterface {

    /**
     * The background is shrunk by this factor and stretched back by the ImageView, which blurs it.
     */
    private static final int BLUR_FACTOR = 16;

    private Toolbar toolbar;
    private TextView tvTitle;
    private ImageView ivBlur;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBlur = (ImageView) findViewById(R.id.iv_blur);
        progressBar = findViewById(R.id.progress_bar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is off because tvTitle shows the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow goes through onBackPressed, so it pops an open collection before
                // leaving the activity.
                onBackPressed();
            }
        });

        TabView tabView = (TabView) findViewById(R.id.tabs);
        tabView.setTabSelectedListener(new TabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int id) {
                showTab(id);
            }

            @Override
            public void onTabUnselected(int id) {
            }

            @Override
            public void onTabReselected(int id) {
                // Tapping Collections again leaves an open collection for the list.
                onBackPressed();
            }
        });
        tabView.setSelectedTab(R.id.tab_explore);
    }

    private void showTab(int id) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with the inclusive flag pops every entry, and the immediate form does so
        // before the replace below, so Back afterwards leaves the activity instead of reopening a
        // collection.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        tvTitle.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // Any id other than Explore gets the collection list.
        Fragment fragment = id == R.id.tab_explore ? PagerFragment.newInstance(null) : new CollectionListFragment();
        fm.beginTransaction().replace(R.id.tab_content, fragment).commit();
    }

    /**
     * Opens a collection's pager in place of the list; Back returns to the list.
     */
    public void switchCollectionFragment(Fragment fragment) {
        progressBar.setVisibility(View.VISIBLE);
        // Unlike showTab, this keeps the back stack, so popping restores the replaced list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tab_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // One pop per press: an open collection goes back to its list and its title is cleared;
        // with an empty stack the activity handles Back as usual.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            tvTitle.setText("");
        } else {
            super.onBackPressed();
        }
    }

    public View getProgressBar() {
        return progressBar;
    }

    public ImageView getBlur() {
        return ivBlur;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public void setBackButton() {
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.btn_back));
    }

    public void setNoBackButton() {
        toolbar.setNavigationIcon(null);
    }

    @Override
    public void setBlur(String backgroundURL, final ImageView ivBackgroundImage) {
        // The image loads asynchronously; only a completed load reaches showBlurred, so after a
        // failed load the previous background stays.
        ImageLoader.getInstance().loadImage(backgroundURL, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showBlurred(loadedImage, ivBackgroundImage);
            }
        });
    }

    public void setBlur(int drawable, ImageView ivBackgroundImage) {
        // A resource that cannot be decoded gives null, which showBlurred ignores.
        showBlurred(BitmapFactory.decodeResource(getResources(), drawable), ivBackgroundImage);
    }

    private void showBlurred(Bitmap bitmap, ImageView target) {
        if (bitmap == null) {
            return;
        }
        // A 1080x1920 cover becomes 67x120, since 1080/16 is 67 in integer division; the max keeps
        // images under 16 pixels from reaching zero size. A null target draws into the activity's
        // own blur view.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_FACTOR),
                Math.max(1, bitmap.getHeight() / BLUR_FACTOR), true);
        (target != null ? target : ivBlur).setImageBitmap(small);
    }
}
