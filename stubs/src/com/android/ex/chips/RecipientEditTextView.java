// Stand-in for the Android recipient chips library (com.android.ex.chips), not the library itself: the recipients text field with chips.
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text field of recipients. Each finished recipient is its destination followed by the
 * tokenizer's separator (", " with an Rfc822Tokenizer), the destination and comma covered by a
 * DrawableRecipientChip drawn as a chip.
 * <p>
 * A recipient is finished when submitItem is called (it takes the token at the end of the text,
 * e.g. the destination just appended), when a suggestion is picked, when a comma or a new line is
 * typed after it, or when the field loses focus. A typed token becomes a chip only if the
 * validator accepts it; otherwise it is replaced by the validator's fixText, and vanishes when
 * that is empty. Backspace right after a chip (or after its separator) removes the whole chip,
 * and a chip whose text is partly deleted is removed whole; each removed chip is reported to the
 * OnRemoveChipListener.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    public interface OnRemoveChipListener {
        void onChipRemove(DrawableRecipientChip chip);
    }

    private Tokenizer tokenizer;
    private OnRemoveChipListener chipRemoveListener;
    /** The suggestion being completed, between convertSelectionToString and replaceText. */
    private RecipientEntry selectedEntry;
    /** Set while this view rewrites its own text, so a typed separator is not acted on again. */
    private boolean editing;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new Rfc822Tokenizer());
        addTextChangedListener(new ChipWatcher());
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        tokenizer = t;
        super.setTokenizer(t);
    }

    public void setChipRemoveListener(OnRemoveChipListener listener) {
        chipRemoveListener = listener;
    }

    /**
     * The chips in the order they stand in the text.
     */
    public DrawableRecipientChip[] getRecipients() {
        final Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    public void submitItem(String name, String destination) {
        submitItem(name, destination, null, null);
    }

    public void submitItem(String name, String destination, Uri photoThumbnailUri) {
        submitItem(name, destination, photoThumbnailUri, null);
    }

    /**
     * Turns the token at the end of the text (callers append the destination first) into a chip
     * for this recipient; with no token there, the chip is added at the end.
     */
    public void submitItem(String name, String destination, Uri photoThumbnailUri, byte[] photoBytes) {
        RecipientEntry entry = new RecipientEntry(name, destination, photoThumbnailUri, photoBytes);
        Editable text = getText();
        int end = text.length();
        int after = replaceWithChip(tokenStart(text, end), end, entry);
        setSelection(after);
        dismissDropDown();
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedEntry = selectedItem instanceof RecipientEntry ? (RecipientEntry) selectedItem : null;
        return super.convertSelectionToString(selectedItem);
    }

    /**
     * A picked suggestion replaces the token being typed with its chip.
     */
    @Override
    protected void replaceText(CharSequence text) {
        RecipientEntry entry = selectedEntry;
        selectedEntry = null;
        if (entry == null || !TextUtils.equals(text, entry.getDestination())) {
            super.replaceText(text);
            return;
        }
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int after = replaceWithChip(tokenStart(editable, end), tokenEnd(editable, end), entry);
        setSelection(after);
    }

    /**
     * Finishes every typed token: valid ones become chips, the others are fixed by the validator.
     */
    @Override
    public void performValidation() {
        Editable text = getText();
        int end = text.length();
        while (end > 0) {
            int start = tokenStart(text, end);
            commitTypedToken(start, Math.min(end, tokenizer.findTokenEnd(text, start)));
            end = start - 1;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && removeChipBeforeCursor()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        // Soft keyboards delete with deleteSurroundingText rather than a DEL key event.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && removeChipBeforeCursor()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    /**
     * When only separators stand between the last chip and the cursor, deletes that chip with
     * its separator.
     */
    private boolean removeChipBeforeCursor() {
        Editable text = getText();
        int cursor = getSelectionStart();
        if (cursor <= 0 || cursor != getSelectionEnd()) {
            return false;
        }
        DrawableRecipientChip last = null;
        int lastEnd = -1;
        for (DrawableRecipientChip chip : getRecipients()) {
            int end = text.getSpanEnd(chip);
            if (end <= cursor && end > lastEnd) {
                last = chip;
                lastEnd = end;
            }
        }
        if (last == null) {
            return false;
        }
        for (int i = lastEnd; i < cursor; i++) {
            if (!isSeparator(text.charAt(i))) {
                return false;
            }
        }
        int deleteEnd = cursor;
        while (deleteEnd < text.length() && text.charAt(deleteEnd) == ' ') {
            deleteEnd++;
        }
        text.delete(text.getSpanStart(last), deleteEnd);
        return true;
    }

    /**
     * Validates the typed token in [start, end) (ignored when a chip lies there) and makes it a
     * chip, or replaces it with the validator's fixText, deleting it when that is empty.
     *
     * @return the position after the rewritten text, or -1 when nothing was rewritten
     */
    private int commitTypedToken(int start, int end) {
        Editable text = getText();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        if (start >= end || text.getSpans(start, end, DrawableRecipientChip.class).length > 0) {
            return -1;
        }
        String token = text.subSequence(start, end).toString();
        Validator validator = getValidator();
        if (validator != null && !validator.isValid(token)) {
            CharSequence fixed = validator.fixText(token);
            if (TextUtils.isEmpty(fixed)) {
                int deleteEnd = end;
                if (deleteEnd < text.length() && text.charAt(deleteEnd) == ',') {
                    deleteEnd++;
                }
                while (deleteEnd < text.length() && text.charAt(deleteEnd) == ' ') {
                    deleteEnd++;
                }
                replace(text, start, deleteEnd, "");
                return start;
            }
            if (!validator.isValid(fixed)) {
                replace(text, start, end, fixed);
                return start + fixed.length();
            }
            token = fixed.toString();
        }
        return replaceWithChip(start, end, new RecipientEntry(token, token, null, null));
    }

    /**
     * Replaces [start, end) (and a separator right after it) with the entry's destination, ended
     * by the tokenizer, and covers the destination and its comma with a chip.
     *
     * @return the position after the inserted text
     */
    private int replaceWithChip(int start, int end, RecipientEntry entry) {
        Editable text = getText();
        if (end < text.length() && text.charAt(end) == ',') {
            end++;
        }
        while (end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        String terminated = tokenizer.terminateToken(entry.getDestination()).toString();
        int chipLength = terminated.length();
        while (chipLength > 0 && Character.isWhitespace(terminated.charAt(chipLength - 1))) {
            chipLength--;
        }
        DrawableRecipientChip chip = new DrawableRecipientChip(entry, loadPhoto(entry), chipMaxWidth());
        SpannableStringBuilder chipped = new SpannableStringBuilder(terminated);
        chipped.setSpan(chip, 0, chipLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        replace(text, start, end, chipped);
        return start + terminated.length();
    }

    private void replace(Editable text, int start, int end, CharSequence with) {
        boolean wasEditing = editing;
        editing = true;
        try {
            text.replace(start, end, with);
        } finally {
            editing = wasEditing;
        }
    }

    /**
     * Start of the token that ends at end, never inside or before a chip that ends before it.
     */
    private int tokenStart(Editable text, int end) {
        int start = tokenizer.findTokenStart(text, end);
        for (DrawableRecipientChip chip : text.getSpans(0, end, DrawableRecipientChip.class)) {
            int chipEnd = text.getSpanEnd(chip);
            if (chipEnd <= end && chipEnd > start) {
                start = chipEnd;
            }
        }
        while (start < end && text.charAt(start) == ' ') {
            start++;
        }
        return start;
    }

    /**
     * End of the token the cursor is in, never inside a chip after it.
     */
    private int tokenEnd(Editable text, int cursor) {
        int end = Math.max(cursor, Math.min(text.length(), tokenizer.findTokenEnd(text, cursor)));
        for (DrawableRecipientChip chip : text.getSpans(cursor, text.length(), DrawableRecipientChip.class)) {
            int chipStart = text.getSpanStart(chip);
            if (chipStart >= cursor && chipStart < end) {
                end = chipStart;
            }
        }
        return end;
    }

    private int chipMaxWidth() {
        int width = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
        return width > 0 ? width : 0;
    }

    private Bitmap loadPhoto(RecipientEntry entry) {
        try {
            byte[] bytes = entry.getPhotoBytes();
            if (bytes != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            Uri uri = entry.getPhotoThumbnailUri();
            if (uri != null) {
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                if (in != null) {
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            // No photo to draw: the chip shows the name alone.
        }
        return null;
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == ' ';
    }

    private void notifyChipRemoved(DrawableRecipientChip chip) {
        if (chipRemoveListener != null) {
            chipRemoveListener.onChipRemove(chip);
        }
    }

    /**
     * Finds the chips an edit removed or cut into, and acts on a typed comma or new line.
     */
    private class ChipWatcher implements TextWatcher {
        private final List<DrawableRecipientChip> touched = new ArrayList<>();
        private int separatorAt = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (count > 0 && s instanceof Spanned) {
                touched.addAll(Arrays.asList(((Spanned) s).getSpans(start, start + count,
                        DrawableRecipientChip.class)));
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            separatorAt = -1;
            if (!editing && before == 0 && count == 1) {
                char c = s.charAt(start);
                if (c == ',' || c == '\n') {
                    separatorAt = start;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            int typedSeparator = separatorAt;
            separatorAt = -1;
            List<DrawableRecipientChip> chips = new ArrayList<>(touched);
            touched.clear();
            for (DrawableRecipientChip chip : chips) {
                int start = s.getSpanStart(chip);
                int end = s.getSpanEnd(chip);
                if (start >= 0) {
                    String expected = tokenizer.terminateToken(chip.getEntry().getDestination()).toString().trim();
                    if (end > start && TextUtils.equals(s.subSequence(start, end), expected)) {
                        continue;
                    }
                    // Part of the chip was deleted: the rest goes too, with the space after it.
                    s.removeSpan(chip);
                    while (end < s.length() && s.charAt(end) == ' ') {
                        end++;
                    }
                    replace(s, start, end, "");
                }
                notifyChipRemoved(chip);
            }
            if (typedSeparator >= 0 && typedSeparator < s.length()) {
                // The typed separator is dropped; the token before it gets the chip's own.
                replace(s, typedSeparator, typedSeparator + 1, "");
                int after = commitTypedToken(tokenStart(s, typedSeparator), typedSeparator);
                if (after >= 0) {
                    setSelection(after);
                }
            }
        }
    }
}
