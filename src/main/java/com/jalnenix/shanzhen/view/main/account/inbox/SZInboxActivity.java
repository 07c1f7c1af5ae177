/*
 * Shows the inbox as a list. onCreate binds a ListView to an SZInboxAdapter and registers the
 * activity itself for item clicks. onCreateCustomToolBar adds the toolbar_button layout to the
 * toolbar, sets the title, hides the right button and makes navigation close the screen.
 */
package com.jalnenix.shanzhen.view.main.account.inbox;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenix.shanzhen.R;
import com.jalnenix.shanzhen.extern.base.SZBaseActivity;
import com.jalnenix.shanzhen.view.main.account.inbox.adapter.SZInboxAdapter;

import ezy.ui.view.BadgeButton;

public class SZInboxActivity extends SZBaseActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private SZInboxAdapter mAdapter;
    private TextView toolbarTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_szinbox);

        // 初始化
        mListView = (ListView) findViewById(R.id.content_listView);
        // The activity itself is the click listener, so taps go to onItemClick below.
        mListView.setOnItemClickListener(this);

        // The adapter gets this activity as its context.
        mAdapter = new SZInboxAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onCreateCustomToolBar(Toolbar toolbar) {
        super.onCreateCustomToolBar(toolbar);
        toolbar.showOverflowMenu();
        // Inflating into the toolbar attaches toolbar_button as its child, which is why
        // toolbar_title and right_bar can be found on the toolbar next.
        getLayoutInflater().inflate(R.layout.toobar_button, toolbar);
        toolbarTitleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitleView.setText("消息中心");
        BadgeButton rightMenuButton = (BadgeButton) toolbar.findViewById(R.id.right_bar);
        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the title stays where
        // it is.
        rightMenuButton.setVisibility(View.INVISIBLE);
        // The navigation icon finishes the activity, returning to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
