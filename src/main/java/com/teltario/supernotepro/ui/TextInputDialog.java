/*
 * Shows a text prompt with a title, an optional message, one text field and OK and Cancel buttons.
 * OK passes the entered text to the validator: a result of 0 dismisses the dialog, and any other
 * value clears the field and becomes the hint resource. Cancel, or the back key, cancels it.
 */
package com.teltario.supernotepro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.supernotepro.R;

public final class TextInputDialog extends Dialog implements View.OnClickListener {
   private final InputValidator validator;

   public TextInputDialog(Context context, int titleResId, int msgResId, String hint, boolean isPwd, boolean onlyNumPwd, InputValidator validator) {
      super(context, android.R.style.Theme_Holo_Light_Dialog);
      this.setCancelable(true);
      this.setContentView(R.layout.text);
      this.setTitle(titleResId);
      this.validator = validator;
      // A message id of 0 hides the message view instead of setting its text.
      if(msgResId == 0) {
         this.findViewById(R.id.text_msg).setVisibility(View.GONE);
      } else {
         ((TextView)this.findViewById(R.id.text_msg)).setText(msgResId);
      }

      TextView edit = (TextView)this.findViewById(R.id.text_text);
      if(hint != null) {
         edit.setHint(hint);
      }

      // isPwd wins when both flags are set; with neither, the layout's own input type is kept.
      if(isPwd) {
         edit.setInputType(129);
      } else if(onlyNumPwd) {
         edit.setInputType(2);
      }

      ((Button)this.findViewById(R.id.okBtn)).setOnClickListener(this);
      ((Button)this.findViewById(R.id.cancelBtn)).setOnClickListener(this);
   }

   @Override
   public final void onClick(View v) {
      if(v.getId() == R.id.okBtn) {
         TextView textView = (TextView)this.findViewById(R.id.text_text);
         String text = textView.getText().toString();
         // The validator must not be null; it is consulted only when OK is tapped.
         int error = this.validator.validate(text);
         if(error == 0) {
            this.dismiss();
         } else {
            textView.setText("");
            textView.setHint(error);
         }
      } else {
         // Any other clicked view, which here can only be Cancel, cancels the dialog.
         this.cancel();
      }

   }
}
