/*
 * Robolectric tests of the chip widgets. They cover the virtual views that Chip's accessibility
 * delegate exposes, the close icon's description fallback, how the font callbacks update the text
 * and drawable, the outline provider, and how ChipGroup assigns ids, keeps a single checked chip,
 * and forwards hierarchy events.
 */
package app.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChipHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Laid out at 200 by 50 with a shown close icon and a non-null listener, the conditions under
     * which the close icon becomes a virtual view.
     */
    private Chip closableChip(String text) {
        Chip chip = new Chip(context);
        chip.setText(text);
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(v -> { });
        chip.layout(0, 0, 200, 50);
        return chip;
    }

    private static ArrayList<Integer> virtualViews(Chip chip) {
        ArrayList<Integer> ids = new ArrayList<>();
        ((ChipAccessibilityHelper) chip.getAccessibilityDelegate()).getVisibleVirtualViews(ids);
        return ids;
    }

    /**
     * View.NO_ID asks the provider for the chip's own node; any other id asks for that virtual
     * view's node.
     */
    private static AccessibilityNodeInfo node(Chip chip, int virtualViewId) {
        AccessibilityNodeProvider provider = chip.getAccessibilityDelegate().getAccessibilityNodeProvider(chip);
        return provider.createAccessibilityNodeInfo(virtualViewId);
    }

    @Test
    public void accessibilityExposesChipAndCloseIcon() {
        Chip chip = closableChip("Tag");
        chip.setCloseIconContentDescription("Remove tag");

        // Id 0 is the chip body and id 1 is the close icon; the host node lists both as children.
        assertEquals(Arrays.asList(0, 1), virtualViews(chip));
        assertEquals(2, node(chip, View.NO_ID).getChildCount());
        AccessibilityNodeInfo close = node(chip, 1);
        assertEquals("Remove tag", close.getContentDescription().toString());
        Rect bounds = new Rect();
        close.getBoundsInParent(bounds);
        // The close icon takes the right-hand 50 pixels of the 200-pixel-wide chip.
        assertEquals(new Rect(150, 0, 200, 50), bounds);
        assertTrue(close.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));
        AccessibilityNodeInfo body = node(chip, 0);
        assertEquals("", body.getContentDescription().toString());
        body.getBoundsInParent(bounds);
        assertTrue(bounds.isEmpty());
    }

    @Test
    public void accessibilityListsOnlyChipWithoutShownCloseIconOrListener() {
        Chip hidden = closableChip("Tag");
        hidden.setCloseIconVisible(false);
        Chip noListener = closableChip("Tag");
        noListener.setOnCloseIconClickListener(null);

        // Hiding the icon or clearing its listener each drop id 1 and leave only the body.
        assertEquals(Arrays.asList(0), virtualViews(hidden));
        assertEquals(Arrays.asList(0), virtualViews(noListener));
    }

    @Test
    public void closeIconDescriptionFallsBackToChipText() {
        // With no content description set, the close icon's description is the prefix "移除"
        // followed by the chip text.
        assertEquals("移除Tag", node(closableChip("Tag"), 1).getContentDescription().toString());
    }

    @Test
    public void fontCallbackForChipSetsTextAgainPendingTextFirst() {
        Chip chip = new Chip(context);
        chip.setText("Old");
        // A one-element array, so the anonymous watcher can increment a count that the test can
        // read.
        int[] sets = new int[1];
        chip.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { sets[0]++; }
        });

        // A retrieved font sets the text again even when nothing changed, which fires one text
        // change and keeps "Old".
        chip.fontCallback.onFontRetrieved(Typeface.DEFAULT_BOLD, false);
        assertEquals(1, sets[0]);
        assertEquals("Old", chip.getText().toString());

        // With pending text flagged, the next font callback applies that text in place of the
        // current one.
        chip.chipDrawable.hasPendingText = true;
        chip.chipDrawable.pendingText = "New";
        chip.fontCallback.onFontRetrieved(Typeface.DEFAULT_BOLD, false);
        assertEquals("New", chip.getText().toString());
    }

    @Test
    public void fontCallbackForDrawableMarksDoneAndRemeasures() {
        ChipContentDrawable drawable = new Chip(context).chipDrawable;
        drawable.pendingText = "Hello";

        // A synchronously resolved font leaves the load unfinished and the width at 0. The
        // asynchronous call below marks the load done and measures "Hello".
        drawable.fontCallback.onFontRetrieved(Typeface.DEFAULT_BOLD, true);
        assertFalse(drawable.fontLoadState.done);
        assertEquals(0, drawable.getIntrinsicWidth());

        drawable.fontCallback.onFontRetrieved(Typeface.DEFAULT_BOLD, false);
        assertTrue(drawable.fontLoadState.done);
        assertTrue(drawable.getIntrinsicWidth() > 0);
    }

    @Test
    public void fontCallbackForDrawableCountsFailedLoadAsDone() {
        ChipContentDrawable drawable = new Chip(context).chipDrawable;
        drawable.pendingText = "Hello";

        // A failed load also counts as done, so the pending text still gets measured.
        drawable.fontCallback.onFontRetrievalFailed(-3);
        assertTrue(drawable.fontLoadState.done);
        assertTrue(drawable.getIntrinsicWidth() > 0);
    }

    @Test
    public void outlineIsDrawablesRoundedRect() {
        Chip chip = new Chip(context);
        chip.chipDrawable.setBounds(0, 0, 100, 40);
        Outline outline = new Outline();

        chip.getOutlineProvider().getOutline(chip, outline);
        Rect rect = new Rect();
        assertTrue(outline.getRect(rect));
        assertEquals(new Rect(0, 0, 100, 40), rect);
        // The radius is half the 40-pixel height, giving fully rounded ends.
        assertEquals(20f, outline.getRadius(), 0f);
    }

    @Test
    public void outlineIsTransparentBeforeChipHasDrawable() {
        Chip chip = new Chip(context);
        // Without a drawable the provider only sets alpha to 0, leaving the outline transparent.
        chip.chipDrawable = null;
        Outline outline = new Outline();

        chip.getOutlineProvider().getOutline(chip, outline);
        assertEquals(0f, outline.getAlpha(), 0f);
    }

    @Test
    public void groupGivesIdsChecksAndTracksAddedChips() {
        ChipGroup group = new ChipGroup(context);
        Chip first = new Chip(context);
        first.setChecked(true);
        Chip second = new Chip(context);
        // A preset id is kept, while first gets a generated id once it is added.
        second.setId(42);

        group.addView(first);
        group.addView(second);
        assertNotEquals(View.NO_ID, first.getId());
        assertEquals(42, second.getId());
        // A chip checked before it is added becomes the group's checked chip.
        assertEquals(first.getId(), group.getCheckedChipId());

        second.setChecked(true);
        // Checking second unchecks first, since the group keeps one checked chip.
        assertFalse(first.isChecked());
        assertEquals(42, group.getCheckedChipId());

        group.removeView(first);
        // Once removed, first is no longer tracked, so checking it changes neither second nor the
        // group.
        first.setChecked(true);
        assertTrue(second.isChecked());
        assertEquals(42, group.getCheckedChipId());
    }

    @Test
    public void groupPassesEventsToPreviousListener() {
        ChipGroup group = new ChipGroup(context);
        ArrayList<String> events = new ArrayList<>();
        // The group still calls a listener set here, once per add and once per remove, in order.
        group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { events.add("added"); }
            @Override public void onChildViewRemoved(View parent, View child) { events.add("removed"); }
        });
        Chip chip = new Chip(context);

        group.addView(chip);
        group.removeView(chip);
        assertEquals(Arrays.asList("added", "removed"), events);
    }
}
