/*
 * A generic DialogFragment base. Subclasses supply a ready View or a layout id, then set it up in
 * initView and an optional viewHandler. The self type T lets the fluent setters return the
 * subclass, so calls chain before show(). Cancel settings are only stored by the setters and
 * applied in onViewCreated. show() uses the stored manager, so setFragmentManager must come first,
 * and it tags the fragment with the subclass's simple name.
 */
package com.zensatra.common.widget.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 对话框基类：布局为layoutRes()或layoutView()，创建后交给initView和viewHandler
 */
public abstract class BaseDialogFragment<T extends BaseDialogFragment<T>> extends DialogFragment {
    protected Context mContext;
    private FragmentManager mFragmentManager;
    private boolean mCancelableAll = true;
    private boolean mCancelableOutside = true;

    protected abstract int layoutRes();

    protected abstract View layoutView();

    protected abstract ViewHandlerListener viewHandler();

    public abstract void initView(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutView();
        // layoutView takes precedence; layoutRes is consulted only when layoutView returns null.
        return view != null ? view : inflater.inflate(layoutRes(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs before the handler, so convertView sees the view after the subclass has
        // set it up.
        initView(view);
        ViewHandlerListener handler = viewHandler();
        if (handler != null) {
            handler.convertView(view, this);
        }
        // Applied once, here, so setters must be called before the view exists; later calls only
        // change the fields.
        setCancelable(mCancelableAll);
        getDialog().setCanceledOnTouchOutside(mCancelableOutside);
    }

    //返回键是否可关闭
    @SuppressWarnings("unchecked")
    public T setCancelableAll(boolean cancelable) {
        mCancelableAll = cancelable;
        return (T) this;
    }

    //点击外部是否可关闭
    @SuppressWarnings("unchecked")
    public T setCancelableOutside(boolean cancelable) {
        mCancelableOutside = cancelable;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        return (T) this;
    }

    public void show() {
        show(mFragmentManager, getClass().getSimpleName());
    }
}
