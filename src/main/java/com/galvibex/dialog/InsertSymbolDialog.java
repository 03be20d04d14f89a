/*
 * Shows a grid of symbols read from a string array resource and reports each tapped symbol to an
 * optional listener. A tap does not close the dialog; only the cancel button does. The adapter
 * reuses recycled item views and rebinds both text and click handler for every position.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lantator.R;

public class InsertSymbolDialog extends AppCompatDialog {

    private String[] symbols;
    private SymbolSelectListener listener;

    public InsertSymbolDialog(final Context context) {
        super(context);
        // Symbols are read once when the dialog is built, before any layout exists.
        symbols = context.getResources().getStringArray(R.array.symbols);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insertsymbol_dialog);
        final GridView grid = (GridView) findViewById(R.id.gridView1);
        grid.setAdapter(new SymbolAdapter(symbols));
        setTitle("Insert Symbol");

        final Button closeDialog = (Button) findViewById(R.id.cancel);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

    }

    /**
     * Can be set or replaced at any time. Each click checks for null when it happens, so taps
     * before a listener is set do nothing.
     */
    public void setListener(final SymbolSelectListener listener) {
        this.listener = listener;
    }

    private class SymbolAdapter extends BaseAdapter {
        private String[] symbols;

        public SymbolAdapter(final String[] symbols) {
            this.symbols = symbols;
        }

        public int getCount() {
            return symbols.length;
        }

        public Object getItem(final int position) {
            return symbols[position];
        }

        public String getSymbol(final int position) {
            return symbols[position];
        }

        public long getItemId(final int position) {
            return position;
        }

        /**
         * A recycled view keeps its button but gets a fresh listener. A reused cell therefore
         * reports the symbol of its current position, not the one it showed before.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.symbol_item, null);
            }
            final Button button = (Button) convertView.findViewById(R.id.button);
            button.setText(getSymbol(position));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        listener.onSymbolSelected(getSymbol(position));
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Receives the exact string from the array, and the dialog stays open, so several symbols can
     * be inserted in a row.
     */
    public interface SymbolSelectListener {
        public abstract void onSymbolSelected(String symbol);
    }

}
