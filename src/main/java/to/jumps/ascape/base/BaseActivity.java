package to.jumps.ascape.base;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import to.jumps.ascape.R;

/**
 * Common base for the account screens: a toolbar with a back button and a full-screen loading
 * overlay, both looked up in the subclass layout.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Call after setContentView. The layout must hold a view with id toolbar. The back icon goes
     * through onBackPressed, so a subclass override is honoured.
     */
    protected void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The subclass layout must hold loading_overlay; it is looked up on every call.
     */
    protected void showLoadingOverlay() {
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
    }

    protected void hideLoadingOverlay() {
        findViewById(R.id.loading_overlay).setVisibility(View.GONE);
    }
}
