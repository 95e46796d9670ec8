/*
 * Stand-in for the SDK's view hooks that instrumented onClick/onLongClick methods call; it only
 * records each call (its arguments, in order) so tests can check them.
 */
package io.embrace.android.embracesdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ViewSwazzledHooks {

    private ViewSwazzledHooks() {
    }

    public static final class OnClickListener {
        public static final List<Object[]> CALLS = new ArrayList<>();

        private OnClickListener() {
        }

        public static void _preOnClick(View.OnClickListener onClickListener, View view) {
            CALLS.add(new Object[]{onClickListener, view});
        }
    }

    public static final class OnLongClickListener {
        public static final List<Object[]> CALLS = new ArrayList<>();

        private OnLongClickListener() {
        }

        public static void _preOnLongClick(View.OnLongClickListener onLongClickListener, View view) {
            CALLS.add(new Object[]{onLongClickListener, view});
        }
    }
}
