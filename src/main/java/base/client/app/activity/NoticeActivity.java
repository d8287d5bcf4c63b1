/*
 * Notice list screen: initViews shows each string of the notice_items array resource on its own
 * row, using the platform's one-line list layout, and onBackClick closes the screen.
 */
package base.client.app.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.jalsaro.tulingx.R;

/**
 * Lists the app's notices.
 */
public class NoticeActivity extends AppCompatActivity {
    protected ListView noticeListView;
    protected ImageView backButton;

    protected void onBackClick() {
        finish();
    }

    protected void initViews() {
        // The list view must be bound first. Rows follow the order of the array resource.
        noticeListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.notice_items)));
    }
}
