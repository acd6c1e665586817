/*
 * A dialog-style activity configured entirely through Intent extras: title, message, an optional
 * numeric prompt, up to sixteen radio choices, a check box and button labels. Callbacks cannot
 * travel inside an Intent, so callers register them in ParamsRegistry and pass the returned id as
 * the "MsgParamxIdx" extra. onCreate and onRestoreInstanceState look the id up,
 * onSaveInstanceState keeps it across recreation, and onStop drops the entry once the activity is
 * finishing. Button clicks save the check box, run their callback and finish unless autoFinish is
 * off, which a result callback forces.
 */
package com.weldabex.utillib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MsgActivity extends AppCompatActivity {

    public static class ParamsRegistry {
        /**
         * Ids start at 1, so 0, the default of getIntExtra, means that no callbacks were
         * registered.
         */
        private final static AtomicInteger paramsCtr = new AtomicInteger(1);
        private final static SparseArray<DialogParams> paramsById = new SparseArray<>();
        /**
         * Called from onStop once the dialog is finishing, so each id lives only as long as its
         * dialog.
         */
        static void remove(int id) { paramsById.delete(id); }
        static DialogParams get(int id) { return paramsById.get(id); }

        /**
         * Keeps the callbacks, any of them null, under the next id, which the caller puts in the
         * "MsgParamxIdx" extra.
         */
        public static int register(ActionCallback positive, ActionCallback negative, ActionCallback onShow,
                ActionCallback onStop, RadioGroup.OnCheckedChangeListener checkedChange, ResultCallback result) {
            DialogParams params = new DialogParams();
            params.positive = positive;
            params.negative = negative;
            params.onShow = onShow;
            params.onStop = onStop;
            params.checkedChange = checkedChange;
            params.result = result;
            int id = paramsCtr.getAndIncrement();
            paramsById.put(id, params);
            return id;
        }
    }


    public interface ActionCallback {
        void onAction(MsgActivity context);
    }

    public interface ResultCallback {
        void onResult(MsgActivity ctx, int requestCode, int resultCode, Intent data);
    }

    private ActionCallback positiveAction = null;
    private static class DialogParams {
        MsgActivity.ActionCallback positive;
        MsgActivity.ActionCallback negative;
        ActionCallback onShow;
        ActionCallback onStop;
        RadioGroup.OnCheckedChangeListener checkedChange;
        ResultCallback result;

        DialogParams() {
            positive = null;
            negative = null;
            onShow = null;
            onStop = null;
            checkedChange = null;
            result = null;
        }
    }


    private ActionCallback negativeAction = null;
    private ActionCallback showAction = null;
    private ActionCallback stopAction = null;
    private static final String dontShowOptNameKey = "DontShowOptName";
    private static final String checkBoxTextKey = "CheckBoxText";
    private static final String closeSysDialogsKey = "CloseSysDlgs";
    private String prefKey = null;
    private static SharedPreferences prefs = null;
    private static Resources resources = null;

    /**
     * Falls back to the resources of the application context when the cached field is null.
     */
    public static Resources appResources() { return resources == null ? AppUtil.getAppContext2().getResources() : resources; }

    private boolean closeSystemDialogs = false;
    private boolean autoFinish = true;
    private int paramsIndex;
    private ResultCallback resultListener = null;

    private void saveCheckBoxState() {
        // The state is stored under the caller-supplied preference key, and only when such a key
        // was given in the Intent.
        if (prefKey != null) {
            CheckBox cb = findViewById(R.id.checkBox);
            prefs.edit().putBoolean(prefKey, cb.isChecked()).apply();
        }
    }

    public static void showResource(Context ctx, int strId) {
        String msg = appResources().getString(strId);
        MsgActivity.show(ctx, msg);
    }

    public static void show(Context ctx, String msg) {
        Intent i = new Intent(ctx, MsgActivity.class);
        // NO_HISTORY keeps this dialog out of the back stack once the user leaves it. Only the
        // message is set, so the dialog shows one positive button and no callbacks.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("msg", msg);
        ctx.startActivity(i);
    }


    protected void  attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result listener runs before the superclass handling.
        if (resultListener != null)
            resultListener.onResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void    onClickNegative(View view) {
        // The check box is saved before the callback runs, so the callback already sees the stored
        // preference.
        saveCheckBoxState();
        if (negativeAction != null)
            negativeAction.onAction(this);
        if (autoFinish)
            finish();
    }

    public void    onClickPositive(View view) {
        saveCheckBoxState();
        if (positiveAction != null)
            positiveAction.onAction(this);
        if (autoFinish)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(ThemeManager.isNightMode() ? StyleRes.darkTheme : StyleRes.lightTheme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.msgDialog);
        if (prefs == null)
            prefs = getSharedPreferences(MsgActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // These views stay hidden unless an extra or a registered callback asks for them below.
        findViewById(R.id.negativeButton).setVisibility(View.GONE);
        findViewById(R.id.choiceGroup).setVisibility(View.GONE);
        findViewById(R.id.floatValueLayout).setVisibility(View.GONE);

        closeSystemDialogs = getIntent().getBooleanExtra(closeSysDialogsKey, false);
        // A titleResId extra takes priority. A missing resource or a 0 id falls through to the
        // "title" string extra.
        int id = getIntent().getIntExtra("titleResId", 0);
        String title = null;
        try {
            if (id != 0)
                title = getString(id);
        } catch (Resources.NotFoundException ignore) {
            ignore.printStackTrace();
        }
        if (title == null)
            title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);


        String msg = getIntent().getStringExtra("msg");
        CharSequence txt = msg;
        if (txt == null) {
            findViewById(R.id.messageText).setVisibility(View.GONE);
        } else {
            TextView tv;
            // HTML is assumed only when both brackets appear. "<b>Hi</b>" renders bold, while "a >
            // b" stays plain text because it has no "<".
            if (msg.contains("<") && msg.contains(">")) {
                // Spannable message
                tv = findViewById(R.id.messageText);
                // Above API 23, these flags make paragraphs, lists and list items end with line
                // breaks.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    txt = Html.fromHtml(msg, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                            | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST);
                } else {
                    txt = Html.fromHtml(msg);
                }
            } else
                tv = findViewById(R.id.messageText);
            tv.setText(txt);
        }

        // Float value prompt
        String valPrompt = getIntent().getStringExtra("valPrompt");
        if (valPrompt != null) {
            findViewById(R.id.floatValueLayout).setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.floatValuePrompt);
            tv.setText(valPrompt);
            float val = getIntent().getFloatExtra("floatVal", 0);
            String fmt = getIntent().getStringExtra("floatFmt");
            EditText et = findViewById(R.id.floatValueInput);
            // The default "%.2f" format follows the device locale, so a floatVal of 1.5 shows as
            // "1.50" or "1,50".
            et.setText(String.format(Locale.getDefault(), fmt != null ? fmt : "%.2f", val));
        }


        // Radio button choices, if any
        RadioButton rb;
        RadioGroup rg = findViewById(R.id.choiceGroup);
        LinearLayout.LayoutParams lParams = null;
        int selIdx;
        // The Intent's id wins. The saved id is used only when the Intent carries none.
        paramsIndex = getIntent().getIntExtra("MsgParamxIdx", 0);
        if (paramsIndex == 0 && savedInstanceState != null)
            paramsIndex = savedInstanceState.getInt("MsgParamxIdx");
        DialogParams params = ParamsRegistry.get(paramsIndex);
        // Choices are read from choice0 to choice15. The group is shown and the change listener
        // attached only when choice0 is present.
        for (int i = 0; i < 16; ++i) {
            String s = getIntent().getStringExtra("choice" + i);
            if (s != null) {
                rb = new RadioButton(this);
                if (i == 0) {
                    rg.setVisibility(View.VISIBLE);
                    lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (params != null && params.checkedChange != null)
                        rg.setOnCheckedChangeListener(params.checkedChange);
                }
                rb.setText(s);
                rb.setId(View.generateViewId());
                rg.addView(rb, -1, lParams);

            }
            // The selection is applied again after each added choice. A sel_choice of 2 therefore
            // takes effect once the third button exists, and the default 0 checks the first
            // choice.
            if (lParams != null) {
                selIdx = getIntent().getIntExtra("sel_choice", 0);
                if (rg.getChildAt(selIdx) != null)
                    rg.check(rg.getChildAt(selIdx).getId());
            }
        }

        // Check Box, if applicable
        prefKey = getIntent().getStringExtra(dontShowOptNameKey);
        CheckBox cb = findViewById(R.id.checkBox);
        // With a preference key, the box shows the stored state (false by default) and keeps its
        // layout text. Without a key, it appears only when CheckBoxText is given, and its state is
        // never saved.
        if (prefKey != null) {
            // Save Check Box values under preference name
            cb.setChecked(prefs.getBoolean(prefKey, false));
        } else {
            String cbText = getIntent().getStringExtra(checkBoxTextKey);
            if (cbText != null) {
                cb.setText(cbText);
            } else {
                cb.setVisibility(View.GONE);
            }
        }

        // Callback functions, if any
        autoFinish = getIntent().getBooleanExtra("autoFinish", autoFinish);
        if (params != null) {
            positiveAction = params.positive;
            negativeAction = params.negative;
            if (negativeAction != null)
                findViewById(R.id.negativeButton).setVisibility(View.VISIBLE);
            showAction = params.onShow;
            stopAction = params.onStop;
            resultListener = params.result;
            if (resultListener != null) {
                // A registered result callback turns autoFinish off even when the extra asked for
                // true, so the dialog stays open to receive onActivityResult.
                autoFinish = false; // result callback overrides autofinish on positive/negative hit
            }
        }

        String posReplace = getIntent().getStringExtra("posBtnText");
        if (posReplace != null) {
            Button btn = findViewById(R.id.positiveButton);
            btn.setText(posReplace);
        }
        String negReplace = getIntent().getStringExtra("negBtnText");
        if (negReplace != null) {
            Button btn = findViewById(R.id.negativeButton);
            // A negBtnText extra shows the negative button even with no negative callback.
            // Clicking it then only saves the check box and finishes when autoFinish is on.
            btn.setVisibility(View.VISIBLE);
            btn.setText(negReplace);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the exitApp extra, the process exits 500 ms after destruction. "SpeechStartTime" is
        // first removed with a synchronous commit, so the removal is written before exit.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            // Exit the app after a short delay
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AppUtil.getPrefs().edit().remove("SpeechStartTime").commit();
                    AppUtil.exitApp();
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) return;
        // Rewires the same callbacks as onCreate from the saved id. This also re-arms the show
        // callback, so it runs again after a recreation.
        paramsIndex = savedInstanceState.getInt("MsgParamxIdx");
        DialogParams params = ParamsRegistry.get(paramsIndex);
        if (params != null) {
            positiveAction = params.positive;
            negativeAction = params.negative;
            if (negativeAction != null)
                findViewById(R.id.negativeButton).setVisibility(View.VISIBLE);
            showAction = params.onShow;
            stopAction = params.onStop;
            resultListener = params.result;
            if (resultListener != null)
                autoFinish = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (closeSystemDialogs)
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (showAction != null) {
            showAction.onAction(this);
            // Clearing the field makes the show callback run only on the first resume of this
            // activity instance.
            showAction = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MsgParamxIdx", paramsIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // With autoFinish on, leaving the screen finishes the dialog.
        if (autoFinish && !isFinishing())
            finish();
        // Callbacks are released only when finishing, so a dialog kept alive with autoFinish off
        // keeps its registry entry. The entry is removed before the stop callback runs.
        if (isFinishing()) {
            ParamsRegistry.remove(paramsIndex);
            if (stopAction != null)
                stopAction.onAction(this);
        }
    }
}
