package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One class serves several unrelated roles, chosen by constructor; data is an Object[] pool, a
 * list, or dialog params, so each method only works with the matching constructor.
 */
public final class DialogBuilder {

    public int index = 0;
    public final Object data;

    public DialogBuilder(E0.a_2 source, int index) {
        H0.q_2.d(source);
        this.data = source;
        this.index = index;
    }

    // Stores the entry only while the pool still has a free slot
    public void add(u.b_2 animator) {
        // Once the 256-slot array is full, further entries are silently dropped and index stops at
        // the array length.
        if (this.index < ((Object[]) this.data).length) {
            ((Object[]) this.data)[this.index] = animator;
            this.index++;
        }
    }

    public h.g_2 create() {
        // Only valid after the Context constructor, where data holds the dialog params and index
        // holds the resolved theme.
        h.c_2 params = (h.c_2) this.data;
        h.g_2 dialog = new h.g_2(params.a, this.index);
        View customTitle = params.e;
        h.f_2 controller = dialog.g;
        // A custom title view replaces both the title text and the icon; neither is applied when
        // one is set.
        if (customTitle != null) {
            controller.w = customTitle;
        } else {
            CharSequence title = params.d;
            if (title != null) {
                controller.d = title;
                TextView titleView = controller.u;
                // The controller's views may not exist yet, so the value is stored first and
                // pushed to the view only when present.
                if (titleView != null) {
                    titleView.setText(title);
                }
            }
            Drawable icon = params.c;
            if (icon != null) {
                controller.s = icon;
                ImageView iconView = controller.t;
                if (iconView != null) {
                    // The icon view is made visible here because it is only shown once an icon is
                    // actually supplied.
                    iconView.setVisibility(View.VISIBLE);
                    controller.t.setImageDrawable(icon);
                }
            }
        }
        String message = params.f;
        if (message != null) {
            controller.e = message;
            TextView messageView = controller.v;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        CharSequence positiveText = params.g;
        if (positiveText != null) {
            controller.c(DialogInterface.BUTTON_POSITIVE, positiveText, params.h);
        }
        CharSequence negativeText = params.i;
        if (negativeText != null) {
            controller.c(DialogInterface.BUTTON_NEGATIVE, negativeText, params.j);
        }
        // List setup runs only when an adapter was given, so the null check on the adapter below
        // never picks the fallback.
        if (params.l != null) {
            AlertController$RecycleListView listView = (AlertController$RecycleListView) params.b.inflate(controller.A, null);
            // Single-choice lists use one item layout and plain lists use the other.
            int itemLayout = params.o ? controller.B : controller.C;
            Object adapter = params.l;
            controller.x = adapter == null ? new h.e_2(params.a, itemLayout, android.R.id.text1, null) : (ListAdapter) adapter;
            controller.y = params.p;
            if (params.m != null) {
                listView.setOnItemClickListener(new h.b_2(params, controller));
            }
            if (params.o) {
                // Single-choice mode is set only when the choice flag is on, matching the layout
                // picked above.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            controller.f = listView;
        }
        EditText view = params.n;
        if (view != null) {
            controller.g_3 = view;
            // Supplying an input view clears this controller flag, so the view set here is used as
            // given.
            controller.h = false;
        }
        // Every built dialog is cancelable, also by touching outside, and starts with no cancel or
        // dismiss listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        m.o_2 keyListener = params.k;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }
        return dialog;
    }

    public DialogBuilder(Context context) {
        // The theme is resolved twice: first from 0, then that result is resolved again for the
        // wrapped context.
        int theme = h.g_2.f(context, 0);
        this.data = new h.c_2(new ContextThemeWrapper(context, h.g_2.f(context, theme)));
        this.index = theme;
    }

    // Mode 3 backs a fixed pool of 256 slots; any other mode wraps a single null entry
    public DialogBuilder(int i) {
        // Mode 3 leaves index at 0 so add() fills the pool from the start; other modes set index
        // to 1 for the one-element list.
        switch (i) {
            case 3:
                this.data = new Object[256];
                return;
            default:
                this.index = 1;
                this.data = Collections.singletonList(null);
                return;
        }
    }

    public DialogBuilder(ArrayList arrayList) {
        this.index = 0;
        this.data = arrayList;
    }

}
