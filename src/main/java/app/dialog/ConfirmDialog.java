/*
 * Confirmation dialog with a message and two buttons; each button runs its optional listener and
 * then dismisses the dialog. The layout is inflated into BaseDialog's frame, and initViews binds
 * the views after that.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.res.ids.LayoutIds2;
import app.res.ids.ResIds;

public class ConfirmDialog extends BaseDialog {


    public View.OnClickListener rightListener;
    public View.OnClickListener leftListener;

    /**
     * The caller's listener runs before dismiss, so it still sees the dialog open; a null listener
     * simply closes it.
     */
    public View.OnClickListener rightClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rightListener != null)
                rightListener.onClick(view);
            dismiss();
        }
    };
    public View.OnClickListener leftClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (leftListener != null)
                leftListener.onClick(view);
            dismiss();
        }
    };



    /**
     * Read only in initViews, which the constructor calls while this is false; to hide the right
     * button later, set this and call initViews again.
     */
    public boolean rightButtonHidden = false;
    public View leftButton;
    public View rightButton;
    public TextView messageView;

    public ConfirmDialog(Context context,
                         String message,
                         View.OnClickListener leftListener,
                         View.OnClickListener rightListener) {
        super(context);
        rightButtonHidden = false;
        // Must come before initViews, because its lookups find views only after this inflate.
        setContentView(LayoutIds2.confirmDialog);

        this.leftListener = leftListener;
        this.rightListener = rightListener;

        initViews();
        messageView.setText(message);
    }

    public final void initViews() {
        leftButton = this.findViewById(ResIds.confirmLeftButton);
        rightButton = this.findViewById(ResIds.confirmRightButton);
        messageView = this.findViewById(ResIds.confirmMessage);

        leftButton.setOnClickListener(leftClickHandler);
        rightButton.setOnClickListener(rightClickHandler);

        if (rightButtonHidden)
            rightButton.setVisibility(View.GONE);
        else
            rightButton.setVisibility(View.VISIBLE);
    }
}
