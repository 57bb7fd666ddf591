package com.lorrelio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.lorrelio.R;

/**
 * Spinner whose first row is a hint, so "nothing chosen" is position 0. Listeners get the position
 * less one (-1 for the hint), and setSelection(index + 1) picks an item. It draws a floating label
 * above a chosen item and an error message below.
 */
public class MaterialSpinner extends AppCompatSpinner {

    private CharSequence hint;
    private CharSequence floatingLabelText;
    private CharSequence error;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textSpace;

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hint may come from the layout as android:hint.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        hint = a.getText(0);
        a.recycle();

        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textSpace = (int) (textPaint.getTextSize() * 1.5f);
        // Room above for the label and below for the error.
        setPadding(getPaddingLeft(), getPaddingTop() + textSpace, getPaddingRight(), getPaddingBottom() + textSpace);
        setWillNotDraw(false);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HintAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint row is reported as -1.
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    public void setHint(@StringRes int resId) {
        hint = getContext().getText(resId);
        SpinnerAdapter adapter = getAdapter();
        if (adapter instanceof HintAdapter) {
            ((HintAdapter) adapter).notifyDataSetChanged();
        }
    }

    public void setFloatingLabelText(@StringRes int resId) {
        floatingLabelText = getContext().getText(resId);
        invalidate();
    }

    public CharSequence getError() {
        return error;
    }

    /**
     * A null error clears the message.
     */
    public void setError(CharSequence error) {
        this.error = error;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (floatingLabelText != null && getSelectedItemPosition() > 0) {
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.lighter_text));
            canvas.drawText(floatingLabelText.toString(), getPaddingLeft(), textPaint.getTextSize(), textPaint);
        }
        if (error != null) {
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.error));
            canvas.drawText(error.toString(), getPaddingLeft(), getHeight() - textPaint.getTextSize() / 3, textPaint);
        }
    }

    /**
     * Puts the hint in front of the caller's rows; row i of this adapter is row i - 1 of the
     * caller's.
     */
    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? hint : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        @Override
        public int getViewTypeCount() {
            // Spinner accepts adapters with one view type only.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // The hint's view is ignored for recycling, so it is never reused for an item.
            return position == 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_item, parent);
            }
            return adapter.getView(position - 1, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            }
            return adapter.getDropDownView(position - 1, convertView, parent);
        }

        private View hintView(int layout, ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setText(hint);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.lighter_text));
            return view;
        }
    }
}
