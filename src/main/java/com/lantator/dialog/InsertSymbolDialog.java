/*
 * Shows a grid of symbols read from the symbols string-array resource and passes the tapped one to
 * a callback. The symbols are loaded in the constructor, before onCreate builds the grid from
 * them. Tapping a symbol does not close the dialog; the cancel button does. If no callback was
 * set, taps do nothing.
 */
package com.lantator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lantator.R;

public class InsertSymbolDialog extends Dialog {

    private String[] unicodeSymbols;
    private InsertSymbolCallback callback;

    /**
     * Receives each tapped symbol string; the implementer decides where to insert it.
     */
    public interface InsertSymbolCallback{
        void insert(String unicodeSymbol);
    }

    public InsertSymbolDialog(Context context) {
        super(context);
        unicodeSymbols = context.getResources().getStringArray(R.array.symbols);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insertsymbol_dialog);
        GridView gw = (GridView) findViewById(R.id.gridView1);
        gw.setAdapter(new SymbolAdapter(unicodeSymbols));
        setTitle("Insert Symbol");
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * May be set or replaced at any time, because each click reads the field when it happens.
     */
    public void setCallback(InsertSymbolCallback cb){
        callback = cb;
    }

    private class SymbolAdapter extends BaseAdapter{

        private String[] symbols;

        public SymbolAdapter(String[] symbols){
           this.symbols = symbols;
        }

        public int getCount() {
            return symbols.length;
        }

        public Object getItem(int position) {
            return symbols[position];
        }

        public String getSymbolAt(int position){
            return symbols[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given, and rebinds the listener on every call so a recycled
         * button reports its current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.symbol_item,null);
            }
            Button b = (Button)convertView.findViewById(R.id.button);
            b.setText(getSymbolAt(position));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (callback != null){
                      callback.insert(getSymbolAt(position));
                  }
                }
            });

            return convertView;
        }
    }

}
