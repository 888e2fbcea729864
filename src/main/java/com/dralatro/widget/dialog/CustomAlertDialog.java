/*
 * Dialog assembled by its Builder. Setters record the title, image, message, progress, and up to
 * three button texts with listeners. create() inflates the shared layout, fills or hides each part
 * by view id, and remembers the inflated view. The dialog's setMessage and setProgress then edit
 * that remembered view through the same Builder, so they act only after create() has run. A button
 * click calls its listener first and then dismisses. A progress of -1 means no bar, and a custom
 * content view takes the place of the message and the bar.
 */
package com.dralatro.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralatro.tutor.phone.R;
import com.dralatro.widget.numberprogressbar.NumProgressBar;
import com.dralatro.widget.res.layout.RennetecLayout;

/**
 * Built only through Builder because the constructors are protected. The layout comes from
 * RennetecLayout and is addressed by fixed view ids.
 */
public class CustomAlertDialog extends Dialog {

    /**
     * create() uses the constructor without a theme, so this one is reached only from subclasses
     * or the same package.
     */
    protected CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CustomAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Updates a dialog that has already been created. It forces the content area visible, writes
     * the text back into the builder, then shows the scroll view with the text, or hides it for
     * null or empty text. It does nothing while the builder has no inflated view.
     */
    public void setMessage(Builder builder, String mesage) {
        View contentView = builder.getContentView();
        if (contentView != null) {
            LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.dralatro_dialog_content);
            layout.setVisibility(View.VISIBLE);
            builder.setMessage(mesage);
            if (!TextUtils.isEmpty(mesage)) {
                // These message views are looked up by id, so they must still be in the layout,
                // which a custom content view in create() may have replaced.
                contentView.findViewById(R.id.dralatro_dialog_content_scrollview).setVisibility(View.VISIBLE);
                ((TextView) contentView.findViewById(R.id.dralatro_dialog_content_message_textview)).setText(mesage);
            } else {
                contentView.findViewById(R.id.dralatro_dialog_content_scrollview).setVisibility(View.GONE);
            }
        }
    }

    /**
     * For progress 42, the bar shows 42 of 100 and the label ends in "42%", because %% prints a
     * literal percent sign. A value of -1 hides only the bar row and leaves the content area and
     * message as they are.
     */
    public void setProgress(Builder builder, int progress) {
        View contentView = builder.getContentView();
        if (contentView != null) {
            builder.setProgress(progress);
            if (progress != -1) {
                LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.dralatro_dialog_content);
                layout.setVisibility(View.VISIBLE);
                View parent = contentView.findViewById(R.id.dralatro_dialog_content_barlayout);
                parent.setVisibility(View.VISIBLE);
                NumProgressBar bar = (NumProgressBar) contentView.findViewById(R.id.dralatro_dialog_content_numberprogressbar);
                // The maximum is fixed at 100, so progress reads as a percentage.
                bar.setMax(100);
                bar.setProgress(progress);
                String str = String.format("正在下载:%1$d%%", progress);
                ((TextView) contentView.findViewById(R.id.dralatro_dialog_content_textview)).setText(str);
            } else {
                View parent = contentView.findViewById(R.id.dralatro_dialog_content_barlayout);
                parent.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Holds the settings until create(), and each setter returns this for chaining. The int
     * overloads resolve resources through context, so context must be non-null.
     */
    public static class Builder {
        private Context context;
        private String positiveButtonText;
        private String neutralButtonText;
        private String negativeButtonText;
        private String message;
        private String title;
        /**
         * -1 is the sentinel for no progress bar, and it is also the default.
         */
        private int progress = -1;
        /**
         * Caller-supplied view that replaces message and progress, separate from mContentView
         * below.
         */
        private View contentView;
        private Drawable drawable;
        /**
         * Layout inflated by the latest create(), read back by the dialog's setMessage and
         * setProgress; it is null until create() runs.
         */
        private View mContentView;
        /**
         * Set the Dialog image from resource
         *
         * @param resID
         * @return
         */
        public Builder setImage(int resID) {
            drawable = context.getResources().getDrawable(resID);
            return this;
        }

        public Builder setImage(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        /**
         * Set the Dialog message from String
         *
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the String cast needs a plain string resource,
            // because styled text is not a String.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Set the Dialog title from resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }


        public Builder setPositiveButton(int positiveButtonText, final DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, final DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, final DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralButtonText,
                                        final DialogInterface.OnClickListener listener) {
            this.neutralButtonText = (String) context.getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * The String overload has a different name from the int one, setNeutralButton, so callers
         * passing text must use this name.
         */
        public Builder setNeutalButton(String neutralButtonText,
                                       final DialogInterface.OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Listener invoked when the positive button of the dialog is pressed.
         */
        DialogInterface.OnClickListener positiveButtonClickListener;

        /**
         * Listener invoked when the negative button of the dialog is pressed.
         */
        DialogInterface.OnClickListener negativeButtonClickListener;

        /**
         * Listener invoked when the neutral button of the dialog is pressed.
         */
        DialogInterface.OnClickListener neutralButtonClickListener;

        public View getContentView() {
            return mContentView;
        }

        /**
         * Create the custom dialog
         */
        public CustomAlertDialog create() {
            // A new dialog each call, so create() may run again on the same Builder; mContentView
            // then points at the newest layout.
            final CustomAlertDialog dialog = new CustomAlertDialog(context);
            // Window features must be requested before any content is added, so this must come
            // before addContentView or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Outside touches and the back key do not cancel it; a button with a listener, or a
            // call to dismiss(), closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            // Stored before anything is filled in, so later calls to setMessage and setProgress on
            // the dialog reach this same view.
            View layout = RennetecLayout.getLayout(context);
            mContentView = layout;
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            // set the dialog title
            ((TextView) layout.findViewById(R.id.dralatro_dialog_title)).setText(title);
            // A null drawable hides the image view instead of leaving an empty frame.
            if (drawable != null){
                layout.findViewById(R.id.dralatro_dialog_image).setVisibility(View.VISIBLE);
                ((ImageView) layout.findViewById(R.id.dralatro_dialog_image)).setImageDrawable(drawable);
            } else {
                layout.findViewById(R.id.dralatro_dialog_image).setVisibility(View.GONE);
            }
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.dralatro_dialog_ok))
                        .setText(positiveButtonText);
                // A button with text but no listener gets no click handler from this code, so
                // tapping it neither reports nor dismisses.
                if (positiveButtonClickListener != null) {
                    layout.findViewById(R.id.dralatro_dialog_ok)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The listener runs before dismiss(), and the which value lets
                                    // a listener shared by several buttons tell which one fired.
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.dralatro_dialog_ok).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.dralatro_dialog_cancel))
                        .setText(negativeButtonText);
                // Same pattern as the positive button, reported as BUTTON_NEGATIVE.
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R.id.dralatro_dialog_cancel)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                    dialog.dismiss();
                                }
                            });
                }

            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.dralatro_dialog_cancel).setVisibility(
                        View.GONE);
            }

            // The neutral button follows the same rules and is hidden when no text was set.
            if (neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.dralatro_dialog_neutral))
                        .setText(neutralButtonText);
                if (neutralButtonClickListener != null) {
                    layout.findViewById(R.id.dralatro_dialog_neutral)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    neutralButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_NEUTRAL);
                                    dialog.dismiss();
                                }
                            });

                }
            } else {
                layout.findViewById(R.id.dralatro_dialog_neutral).setVisibility(
                        View.GONE);
            }

            // 假如要设置自定义的对话框内容，就不会有进度条，也不会有message消息
            if (contentView != null) {
                // A second create() takes the view from the previous dialog's layout first.
                if (contentView.getParent() != null)
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                // Existing children of the content area are removed, and the custom view is added
                // at full width and height.
                layout.findViewById(R.id.dralatro_dialog_content).setVisibility(View.VISIBLE);
                ((LinearLayout) layout.findViewById(R.id.dralatro_dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dralatro_dialog_content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
            } else if (TextUtils.isEmpty(message) && progress == -1) {
                LinearLayout contentLayout = ((LinearLayout) layout.findViewById(R.id.dralatro_dialog_content));
                contentLayout.setVisibility(View.GONE);
            } else {
                // Message and bar are shown independently, so message "Update?" with progress 0
                // shows both, with the bar at 0 of 100.
                LinearLayout contentLayout = ((LinearLayout) layout.findViewById(R.id.dralatro_dialog_content));
                contentLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(message)) {
                    layout.findViewById(R.id.dralatro_dialog_content_scrollview).setVisibility(View.VISIBLE);
                    ((TextView) layout.findViewById(R.id.dralatro_dialog_content_message_textview)).setText(message);
                } else {
                    layout.findViewById(R.id.dralatro_dialog_content_scrollview).setVisibility(View.GONE);
                }
                // 如果progress为-1，就不设置maxprogress和progress的值
                if (progress != -1) {
                    layout.findViewById(R.id.dralatro_dialog_content_barlayout).setVisibility(View.VISIBLE);
                    NumProgressBar bar = (NumProgressBar) layout.findViewById(R.id.dralatro_dialog_content_numberprogressbar);
                    bar.setMax(100);
                    bar.setProgress(progress);
                    String str = String.format("正在下载:%1$d%%", progress);
                    ((TextView) layout.findViewById(R.id.dralatro_dialog_content_textview)).setText(str);
                } else {
                    layout.findViewById(R.id.dralatro_dialog_content_barlayout).setVisibility(View.GONE);
                }
            }

            dialog.setContentView(layout);
            return dialog;
        }
    }

}
