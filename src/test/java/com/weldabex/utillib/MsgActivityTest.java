/*
 * Drives MsgActivity through Robolectric with intents built from its string extras and checks what
 * the screen shows and how its buttons end it. Callbacks reach the activity through
 * MsgActivity.ParamsRegistry via the MsgParamxIdx extra, and they append labels to the calls list,
 * so those tests check the order in which the activity fired them.
 */
package com.weldabex.utillib;

import static com.weldabex.utillib.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {
    private final List<String> calls = new ArrayList<>();

    private static ActivityController<MsgActivity> open(Intent i) {
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and isShown gives real answers.
        return Robolectric.buildActivity(MsgActivity.class, i).setup();
    }

    private static Intent message(String msg) {
        return new Intent(RuntimeEnvironment.getApplication(), MsgActivity.class).putExtra("msg", msg);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAMessage() {
        Application app = RuntimeEnvironment.getApplication();
        MsgActivity.show(app, "Hello");
        MsgActivity a = open(shadowOf(app).getNextStartedActivity()).get();
        assertEquals(app.getString(R.string.app_name), a.getTitle().toString());
        assertEquals("Hello", text(a, R.id.messageText));
        // A bare message hides the negative button, the choices, the float field and the checkbox.
        for (int id : new int[] {R.id.negativeButton, R.id.choiceGroup, R.id.floatValueLayout, R.id.checkBox})
            assertFalse(a.findViewById(id).isShown());
        click(a, "OK");
        assertTrue(a.isFinishing());

        MsgActivity.showResource(app, R.string.key_saved);
        assertEquals(app.getString(R.string.key_saved), shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
    }

    @Test
    public void theIntentShapesTheDialog() {
        MsgActivity a = open(message("<b>Bold</b> text").putExtra("titleResId", R.string.save).putExtra("title", "T")
                .putExtra("valPrompt", "Rate:").putExtra("floatVal", 1.5f).putExtra("floatFmt", "%.3f")
                .putExtra("choice0", "A").putExtra("choice1", "B").putExtra("choice2", "C").putExtra("sel_choice", 1)
                .putExtra("CheckBoxText", "Remember").putExtra("posBtnText", "Yes").putExtra("negBtnText", "No")
                .putExtra("CloseSysDlgs", true).putExtra("autoFinish", false)).get();
        // The msg extra is read as HTML, so the tags are dropped from the shown text, and
        // titleResId wins over title when both are given.
        assertEquals("Bold text", text(a, R.id.messageText));
        assertEquals("Save", a.getTitle().toString());
        assertEquals("Rate:", text(a, R.id.floatValuePrompt));
        // floatVal 1.5 formatted with floatFmt %.3f gives 1.500.
        assertEquals("1.500", text(a, R.id.floatValueInput));
        RadioGroup choices = a.findViewById(R.id.choiceGroup);
        assertEquals(3, choices.getChildCount());
        // sel_choice is a zero-based index: 1 checks the second of the three buttons made from
        // choice0 to choice2.
        assertEquals(choices.getChildAt(1).getId(), choices.getCheckedRadioButtonId());
        assertEquals("Remember", text(a, R.id.checkBox));
        assertTrue(a.findViewById(R.id.checkBox).isShown());
        assertEquals("Yes", text(a, R.id.positiveButton));
        assertEquals("No", text(a, R.id.negativeButton));
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        click(a, "Yes");
        // With autoFinish false, the positive button leaves the activity open.
        assertFalse(a.isFinishing());

        // With this titleResId the title extra is shown instead, and a null msg with no choice
        // extras hides the text and the choice group.
        a = open(message(null).putExtra("titleResId", 0x7f0e7fff).putExtra("title", "T")).get();
        assertEquals("T", a.getTitle().toString());
        assertFalse(a.findViewById(R.id.messageText).isShown());
        assertFalse(a.findViewById(R.id.choiceGroup).isShown());
    }

    @Test
    public void checkBoxIsKeptUnderItsPreferenceName() {
        // DontShowOptName shows the checkbox with the default dont_show_again label and stores its
        // state under that name.
        Intent i = message("m").putExtra("DontShowOptName", "skipIntro");
        MsgActivity a = open(i).get();
        CheckBox box = a.findViewById(R.id.checkBox);
        assertEquals(a.getString(R.string.dont_show_again), box.getText().toString());
        assertFalse(box.isChecked());
        box.setChecked(true);
        click(a, "OK");
        // Launching again with the same intent restores the ticked state saved when OK closed the
        // screen.
        assertTrue(((CheckBox) open(i).get().findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void callbacksRunFromTheRegistry() {
        // The six callbacks go in the order positive, negative, show, stop, choice, result, as
        // their labels show; the returned id links them to the intent.
        int id = MsgActivity.ParamsRegistry.register(c -> calls.add("positive"), c -> calls.add("negative"),
                c -> calls.add("show"), c -> calls.add("stop"), (g, checked) -> calls.add("choice"), null);
        ActivityController<MsgActivity> c = open(message("m").putExtra("MsgParamxIdx", id)
                .putExtra("choice0", "A").putExtra("choice1", "B"));
        MsgActivity a = c.get();
        assertTrue(a.findViewById(R.id.negativeButton).isShown());
        // The choice callback may fire more than once during setup, so duplicates are dropped and
        // only the first-seen order is checked: choices are set before show.
        assertEquals(Arrays.asList("choice", "show"), new ArrayList<>(new java.util.LinkedHashSet<>(calls)));
        calls.clear();
        click(a, "B");
        click(a, "Cancel");
        assertTrue(a.isFinishing());
        // Stopping runs the stop callback, and after it the registry entry is gone.
        c.pause().stop();
        assertEquals(Arrays.asList("choice", "negative", "stop"), calls);
        assertNull(MsgActivity.ParamsRegistry.get(id));
    }

    @Test
    public void aResultListenerKeepsTheDialogOpen() {
        int id = MsgActivity.ParamsRegistry.register(c -> calls.add("positive"), null, null, null, null,
                (ctx, request, result, data) -> calls.add("result " + request + " " + result));
        ActivityController<MsgActivity> c = open(message("m").putExtra("MsgParamxIdx", id));
        // With a result listener registered, the positive callback runs but the dialog stays open;
        // the entry also outlives recreate, so the new instance reaches the same callbacks.
        click(c.get(), "OK");
        assertFalse(c.get().isFinishing());
        c.recreate();
        MsgActivity a = c.get();
        Intent pick = new Intent(Intent.ACTION_PICK);
        a.startActivityForResult(pick, 7);
        // The result reaches the listener with request code 7 and RESULT_OK, which is -1.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        click(a, "OK");
        assertEquals(Arrays.asList("positive", "result 7 -1", "positive"), calls);
    }
}
