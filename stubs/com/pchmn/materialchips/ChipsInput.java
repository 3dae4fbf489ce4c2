// Stand-in for pchmn's MaterialChipsInput ChipsInput (not served by any registry): keeps the selected chips, shows them, and picks new ones from a filterable list.
package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChipsInput extends LinearLayout {

    private final List<ChipInterface> selected = new ArrayList<>();
    private final LinearLayout chipsRow;
    private final AutoCompleteTextView editText;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(HORIZONTAL);
        scroll.addView(chipsRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new AutoCompleteTextView(context);
        editText.setThreshold(1);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
            editText.setHint(a.getText(0));
            a.recycle();
        }
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Suggestion suggestion = (Suggestion) parent.getItemAtPosition(position);
                addChip(suggestion.chip);
                editText.setText("");
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds a chip unless one with the same label and info is already selected. */
    public void addChip(String label, String info) {
        addChip(new SimpleChip(label, info));
    }

    public void addChip(ChipInterface chip) {
        for (ChipInterface c : selected) {
            if (same(c.getLabel(), chip.getLabel()) && same(c.getInfo(), chip.getInfo())) {
                return;
            }
        }
        selected.add(chip);
        chipsRow.addView(makeChipView(chip));
    }

    /** Removes every selected chip whose info equals info. */
    public void removeChipByInfo(String info) {
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (same(selected.get(i).getInfo(), info)) {
                selected.remove(i);
                chipsRow.removeViewAt(i);
            }
        }
    }

    public List<? extends ChipInterface> getSelectedChipList() {
        return Collections.unmodifiableList(new ArrayList<>(selected));
    }

    /** The chips offered as the user types; picking one adds it. */
    public void setFilterableList(List<? extends ChipInterface> list) {
        List<Suggestion> suggestions = new ArrayList<>();
        for (ChipInterface chip : list) {
            suggestions.add(new Suggestion(chip));
        }
        editText.setAdapter(new ArrayAdapter<Suggestion>(getContext(),
                android.R.layout.simple_dropdown_item_1line, suggestions));
    }

    private View makeChipView(final ChipInterface chip) {
        TextView view = new TextView(getContext());
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setText(chip.getLabel() + "  \u00d7");
        view.setContentDescription(chip.getLabel());
        // tapping a chip removes it
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = selected.indexOf(chip);
                if (index >= 0) {
                    selected.remove(index);
                    chipsRow.removeViewAt(index);
                }
            }
        });
        return view;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static class SimpleChip implements ChipInterface {
        private final String label;
        private final String info;

        SimpleChip(String label, String info) {
            this.label = label;
            this.info = info;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getInfo() {
            return info;
        }
    }

    // ArrayAdapter filters and shows items by toString()
    private static class Suggestion {
        final ChipInterface chip;

        Suggestion(ChipInterface chip) {
            this.chip = chip;
        }

        @Override
        public String toString() {
            return chip.getLabel();
        }
    }
}
