// Stand-in for the material-dialogs library (com.afollestad.materialdialogs, 0.6/0.7 API), which no
// registry serves in that version. Only what the app calls, built on android.app.Dialog.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialog of a title, then a custom view or a single-choice list, then a row of buttons
 * (negative, positive). The whole view exists once the dialog is built, so getCustomView and
 * getActionButton work before show().
 *
 * A button tap first calls the ButtonCallback; the positive button then hands the chosen list item
 * to the single-choice ListCallback (nothing is handed on while no item is chosen). Unless
 * autoDismiss(false) was set, the dialog then closes.
 */
public class MaterialDialog extends Dialog implements View.OnClickListener {
    private final Builder builder;
    private View customView;
    private ListView listView;
    private Button positiveButton;
    private Button negativeButton;
    private int selectedIndex;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        selectedIndex = builder.selectedIndex;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    private View createContentView() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(24), 0, dp(8));

        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            if (builder.titleColor != 0) {
                titleView.setTextColor(builder.titleColor);
            }
            titleView.setPadding(dp(24), 0, dp(24), dp(16));
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if (builder.customViewRes != 0) {
            FrameLayout frame = new FrameLayout(context);
            customView = LayoutInflater.from(context).inflate(builder.customViewRes, frame, false);
            frame.addView(customView);
            frame.setPadding(dp(24), 0, dp(24), 0);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(frame);
                root.addView(scrollView, bodyParams);
            } else {
                root.addView(frame, bodyParams);
            }
        } else if (builder.items != null) {
            listView = new ListView(context);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<CharSequence>(context,
                    android.R.layout.simple_list_item_single_choice, builder.items));
            if (selectedIndex >= 0 && selectedIndex < builder.items.length) {
                listView.setItemChecked(selectedIndex, true);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                }
            });
            root.addView(listView, bodyParams);
        }

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(dp(8), dp(8), dp(8), 0);
        negativeButton = createButton(context, builder.negativeText, builder.negativeColor);
        positiveButton = createButton(context, builder.positiveText, builder.positiveColor);
        buttonBar.addView(negativeButton);
        buttonBar.addView(positiveButton);
        root.addView(buttonBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private Button createButton(Context context, CharSequence text, int color) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (color != 0) {
            button.setTextColor(color);
        }
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {
            if (builder.callback != null) {
                builder.callback.onPositive(this);
            }
            if (builder.listCallbackSingleChoice != null && builder.items != null
                    && selectedIndex >= 0 && selectedIndex < builder.items.length) {
                View itemView = listView.getChildAt(selectedIndex - listView.getFirstVisiblePosition());
                builder.listCallbackSingleChoice.onSelection(this, itemView, selectedIndex,
                        builder.items[selectedIndex]);
            }
        } else if (v == negativeButton) {
            if (builder.callback != null) {
                builder.callback.onNegative(this);
            }
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    /**
     * The view inflated from customView's layout, or null without one.
     */
    public View getCustomView() {
        return customView;
    }

    public Button getActionButton(DialogAction which) {
        return which == DialogAction.POSITIVE ? positiveButton : negativeButton;
    }

    /**
     * Makes index the chosen item of the single-choice list.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (listView != null && index >= 0) {
            listView.setItemChecked(index, true);
        }
    }

    /**
     * Has no onNeutral, unlike the library's ButtonCallback, as this dialog has no neutral button.
     */
    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected int titleColor;
        protected int customViewRes;
        protected boolean wrapInScrollView;
        protected CharSequence[] items;
        protected int selectedIndex = -1;
        protected ListCallback listCallbackSingleChoice;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected int positiveColor;
        protected int negativeColor;
        protected ButtonCallback callback;
        protected boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        /**
         * The layout is inflated when the dialog is built; wrapInScrollView puts it in a
         * ScrollView.
         */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(int itemsRes) {
            items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        /**
         * selectedIndex starts chosen (none when it is -1); callback gets the chosen item when the
         * positive button is tapped.
         */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            listCallbackSingleChoice = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder positiveColor(int color) {
            positiveColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            negativeColor = color;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * With false, the buttons no longer close the dialog; the callback has to.
         */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
