// Stand-in for DialogSheet (com.marcoscg.dialogsheet), which no registry serves here: a bottom
// sheet with a title, a message, an optional custom view and a negative and a positive button,
// handing on to material's BottomSheetDialog. A button runs its listener, then closes the sheet.
package com.marcoscg.dialogsheet;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class DialogSheet {
    public interface OnPositiveClickListener {
        void onClick(View v);
    }

    public interface OnNegativeClickListener {
        void onClick(View v);
    }

    private final BottomSheetDialog dialog;
    private final TextView title, message;
    private final LinearLayout content;
    private final Button negative, positive;

    public DialogSheet(Context context) {
        dialog = new BottomSheetDialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 32, 48, 32);
        title = new TextView(context);
        title.setTextSize(20);
        message = new TextView(context);
        content = new LinearLayout(context);
        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        positive = new Button(context);
        negative.setVisibility(View.GONE);
        positive.setVisibility(View.GONE);
        buttons.addView(negative);
        buttons.addView(positive);
        layout.addView(title);
        layout.addView(message);
        layout.addView(content);
        layout.addView(buttons);
        dialog.setContentView(layout);
    }

    public DialogSheet setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public DialogSheet setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    public DialogSheet setView(View view) {
        content.removeAllViews();
        content.addView(view);
        return this;
    }

    public DialogSheet setPositiveButton(CharSequence text, final OnPositiveClickListener listener) {
        return button(positive, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public DialogSheet setNegativeButton(CharSequence text, final OnNegativeClickListener listener) {
        return button(negative, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    private DialogSheet button(Button button, CharSequence text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
