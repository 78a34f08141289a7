/*
 * A hook that BaseDialogFragment calls after initView with the created view and its dialog.
 */
package com.zensatra.common.widget.dialog;

import android.view.View;

public interface ViewHandlerListener {
    void convertView(View view, BaseDialogFragment<?> dialog);
}
