/*
 * Keeps a view clear of the system bars, display cutout and on-screen keyboard by turning window
 * insets into margins on its parent, then asking for a fresh inset pass so the new listener runs
 * straight away.
 */
package br.com.garvotor.app.systembars;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class SafeAreaInsets {
    private SafeAreaInsets() {}

    /**
     * On Android 15+ applies the system bar, display cutout and keyboard insets
     * as margins on the view's parent and consumes them there.
     */
    public static void apply(final View view) {
        // Older releases, and views whose parent is missing or isn't a View, are left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || !(view.getParent() instanceof View)) {
            return;
        }
        final View parent = (View) view.getParent();
        ViewCompat.setOnApplyWindowInsetsListener(parent, (v, insets) -> {
            final Insets safeArea = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            final Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            final ViewGroup.LayoutParams raw = v.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) raw;
                params.leftMargin = safeArea.left;
                params.topMargin = safeArea.top;
                params.rightMargin = safeArea.right;
                // Takes the larger value rather than the sum, so a 48px navigation bar under a
                // 300px keyboard gives 300, not 348.
                params.bottomMargin = Math.max(safeArea.bottom, keyboard.bottom);
                v.setLayoutParams(params);
            }
            // Children receive consumed insets, so they don't add the same space again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Without this request, the margins would only be set on the next inset dispatch.
        ViewCompat.requestApplyInsets(parent);
    }
}
