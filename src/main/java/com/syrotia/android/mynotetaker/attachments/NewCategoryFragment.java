/*
 * Shows a dialog for naming a new category and flags, as the user types, a name that matches an
 * existing one regardless of case. newInstance stores the existing names in upper case in the
 * arguments. onCreate reads them back, and the text watcher compares the upper-cased input against
 * them. Save and Cancel call the listener from setListener, which must be set before either button
 * is pressed, then dismiss the dialog.
 */
package com.syrotia.android.mynotetaker.attachments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrotia.android.mynotetaker.R;

import java.util.ArrayList;
import java.util.List;

public class NewCategoryFragment extends DialogFragment {

    private List<String> categoryNames;
    /**
     * Being transient and outside the arguments, it is not carried into a recreated fragment and
     * must be set again on the new instance.
     */
    private transient CategoryDialogListener listener;

    public static NewCategoryFragment newInstance(ArrayList<String> categoryNames) {

        NewCategoryFragment f = new NewCategoryFragment();

        // Upper-casing here and on each keystroke makes the check case-insensitive. An existing
        // "Work" is stored as "WORK", so typing "work" shows the indicator.
        ArrayList<String> upperCaseCategoryNames = new ArrayList<>();
        for (String categoryName : categoryNames) {
            upperCaseCategoryNames.add(categoryName.toUpperCase());
        }

        // Supply the upper case category names as an argument.
        Bundle args = new Bundle();
        args.putStringArrayList("CategoryNames", upperCaseCategoryNames);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.new_cat_dialog, container, false);

        final EditText newCat = v.findViewById(R.id.new_cat_name);
        final TextView duplicateIndicator = v.findViewById(R.id.duplicateInd);

        newCat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Null when no arguments were supplied; the indicator is then left unchanged.
                if (null != categoryNames) {
                    duplicateIndicator.setVisibility((categoryNames.contains(s.toString().toUpperCase())) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button save = v.findViewById(R.id.saveNewCatBtn);
        Button cancel = v.findViewById(R.id.cancelNewCatBtn);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is passed exactly as typed. A duplicate only shows the indicator and
                // does not stop the save.
                listener.onSave(newCat.getText().toString());
                dismiss();
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so categoryNames is set before the watcher can fire.
        if (null != getArguments()) {
            categoryNames = getArguments().getStringArrayList("CategoryNames");
        }
    }

    public void setListener(CategoryDialogListener listener) {
        this.listener = listener;
    }

    public interface CategoryDialogListener {
        void onCancel();
        void onSave(String newCategoryName);
    }
}
