/*
 * Builds an in-code settings screen that binds a headset to a therapist, patient and sensor
 * serial, and edits presentation options for a session. onCreate assembles the views and calls
 * load(), which fetches therapists on a background worker. When a saved therapist is found, load()
 * chains into loadPatients(); choosing a therapist in the dialog does the same. Presentation
 * options are read from the "pico_presentation" preferences into widgets and fields, and written
 * back only by the save button. Save writes the device binding first and then those options. Save,
 * cancel and back all leave through returnToLogin().
 */
package com.prirono.bio2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLanguageSelectionUi;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.PicoBreathingDefaults;
import com.prirono.bio2.core.PicoDeviceBinding;
import com.prirono.bio2.core.PicoHeadsetIdentity;
import com.prirono.bio2.core.PicoSensorSerial;
import com.prirono.bio2.core.PicoSessionOptions;
import com.prirono.bio2.core.PicoSystemNavigation;
import com.prirono.bio2.core.PicoUsbAcquisition;
import com.prirono.bio2.network.Clinic4DirectoryClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PicoDeviceSettingsActivity extends AppCompatActivity {
    /**
     * One worker thread, so therapist and patient requests run one at a time in the order they
     * were submitted; results are posted back with runOnUiThread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Therapists from the last successful load(); selectedTherapist indexes into this list.
     */
    private final List<Clinic4DirectoryClient.Entry> rows = new ArrayList<>();
    /**
     * Patients of the chosen therapist; cleared at the start of every load() and loadPatients()
     * call, and selectedPatient indexes into it.
     */
    private final List<Clinic4DirectoryClient.Entry> patientRows = new ArrayList<>();
    private TextView therapist, patient, status;
    /**
     * selectedTherapist and selectedPatient use -1 for no choice. patientGeneration is bumped by
     * every load() and loadPatients() so that patient results from an older request are dropped.
     * closed is set in onDestroy and checked by the posted callbacks.
     */
    private EditText serial; private Button save, movieChoice; private ScrollView settingsScroll; private int selectedTherapist = -1, selectedPatient = -1, patientGeneration; private boolean closed;
    private PicoIdentifierKeypad serialKeypad;
    private PicoIdentifierKeypad baselineKeypad;
    private TextView baselineSeconds;
    private CheckBox requireIdentifier;
    /**
     * Edited through the baseline keypad and stored only when the settings are saved.
     */
    private int baselineDuration = PicoSessionOptions.DEFAULT_BASELINE_SECONDS;
    private CheckBox showGraphs, showBreathing, voicePrompts; private RadioGroup graphMode, graphType; private LinearLayout breathingOptions;
    private CheckBox additionalContent, controlledVideo;
    /**
     * Range 0..10 and default 6. The same clamp is applied on load and by the − and + buttons.
     */
    private int additionalVolume = 6;
    /**
     * Four phase lengths, in the order inhale, hold in, exhale and hold out, matching the keys
     * array in addPresentationOptions and the indices written by savePresentationOptions.
     */
    private final int[] phaseTicks = PicoBreathingDefaults.ticks();
    /**
     * Wraps the base context so the activity's resources follow the app's chosen locale rather
     * than only the system one.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppLocaleManager.wrap(base)); }

    /**
     * Layout is a vertical root with three parts: a weighted scroll area holding the form panel, a
     * fixed 48dp row of scroll buttons, and a bottom bar with save and navigation. Views that
     * later methods touch are stored in fields before load() runs, because load() writes to
     * patient, save, therapist and status.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setTitle(R.string.pico_device_settings); int m=dp(16); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffe8f0f6); setContentView(root);
        // The scroll view is kept in settingsScroll so that dispatchKeyEvent and
        // dispatchGenericMotionEvent can route controller input to it.
        ScrollView scroll=new ScrollView(this); settingsScroll=scroll; PicoControllerScroll.attach(this,scroll); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(232,240,246));
        LinearLayout innerRoot=new LinearLayout(this); innerRoot.setOrientation(LinearLayout.VERTICAL); innerRoot.setPadding(m,m,m,m); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(m,m,m,m); content.setFocusableInTouchMode(true); content.setBackground(panel(0xffffffff,0xffd4e1eb));
        innerRoot.addView(content,new LinearLayout.LayoutParams(-1,-2)); scroll.addView(innerRoot); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));

        // Shown left to right even in RTL locales so the serial characters keep their order.
        TextView headset=new TextView(this); headset.setText(PicoHeadsetIdentity.serial()); headset.setTextSize(20); headset.setTextColor(0xff16324b); headset.setGravity(Gravity.CENTER_VERTICAL); headset.setTextDirection(View.TEXT_DIRECTION_LTR);
        addFieldRow(content,R.string.pico_headset_serial,headset,false);

        therapist=new TextView(this); therapist.setText(R.string.clinic4_choose_therapist); therapist.setTextSize(20); therapist.setTextColor(0xff16324b); therapist.setGravity(Gravity.CENTER_VERTICAL); therapist.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.pico_choice_arrow,0); therapist.setFocusable(true);
        // The dialog lists names in the same order as rows, so the selected index maps straight
        // back to rows. Picking a therapist reloads that therapist's patients with preselection id
        // 0, and the patient choice is reset.
        therapist.setOnClickListener(v->{ List<String> labels=new ArrayList<>(); for(Clinic4DirectoryClient.Entry entry:rows) labels.add(entry.name); PicoScrollableChoiceDialog.show(this,labels,selected->{ selectedTherapist=selected; therapist.setText(rows.get(selected).name); loadPatients(rows.get(selected).id,0); }); });
        therapist.setBackground(panel(0xfff0f6fa,0xff8eaabd)); therapist.setPadding(dp(18),dp(2),dp(18),dp(2)); addFieldRow(content,R.string.clinic4_choose_therapist,therapist,false);

        patient=new TextView(this); patient.setText(R.string.clinic4_choose_patient); patient.setTextSize(20); patient.setTextColor(0xff16324b); patient.setGravity(Gravity.CENTER_VERTICAL); patient.setFocusable(true); patient.setBackground(panel(0xfff0f6fa,0xff8eaabd)); patient.setPadding(dp(18),dp(2),dp(18),dp(2)); patient.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.pico_choice_arrow,0);
        // Choosing a patient is the only place outside the load callbacks that enables save.
        // Validity is checked again when save is pressed.
        patient.setOnClickListener(v->{ List<String> labels=new ArrayList<>(); for(Clinic4DirectoryClient.Entry entry:patientRows) labels.add(entry.name); PicoScrollableChoiceDialog.show(this,labels,selected->{ selectedPatient=selected; patient.setText(patientRows.get(selected).name); save.setEnabled(true); }); }); addFieldRow(content,R.string.pico_patient_row_label,patient,false);
        serial = new EditText(this); serial.setSingleLine(true); serial.setTextSize(20);
        serial.setTextColor(0xff16324b); serial.setHintTextColor(0xff60798c); serial.setBackground(panel(0xfff0f6fa,0xff8eaabd)); serial.setPadding(dp(18),dp(8),dp(18),dp(8));
        // Editing goes only through the custom keypad: the system soft keyboard is suppressed, the
        // field is not focusable, and a click opens showSerialKeypad().
        serial.setInputType(InputType.TYPE_CLASS_NUMBER); serial.setShowSoftInputOnFocus(false); serial.setOnClickListener(v->showSerialKeypad()); serial.setFocusable(false);
        serial.setTextDirection(View.TEXT_DIRECTION_LTR);
        serial.setHint(R.string.pico_sensor_serial_hint);
        addFieldRow(content,R.string.pico_sensor_serial_label,serial,true);

        movieChoice = new Button(this); movieChoice.setText(R.string.pico_choose_movie); styleButton(movieChoice,false);
        movieChoice.setBackground(panel(0xfff0f6fa,0xff8eaabd)); movieChoice.setMaxLines(2); movieChoice.setEllipsize(TextUtils.TruncateAt.END); addFieldRow(content,R.string.pico_movie_field_label,movieChoice,false);
        movieChoice.setOnClickListener(v->startActivity(new Intent(this,PicoMoviePickerActivity.class)));
        addPresentationOptions(content);
        // The scroll buttons sit outside the scroll view so they stay visible while the form
        // scrolls.
        LinearLayout navRow=new LinearLayout(this); root.addView(navRow,new LinearLayout.LayoutParams(-1,dp(48)));
        Button up=new Button(this); up.setText(R.string.pico_scroll_up); styleButton(up,false); Button down=new Button(this); down.setText(R.string.pico_scroll_down); styleButton(down,false);
        navRow.addView(up,new LinearLayout.LayoutParams(0,-1,1)); navRow.addView(down,new LinearLayout.LayoutParams(0,-1,1));
        // Each press scrolls three quarters of the visible height, but never less than 72dp. For
        // example, an 800px tall scroll view moves 600px; a 60px tall view moves dp(72).
        up.setOnClickListener(v->scroll.smoothScrollBy(0,-Math.max(dp(72),scroll.getHeight()*3/4))); down.setOnClickListener(v->scroll.smoothScrollBy(0,Math.max(dp(72),scroll.getHeight()*3/4)));
        // Polite live region, so accessibility services announce changes to the status text.
        status = text(content,R.string.clinic4_loading); status.setTextColor(0xff526b7d); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout buttons=new LinearLayout(this); buttons.setOrientation(LinearLayout.HORIZONTAL); buttons.setPadding(m,dp(8),m,dp(8)); root.addView(buttons,new LinearLayout.LayoutParams(-1,-2));
        save = new Button(this); save.setText(R.string.pico_save_settings); save.setEnabled(false); styleButton(save,true); buttons.addView(save,new LinearLayout.LayoutParams(0,dp(56),2));
        LinearLayout navigation=new LinearLayout(this); navigation.setOrientation(LinearLayout.HORIZONTAL); buttons.addView(navigation,new LinearLayout.LayoutParams(0,dp(56),2));
        Button retry=new Button(this); retry.setText(R.string.pico_settings_retry); styleButton(retry,false); navigation.addView(retry,new LinearLayout.LayoutParams(0,dp(56),1)); retry.setOnClickListener(v->load());
        Button wifi=new Button(this); wifi.setText(R.string.pico_wifi_settings); styleButton(wifi,false); navigation.addView(wifi,new LinearLayout.LayoutParams(0,dp(56),1)); wifi.setOnClickListener(v->PicoSystemNavigation.open(this,true));
        Button language=new Button(this); language.setText(R.string.language); styleButton(language,false); navigation.addView(language,new LinearLayout.LayoutParams(0,dp(56),1)); language.setOnClickListener(v->AppLanguageSelectionUi.showLanguageDialog(this));
        Button cancel=new Button(this); cancel.setText(R.string.pico_action_cancel); styleButton(cancel,false); navigation.addView(cancel,new LinearLayout.LayoutParams(0,dp(56),1)); cancel.setOnClickListener(v->returnToLogin());

        // The stored sensor serial is shown before the directory loads. load() then disables save
        // until a patient is chosen.
        serial.setText(PicoDeviceBinding.load(this).sensorSerial); load();
        // Save needs both indices to be inside their current lists, plus either a serial that is
        // non-empty after PicoSensorSerial.normalize or a USB acquisition device that is present.
        // Because of &&, presentation options are written only when PicoDeviceBinding.save
        // succeeds. On success the activity sets RESULT_OK before leaving; on any failure it stays
        // and shows the failure text.
        save.setOnClickListener(v->{ int therapistId=selectedTherapist, patientId=selectedPatient; if(patientId<0||patientId>=patientRows.size()||therapistId<0||therapistId>=rows.size()||(PicoSensorSerial.normalize(serial.getText().toString()).isEmpty()&&!PicoUsbAcquisition.present(this))){status.setText(R.string.pico_binding_required);return;} Clinic4DirectoryClient.Entry row=rows.get(therapistId); boolean saved=PicoDeviceBinding.save(this,row.id,row.name,serial.getText().toString(),patientRows.get(selectedPatient).id)&&savePresentationOptions(); if(saved){setResult(RESULT_OK); returnToLogin();}else status.setText(R.string.pico_settings_save_failed); });
    }
    /**
     * The null check prevents a second keypad while one is open, and the dismiss listener clears
     * the field so the next click can open a new one. The callback copies whatever value the
     * keypad returns into the field and returns true.
     */
    private void showSerialKeypad(){ if(serialKeypad!=null||isFinishing())return; serialKeypad=new PicoIdentifierKeypad(this,serial.getText().toString(),R.string.pico_sensor_serial_label,R.string.pico_action_confirm,64,(value,confirmed)->{serial.setText(value);return true;}); serialKeypad.setOnDismissListener(dialog->serialKeypad=null); serialKeypad.show(); }
    /**
     * Builds every presentation control from "pico_presentation" preferences, except
     * requireIdentifier and baselineDuration, which are read through PicoSessionOptions. A
     * baseline value is accepted only if parseBaselineSeconds does not throw. When it throws
     * IllegalArgumentException, the field keeps its old value, a toast is shown and false is
     * returned to the keypad. The volume − and + buttons work only while additional content is
     * checked. Reset clears the whole "pico_vr_layout_v1" store and writes a random "_revision",
     * so the stored revision differs after every reset, and commit's result picks the toast. Each
     * radio group's tag holds the id of the choice that maps to research or head-locked;
     * savePresentationOptions compares against it. Graph options are hidden while graphs are off.
     */
    private void addPresentationOptions(LinearLayout root){SharedPreferences p=getSharedPreferences("pico_presentation",MODE_PRIVATE); requireIdentifier=new CheckBox(this);requireIdentifier.setText(R.string.pico_require_identifier);requireIdentifier.setTextSize(20);requireIdentifier.setTextColor(0xff16324b);requireIdentifier.setMinHeight(dp(56));requireIdentifier.setChecked(PicoSessionOptions.requiresIdentifier(this));root.addView(requireIdentifier); baselineDuration=PicoSessionOptions.baselineSeconds(this); baselineSeconds=new TextView(this); baselineSeconds.setText(Integer.toString(baselineDuration)); baselineSeconds.setTextSize(22); baselineSeconds.setTextColor(0xff16324b); baselineSeconds.setGravity(Gravity.CENTER); baselineSeconds.setFocusable(true); baselineSeconds.setBackground(panel(0xfff0f6fa,0xff8eaabd)); baselineSeconds.setOnClickListener(v->{if(baselineKeypad!=null)return;baselineKeypad=new PicoIdentifierKeypad(this,Integer.toString(baselineDuration),R.string.pico_baseline_duration,R.string.pico_action_confirm,10,(value,confirmed)->{try{baselineDuration=PicoSessionOptions.parseBaselineSeconds(value);baselineSeconds.setText(Integer.toString(baselineDuration));return true;}catch(IllegalArgumentException error){Toast.makeText(this,R.string.pico_baseline_invalid,Toast.LENGTH_LONG).show();return false;}});baselineKeypad.setOnDismissListener(dialog->baselineKeypad=null);baselineKeypad.show();}); addFieldRow(root,R.string.pico_baseline_duration,baselineSeconds,true); additionalContent=new CheckBox(this);additionalContent.setText(R.string.pico_additional_content);additionalContent.setTextSize(20);additionalContent.setTextColor(0xff16324b);additionalContent.setMinHeight(dp(56));additionalContent.setChecked(p.getBoolean("additional_content",true));root.addView(additionalContent); controlledVideo=new CheckBox(this);controlledVideo.setText(R.string.pico_controlled_video);controlledVideo.setTextSize(20);controlledVideo.setTextColor(0xff16324b);controlledVideo.setMinHeight(dp(56));controlledVideo.setChecked(p.getBoolean("controlled_video",true));root.addView(controlledVideo); additionalVolume=Math.max(0,Math.min(10,p.getInt("additional_content_volume",6))); LinearLayout volumeRow=new LinearLayout(this);volumeRow.setGravity(Gravity.CENTER);volumeRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);Button down=new Button(this);down.setText("−");styleButton(down,false);TextView value=new TextView(this);value.setTextSize(22);value.setTextColor(0xff16324b);value.setGravity(Gravity.CENTER);value.setText(Integer.toString(additionalVolume));Button up=new Button(this);up.setText("+");styleButton(up,false);volumeRow.addView(down,new LinearLayout.LayoutParams(dp(64),dp(56)));volumeRow.addView(value,new LinearLayout.LayoutParams(dp(64),dp(56)));volumeRow.addView(up,new LinearLayout.LayoutParams(dp(64),dp(56)));down.setOnClickListener(v->{additionalVolume=Math.max(0,additionalVolume-1);value.setText(Integer.toString(additionalVolume));});up.setOnClickListener(v->{additionalVolume=Math.min(10,additionalVolume+1);value.setText(Integer.toString(additionalVolume));});down.setEnabled(additionalContent.isChecked());up.setEnabled(additionalContent.isChecked());additionalContent.setOnCheckedChangeListener((b,checked)->{down.setEnabled(checked);up.setEnabled(checked);});addFieldRow(root,R.string.pico_additional_content_volume,volumeRow,false); Button resetLayout=new Button(this);resetLayout.setText(R.string.pico_reset_object_positions);styleButton(resetLayout,true);resetLayout.setTypeface(null,Typeface.BOLD);resetLayout.setTextSize(20);resetLayout.setPadding(dp(24),dp(8),dp(24),dp(8));resetLayout.setMinWidth(dp(280));resetLayout.setElevation(dp(4));StateListDrawable resetFocus=new StateListDrawable();resetFocus.addState(new int[]{android.R.attr.state_focused},panel(0xff10516b,0xffffc857));resetFocus.addState(new int[0],panel(0xff176b8c,0xff10516b));resetLayout.setBackground(new RippleDrawable(ColorStateList.valueOf(0x66ffffff),resetFocus,null));Drawable resetIcon=getDrawable(android.R.drawable.ic_menu_revert).mutate();resetIcon.setTint(0xffffffff);resetIcon.setBounds(0,0,dp(26),dp(26));resetLayout.setCompoundDrawablesRelative(resetIcon,null,null,null);resetLayout.setCompoundDrawablePadding(dp(12));LinearLayout.LayoutParams resetParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(64));resetParams.gravity=Gravity.CENTER_HORIZONTAL;resetParams.setMargins(dp(12),dp(12),dp(12),dp(16));root.addView(resetLayout,resetParams);resetLayout.setOnClickListener(v->{SharedPreferences layout=getSharedPreferences("pico_vr_layout_v1",MODE_PRIVATE);Toast.makeText(this,layout.edit().clear().putString("_revision",java.util.UUID.randomUUID().toString()).commit()?R.string.pico_object_positions_reset:R.string.pico_settings_save_failed,Toast.LENGTH_LONG).show();}); showGraphs=new CheckBox(this);showGraphs.setText(R.string.pico_show_graphs);showGraphs.setTextSize(20);showGraphs.setTextColor(0xff16324b);showGraphs.setMinHeight(dp(56));showGraphs.setChecked(p.getBoolean("graphs",true));root.addView(showGraphs); LinearLayout graphOptions=new LinearLayout(this);graphOptions.setOrientation(LinearLayout.VERTICAL);root.addView(graphOptions); graphType=new RadioGroup(this);graphType.setOrientation(RadioGroup.HORIZONTAL);graphType.setLayoutDirection(AppLocaleManager.isRtl(this)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);RadioButton basic=new RadioButton(this);basic.setId(View.generateViewId());basic.setText(R.string.pico_graph_type_basic);RadioButton research=new RadioButton(this);research.setId(View.generateViewId());research.setText(R.string.pico_graph_type_research);for(RadioButton button:new RadioButton[]{basic,research}){button.setTextSize(18);button.setTextColor(0xff16324b);button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);graphType.addView(button,new RadioGroup.LayoutParams(0,dp(56),1));}graphType.setTag(research.getId());graphType.check("research".equals(p.getString("graph_type","basic"))?research.getId():basic.getId());addFieldRow(graphOptions,R.string.pico_graph_type,graphType,false);TextView graphTypeHelp=new TextView(this);graphTypeHelp.setText(R.string.pico_graph_type_help);graphTypeHelp.setTextSize(16);graphTypeHelp.setTextColor(0xff45616f);graphTypeHelp.setPadding(dp(12),0,dp(12),dp(8));graphOptions.addView(graphTypeHelp);graphMode=new RadioGroup(this);graphMode.setOrientation(RadioGroup.HORIZONTAL);RadioButton follow=new RadioButton(this);follow.setId(View.generateViewId());follow.setText(R.string.pico_graphs_follow);RadioButton fixed=new RadioButton(this);fixed.setId(View.generateViewId());fixed.setText(R.string.pico_graphs_fixed);for(RadioButton b:new RadioButton[]{follow,fixed}){b.setTextSize(18);b.setTextColor(0xff16324b);graphMode.addView(b,new RadioGroup.LayoutParams(0,dp(56),1));}graphMode.check(p.getBoolean("head_locked",true)?follow.getId():fixed.getId());graphMode.setTag(follow.getId());graphOptions.addView(graphMode); graphOptions.setVisibility(showGraphs.isChecked()?View.VISIBLE:View.GONE);showGraphs.setOnCheckedChangeListener((b,checked)->graphOptions.setVisibility(checked?View.VISIBLE:View.GONE));
        // Breathing phases are held as ticks and shown as ticks/2.0 to one decimal; 9 ticks shows
        // "4.5". Inhale and exhale (indices 0 and 2) keep at least 1 tick, while the holds may be
        // 0. Every phase is capped at 120 ticks, which shows as 60.0. Stored values are clamped
        // the same way, so a stored 0 for inhale becomes 1. phase and phaseMinimum are copied into
        // final locals so each row's listeners change only their own slot. Voice prompts and the
        // phase rows are hidden while breathing is off.
        showBreathing=new CheckBox(this);showBreathing.setText(R.string.pico_show_breathing);showBreathing.setTextSize(20);showBreathing.setTextColor(0xff16324b);showBreathing.setMinHeight(dp(56));showBreathing.setChecked(p.getBoolean("breathing",true));root.addView(showBreathing);breathingOptions=new LinearLayout(this);breathingOptions.setOrientation(LinearLayout.VERTICAL);root.addView(breathingOptions);voicePrompts=new CheckBox(this);voicePrompts.setText(R.string.pico_voice_prompts);voicePrompts.setTextSize(20);voicePrompts.setTextColor(0xff16324b);voicePrompts.setMinHeight(dp(56));voicePrompts.setChecked(p.getBoolean("voice_prompts",true));breathingOptions.addView(voicePrompts);int[] labels={R.string.pico_inhale_seconds,R.string.pico_hold_in_seconds,R.string.pico_exhale_seconds,R.string.pico_hold_out_seconds};String[] keys={"inhale_ticks","hold_in_ticks","exhale_ticks","hold_out_ticks"};for(int index=0;index<4;index++){int minimum=index==0||index==2?1:0;phaseTicks[index]=Math.max(minimum,Math.min(120,p.getInt(keys[index],phaseTicks[index])));LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);Button minus=new Button(this);minus.setText("−");styleButton(minus,false);TextView amount=new TextView(this);amount.setTextSize(22);amount.setTextColor(0xff16324b);amount.setGravity(Gravity.CENTER);amount.setText(String.format(java.util.Locale.ROOT,"%.1f",phaseTicks[index]/2.0));Button plus=new Button(this);plus.setText("+");styleButton(plus,false);row.addView(minus,new LinearLayout.LayoutParams(dp(64),dp(56)));row.addView(amount,new LinearLayout.LayoutParams(dp(80),dp(56)));row.addView(plus,new LinearLayout.LayoutParams(dp(64),dp(56)));final int phase=index;final int phaseMinimum=minimum;minus.setOnClickListener(v->{phaseTicks[phase]=Math.max(phaseMinimum,phaseTicks[phase]-1);amount.setText(String.format(java.util.Locale.ROOT,"%.1f",phaseTicks[phase]/2.0));});plus.setOnClickListener(v->{phaseTicks[phase]=Math.min(120,phaseTicks[phase]+1);amount.setText(String.format(java.util.Locale.ROOT,"%.1f",phaseTicks[phase]/2.0));});addFieldRow(breathingOptions,labels[index],row,false);}breathingOptions.setVisibility(showBreathing.isChecked()?View.VISIBLE:View.GONE);showBreathing.setOnCheckedChangeListener((b,checked)->breathingOptions.setVisibility(checked?View.VISIBLE:View.GONE));}
    /**
     * Writes all options in one commit, so the boolean reflects whether the whole batch was
     * stored. graph_type is "research" only when the checked id equals graphType's tag (the
     * research button). head_locked is true only when the follow button is checked. The phase
     * slots 0..3 go to the inhale, hold-in, exhale and hold-out keys.
     */
    private boolean savePresentationOptions(){return getSharedPreferences("pico_presentation",MODE_PRIVATE).edit().putBoolean("require_identifier",requireIdentifier.isChecked()).putInt("baseline_seconds",baselineDuration).putBoolean("graphs",showGraphs.isChecked()).putString("graph_type",graphType.getCheckedRadioButtonId()==(Integer)graphType.getTag()?"research":"basic").putBoolean("head_locked",graphMode.getCheckedRadioButtonId()==(Integer)graphMode.getTag()).putBoolean("breathing",showBreathing.isChecked()).putBoolean("voice_prompts",voicePrompts.isChecked()).putBoolean("additional_content",additionalContent.isChecked()).putBoolean("controlled_video",controlledVideo.isChecked()).putInt("additional_content_volume",additionalVolume).putInt("inhale_ticks",phaseTicks[0]).putInt("hold_in_ticks",phaseTicks[1]).putInt("exhale_ticks",phaseTicks[2]).putInt("hold_out_ticks",phaseTicks[3]).commit();}
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing SignInActivity forward, clearing activities
     * stacked above it instead of creating another copy. finish() then removes this screen as
     * well.
     */
    private void returnToLogin(){Intent i=new Intent(this,SignInActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);startActivity(i);finish();}
    /**
     * Back never simply pops this screen. It always returns to sign-in, without setting RESULT_OK.
     */
    @Override public void onBackPressed(){ returnToLogin(); }
    /**
     * Each row is 72dp tall: the bold label takes 42% of the width and the field holder takes 58%.
     * A colon is added unless the trimmed label already ends with one. The holder is forced left
     * to right so the field always starts at the left edge. Fields marked dynamic are fixed at
     * 180dp wide; the rest fill the holder. All fields are 56dp tall and centred vertically.
     */
    private void addFieldRow(LinearLayout parent,int labelId,View field,boolean dynamic){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(AppLocaleManager.isRtl(this)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);row.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(-1,dp(72));rl.bottomMargin=dp(8);parent.addView(row,rl);TextView label=new TextView(this);String labelText=getString(labelId).trim();label.setText(labelText.endsWith(":")?labelText:labelText+":");label.setTextSize(18);label.setTextColor(0xff16324b);label.setTypeface(null,Typeface.BOLD);label.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);label.setPadding(dp(16),0,0,0);row.addView(label,new LinearLayout.LayoutParams(0,-1,.42f));FrameLayout holder=new FrameLayout(this);holder.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);row.addView(holder,new LinearLayout.LayoutParams(0,-1,.58f));holder.addView(field,new FrameLayout.LayoutParams(dynamic?dp(180):ViewGroup.LayoutParams.MATCH_PARENT,dp(56),Gravity.START|Gravity.CENTER_VERTICAL));}
    /**
     * Appends a plain 18sp text view to root and returns it so the caller can keep updating it, as
     * onCreate does with status.
     */
    private TextView text(LinearLayout root,int id){TextView v=new TextView(this);v.setText(id);v.setTextSize(18);v.setTextColor(0xff16324b);int m=dp(16);v.setPadding(0,m,0,dp(10));root.addView(v);return v;}
    /**
     * Converts dp to pixels, rounded to the nearest whole pixel. At density 2.0, 16dp gives 32.5,
     * which truncates to 32. At density 1.5, 16dp gives 24.5, which truncates to 24.
     */
    private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Rounded 12dp rectangle with a 1dp border; most input fields and buttons on this screen use
     * it as their background.
     */
    private android.graphics.drawable.GradientDrawable panel(int fill,int stroke){android.graphics.drawable.GradientDrawable d=new android.graphics.drawable.GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(12));d.setStroke(dp(1),stroke);return d;}
    /**
     * Clearing the background tint list keeps the theme's tint from recolouring the custom
     * background. Primary buttons use a colour list that is grey when disabled and teal otherwise,
     * so save visibly changes when it is enabled. Text auto-sizes between 13sp and 18sp within two
     * lines.
     */
    private void styleButton(Button b,boolean primary){b.setAllCaps(false);b.setTextSize(18);b.setTextColor(primary?0xffffffff:0xff176b8c);b.setMaxLines(2);b.setAutoSizeTextTypeUniformWithConfiguration(13,18,1,TypedValue.COMPLEX_UNIT_SP);b.setBackgroundTintList(null);if(primary){int[][] states={{-android.R.attr.state_enabled},{}};ColorStateList tint=new ColorStateList(states,new int[]{0xff91a9b8,0xff176b8c});android.graphics.drawable.GradientDrawable d=panel(0xff176b8c,0xff176b8c);d.setColor(tint);b.setBackground(d);}else b.setBackground(panel(0xffffffff,0xffffffff));}
    /**
     * Controller keys and motion go to PicoControllerScroll first, with the scroll view as target.
     * The activity's default handling runs only when that call returns false.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){return PicoControllerScroll.handleKey(event,settingsScroll)||super.dispatchKeyEvent(event);} @Override public boolean dispatchGenericMotionEvent(MotionEvent event){return PicoControllerScroll.handle(event,settingsScroll)||super.dispatchGenericMotionEvent(event);}
    /**
     * Bumping patientGeneration makes any patient request still in flight obsolete; its callback
     * will see a different generation and return. The UI callback ignores results once closed is
     * set or the activity is finishing. The saved therapist is matched by id; if several entries
     * share the id, the last one wins because the loop does not break. When a therapist is
     * preselected, the saved patient id is passed on so loadPatients can select it. On any
     * exception only a failure status is shown, and therapist stays disabled until retry calls
     * load() again.
     */
    private void load(){patientGeneration++;selectedPatient=-1;patientRows.clear();patient.setEnabled(false);patient.setText(R.string.clinic4_choose_patient);save.setEnabled(false);therapist.setEnabled(false);status.setText(R.string.clinic4_loading);worker.execute(()->{try{List<Clinic4DirectoryClient.Entry> loaded=new Clinic4DirectoryClient().therapists();runOnUiThread(()->{if(closed||isFinishing())return;Log.i("PicoDeviceBinding","Settings therapists loaded count="+loaded.size());rows.clear();rows.addAll(loaded);selectedTherapist=-1;int savedTherapistId=PicoDeviceBinding.load(this).therapistId;for(int index=0;index<rows.size();index++)if(rows.get(index).id==savedTherapistId)selectedTherapist=index;therapist.setText(selectedTherapist>=0?rows.get(selectedTherapist).name:getString(R.string.clinic4_choose_therapist));therapist.setEnabled(!rows.isEmpty());save.setEnabled(false);status.setText(rows.isEmpty()?getString(R.string.clinic4_no_therapists):"");if(selectedTherapist>=0)loadPatients(rows.get(selectedTherapist).id,PicoDeviceBinding.load(this).patientId);});}catch(Exception ignored){runOnUiThread(()->{if(!closed)status.setText(R.string.clinic4_load_failed);});}});}
    /**
     * Captures a new generation and applies results only if it is still current. For example,
     * choosing therapist A and then B quickly makes A's reply, arriving second on the worker,
     * stale, so it is ignored. preselectedPatientId is matched by id; therapist picks pass 0. Save
     * is enabled only when a patient ended up selected, and a failure message appears only for the
     * current generation.
     */
    private void loadPatients(int therapistId,int preselectedPatientId){final int generation=++patientGeneration;selectedPatient=-1;patientRows.clear();patient.setEnabled(false);patient.setText(R.string.clinic4_choose_patient);save.setEnabled(false);status.setText(R.string.clinic4_loading);worker.execute(()->{try{List<Clinic4DirectoryClient.Entry> loaded=new Clinic4DirectoryClient().patients(therapistId);runOnUiThread(()->{if(closed||isFinishing()||generation!=patientGeneration)return;patientRows.addAll(loaded);for(int index=0;index<patientRows.size();index++)if(patientRows.get(index).id==preselectedPatientId)selectedPatient=index;if(selectedPatient>=0)patient.setText(patientRows.get(selectedPatient).name);patient.setEnabled(!patientRows.isEmpty());save.setEnabled(selectedPatient>=0);status.setText(patientRows.isEmpty()?getString(R.string.clinic4_no_patients):"");});}catch(Exception ignored){runOnUiThread(()->{if(!closed&&generation==patientGeneration)status.setText(R.string.clinic4_load_failed);});}});}
    /**
     * Runs after every return to this screen, including from the movie picker. It shows only the
     * file name of the stored "pico_movie" path, or the choose prompt when the path is empty.
     */
    @Override protected void onResume(){super.onResume();if(movieChoice!=null){String selected=getSharedPreferences("pico_movie",MODE_PRIVATE).getString("path","");movieChoice.setText(selected.isEmpty()?getString(R.string.pico_choose_movie):new File(selected).getName());movieChoice.setTextSize(16);}}
    /**
     * closed is set first so that any callbacks posted afterwards do nothing. Open keypads are
     * dismissed along with the activity, and shutdownNow stops queued directory requests and
     * interrupts the running one.
     */
    @Override protected void onDestroy(){closed=true;if(baselineKeypad!=null)baselineKeypad.dismiss();if(serialKeypad!=null)serialKeypad.dismiss();worker.shutdownNow();super.onDestroy();}
}
