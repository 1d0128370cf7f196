/*
 * Wraps AlertDialog.Builder so callers chain a message and two buttons; show() then builds and
 * displays the dialog and can center the message text.
 */
package com.fentenix.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * SDK通用对话框：消息和确认、取消两个按钮.
 */
public class IpayCommonDialog {

    public static class Builder {

        private final AlertDialog.Builder builder;
        /**
         * Read only in show(); false keeps the platform's default message alignment.
         */
        private boolean                   messageCenter;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setMessageCenter(boolean messageCenter) {
            this.messageCenter = messageCenter;
            // Returns this so the setters chain in any order before show().
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog show() {
            // The message view exists only once the dialog is shown, so centering has to come
            // after builder.show().
            AlertDialog dialog = builder.show();
            if (messageCenter) {
                ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            return dialog;
        }
    }
}
