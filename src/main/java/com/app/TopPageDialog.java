/*
 * Shows a dialog that lists pages in a grid, with a row of category tabs and a text box that
 * filter it. The constructor builds the tabs, wires the back, delete and input controls, and calls
 * loadPages. That method reads the page data on a background task and sets up the adapter when it
 * finishes. Tab clicks and text edits both call the adapter's filter with the selected category
 * key and the current query. Tapping a grid item hands a URL built from that page's id to
 * AppController and dismisses the dialog.
 */
package com.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.PageGridAdapter;
import com.common.PageItem;
import com.utils.AppUtils;
import com.plus.fb.pro.R;

import java.util.ArrayList;

public class TopPageDialog extends Dialog implements TextWatcher, View.OnClickListener {
    ProgressDialog progressDialog;
    PageGridAdapter adapter;
    ArrayList<PageItem> pages = new ArrayList<>();

    /**
     * categoryKeys and categoryNames are parallel arrays: a tab's tag is its index into both, so
     * they must keep the same order and length (12 each).
     */
    String[] categoryKeys = ",top_users,brands,celebrities,athletes,sports-teams,politicians,movies,tv-shows,games,news,organizations" .split(",");
    String[] categoryNames = "All,Top Users,Brands,Celebrities,Athletes,Sports Teams,Politicians,Movies,TV-Shows,Games,News,Organizations" .split(",");
    /**
     * Starts at 0 to match the first tab, which the constructor marks as selected.
     */
    int selectedIndex = 0;

    String query = "";

    Dialog dialog;
    AppController controller;
    LinearLayout coverSlide;
    TextView selectedTab;
    GridView gridView;
    EditText inputField;

    public TopPageDialog(Context context) {
        super(context, R.style.Dialog2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.dialog_top_page);
        // Kept so the anonymous grid listener can dismiss this dialog.
        dialog = this;

        controller = AppController.getInstance();
        coverSlide = findViewById(R.id.cover_slide);

        for (int i = 0; i < categoryNames.length; i++){
            TextView textView = new TextView(getContext());
            textView.setText(categoryNames[i]);
            textView.setTextSize(16);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(20, 0, 20, 0);
            textView.setOnClickListener(this);
            // The first tab starts selected, with wider padding and the highlight colour that
            // onClick later moves between tabs.
            if (i == 0){
                textView.setPadding(30, 0, 30, 0);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.parseColor("#243c6d"));
                selectedTab = textView;
            }

            // The tab's index, read back in onClick to choose the category key.
            textView.setTag(i);

            coverSlide.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        ((TextView) findViewById(R.id.title)).setText("Top Fan Pages");
        findViewById(R.id.avatar).setVisibility(View.GONE);
        gridView = findViewById(R.id.grid);
        inputField = findViewById(R.id.input);
        inputField.addTextChangedListener(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
            }
        });

        loadPages();
    }

    public void loadPages(){
        // The adapter is created only in onPostExecute, so tab clicks and text edits rely on this
        // task having finished.
        new AsyncTask<Void, Void, Void>(){
            protected void onPreExecute() {
                super.onPreExecute();

                // The progress dialog cannot be cancelled and stays up until onPostExecute
                // dismisses it.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Loading ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread, and its result replaces the pages list that
                // onPostExecute passes to the new adapter.
                String pageData = AppUtils.readText(getContext(), "page_data");
                pages = AppUtils.fromJsonList(pageData, PageItem[].class);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                adapter = new PageGridAdapter(getContext(), pages);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the filtered grid, and the URL is built from that item's id.
                        String url ="https://m.facebook.com/" + adapter.getPage(position).getId();
                        AppController.getInstance().loadUrl(url);
                        dialog.dismiss();
                    }
                });
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        TextView textView = (TextView) view;
        
        selectedTab.setBackgroundColor(Color.TRANSPARENT);
        selectedTab.setTextColor(Color.WHITE);
        
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#243c6d"));
        
        selectedTab = textView;

        // Unboxes the Integer tag set in the constructor.
        selectedIndex = (int) view.getTag();
            
        // Scrolls back to the top so the new category is shown from its first item.
        gridView.smoothScrollToPosition(0);
        adapter.filter(categoryKeys[selectedIndex], "");
        // Detaching the watcher while clearing the box stops afterTextChanged from filtering a
        // second time, since the filter above already used an empty query.
        inputField.removeTextChangedListener(this);
        inputField.setText("");
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The query is kept together with selectedIndex, so both the tab and the text constrain
        // the grid.
        query = s.toString();
        adapter.filter(categoryKeys[selectedIndex], query);
    }
}
