/*
 * Wraps a platform Dialog built from one layout whose title, message, input and two buttons are
 * filled and shown by chained setters that each return this. Callers configure it with setTitle,
 * setMessage, setInput and the button setters, then call show. A button click hands this wrapper
 * to its listener, which can read getInputView or getTag and call dismiss itself.
 */
package com.calvovo.dss.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovo.common.view.InputText;
import com.calvovo.dss.R;

/**
 * The app's dialog: title, message, an optional input and two buttons, set up by chained calls.
 */
public class CustomDialog
{
    public interface CustomDialogListener
    {
        void onClick(CustomDialog dialog);
    }

    /**
     * The wrapped dialog; its content view is set once in the constructor, so every findViewById
     * below looks into that one layout.
     */
    final Dialog mDialog;
    /**
     * Free slot for caller data, read back with getTag, for example from a button listener.
     */
    Object mTag = null;

    public CustomDialog(Context context)
    {
        mDialog = new Dialog(context);
        // The platform requires window features to be requested before setContentView; the
        // transparent background below leaves only the layout's own drawing visible.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_custom);
        if (mDialog.getWindow() != null)
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public CustomDialog setTitle(int resId)
    {
        return setText(R.id.custom_dialog_title, mDialog.getContext().getString(resId));
    }

    public CustomDialog setMessage(int resId)
    {
        return setMessage(mDialog.getContext().getString(resId));
    }

    public CustomDialog setMessage(String message)
    {
        return setText(R.id.custom_dialog_message, message);
    }

    // Shows the input; 0 leaves the text or the hint empty.
    public CustomDialog setInput(int textId, int hintId)
    {
        Context context = mDialog.getContext();
        // A resource id of 0 becomes null, which setInput treats as no text or no hint.
        return setInput(textId != 0 ? context.getString(textId) : null,
                hintId != 0 ? context.getString(hintId) : null, null);
    }

    // Shows the input with its text and hint; the watcher (may be null) follows the typing.
    public CustomDialog setInput(String text, String hint, TextWatcher watcher)
    {
        InputText input = (InputText) mDialog.findViewById(R.id.custom_dialog_input);
        input.setText(text);
        input.setHint(hint);
        // Puts the cursor after the preset text, e.g. after 5 characters for "hello".
        if (text != null)
            input.setSelection(text.length());
        // Each call adds another watcher; watchers from earlier calls stay attached.
        if (watcher != null)
            input.addTextChangedListener(watcher);
        input.setVisibility(View.VISIBLE);
        return this;
    }

    // The input, or null when no input was set.
    public EditText getInputView()
    {
        EditText input = (EditText) mDialog.findViewById(R.id.custom_dialog_input);
        // Visibility is the only mark that setInput ran, since setInput is what makes the input
        // visible.
        return input.getVisibility() == View.VISIBLE ? input : null;
    }

    public CustomDialog setPositiveButton(int resId, CustomDialogListener listener)
    {
        return setButton(R.id.custom_dialog_positive, resId, listener);
    }

    public CustomDialog setNegativeButton(int resId, CustomDialogListener listener)
    {
        return setButton(R.id.custom_dialog_negative, resId, listener);
    }

    public CustomDialog setCancelable(boolean cancelable)
    {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public CustomDialog setTag(Object tag)
    {
        mTag = tag;
        return this;
    }

    public Object getTag()
    {
        return mTag;
    }

    public void show()
    {
        mDialog.show();
    }

    public void dismiss()
    {
        // The guard makes a second dismiss, e.g. from a listener after the dialog has already
        // closed, do nothing.
        if (mDialog.isShowing())
            mDialog.dismiss();
    }

    CustomDialog setText(int viewId, String text)
    {
        TextView view = (TextView) mDialog.findViewById(viewId);
        view.setText(text);
        // A null text hides the view with GONE, so it takes no space; any other text, even an
        // empty one, shows it.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        return this;
    }

    // A button without a listener closes the dialog.
    CustomDialog setButton(int viewId, int resId, final CustomDialogListener listener)
    {
        Button button = (Button) mDialog.findViewById(viewId);
        button.setText(resId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a listener the dialog stays open until the listener calls dismiss, which
                // lets it check the input first.
                if (listener != null)
                    listener.onClick(CustomDialog.this);
                else
                    dismiss();
            }
        });
        return this;
    }
}
