/*
 * Lists blacklisted words and lets the user add the word typed in the input field. The database
 * object is created in onCreateView, opened in onStart and closed in onStop. The adapter is
 * rebuilt on each onStart and its cursor is closed in onStop, so both are usable only between
 * those two callbacks.
 */
package com.milera.twain;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

public class BlacklistFragment extends ListFragment implements View.OnClickListener {
    EditText wordInput;
    private ImageView addButton;
    BlacklistAdapter blacklistAdapter;
    TimeZoneDatabase blacklistManager;

    @Override
    public void onClick(View v) {
        String word = wordInput.getText().toString();
        // Empty input is ignored. After the insert, the adapter requeries with the new word so the
        // list shows it.
        if(!word.isEmpty()) {
            blacklistManager.insertBlacklistEntry(word);
            blacklistAdapter.requery(word);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blacklist, container, false);

        wordInput = view.findViewById(R.id.edittext_add_word);
        addButton = view.findViewById(R.id.image_add);

        wordInput.addTextChangedListener(new BlacklistTextWatcher(this));
        addButton.setOnClickListener(this);

        blacklistManager = new TimeZoneDatabase(getActivity());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        blacklistManager.open();
        blacklistAdapter = new BlacklistAdapter(this);
        getListView().setAdapter(blacklistAdapter);
        // On a restart, any text still in the input scrolls the new adapter to entries matching
        // that prefix.
        String prefix = wordInput.getText().toString();
        if (!prefix.isEmpty())
            blacklistAdapter.scrollToPrefix(prefix);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cursor is closed before the database it reads from.
        blacklistAdapter.closeCursor();
        blacklistManager.close();
    }

}
