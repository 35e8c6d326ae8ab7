/*
 * Drives a settings screen whose six items either open a local screen or first fetch data for it.
 * For the box name, family contacts and teammates, a tap checks the box connection and the
 * network, shows the shared loading dialog, and starts an AsyncTask. Its background step asks
 * MainApp for raw JSON, and its UI-thread step cancels the dialog, parses the JSON with Gson and
 * opens the editing screen when the status is OK. Family and teammate lists are rewritten into
 * SharedPreferences files under index-numbered keys, with the fetch loop passing each entry to a
 * save method through instance fields. The upload item asks BeidouHandler for parameters instead,
 * then waits for onBeidouLocationReceived while a timer reports failure if no reply comes.
 */
package com.quaritix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.AboustusActivity;
import com.quaritix.activity.SendAdviceActivity;
import com.quaritix.activity.SetLocationActivity;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.quaritix.activity.SettingBoxActivity;
import com.quaritix.dto.BoxDto;
import com.quaritix.dto.BoxResult;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.FamilyResult;
import com.quaritix.dto.PartnerDto;
import com.quaritix.dto.PartnerResult;
import com.quaritix.dto.ResultStatus;
import com.quaritix.service.BeidouHandler;
import com.valledex.util.Util;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private ViewGroup setBoxItemViewGroup;
    private ViewGroup setFamilyPhpneItemViewGroup;
    private ViewGroup setTeammateIdItemViewGroup;
    private ViewGroup settingUploadViewGroup;
    private ViewGroup sendAdviceItemViewGroup;
    private ViewGroup aboustUsItemViewGroup;
    /**
     * One dialog serves every fetch and the upload check; each path that shows it relies on
     * onPostExecute, the location callback or the timeout runnable to cancel it.
     */
    AlertDialog dlg;
    private SharedPreferences myFamilyName;
    private SharedPreferences myFamilyPhone;
    private SharedPreferences myFamilyMail;

    private SharedPreferences myTeammateName;
    private SharedPreferences myTeammateBoxID;
    /**
     * These carry one contact from the fetch loop into saveFamilyLocationData, which reads them
     * instead of taking arguments, so they must be set before each save call.
     */
    private String myFamily_name;
    private String myFamily_phone;
    private String myFamily_mail;
    /**
     * Each field has its own preference file; inside a file, entries are keyed by a prefix plus
     * the list index, e.g. myFamily_phone0, myFamily_phone1.
     */
    private static final String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name";
    private static final String SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone";
    private static final String SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail";
    private String myTeammate_name;
    private String myTeammate_boxId;

    private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name";
    private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId";
    /**
     * Reset to false just before the upload request and set by the location callback; the timeout
     * runnable reads it to decide whether to report failure.
     */
    private boolean isGetLocationSuccess = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void InitViews() {

        // Every item uses this fragment as its listener, so each ID here must match a case in
        // onClick for the tap to do anything.
        setBoxItemViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_setbox);
        setBoxItemViewGroup.setOnClickListener(this);
        setFamilyPhpneItemViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_setfamilyphone);
        setFamilyPhpneItemViewGroup.setOnClickListener(this);
        setTeammateIdItemViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_setteammateid);
        setTeammateIdItemViewGroup.setOnClickListener(this);
        settingUploadViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_setting_upload);
        settingUploadViewGroup.setOnClickListener(this);
        sendAdviceItemViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_send_advice);
        sendAdviceItemViewGroup.setOnClickListener(this);
        aboustUsItemViewGroup = (ViewGroup) rootView.findViewById(R.id.setting_layout_item_aboustus);
        aboustUsItemViewGroup.setOnClickListener(this);

        // The dialog is built once here with a ProgressBar as its only view, so InitViews must run
        // before any click can show it.
        dlg = new AlertDialog.Builder(getActivity()).setTitle("正在加载").setView(new ProgressBar(getActivity())).create();

    }

    @Override
    protected void InitDatas() {

    }

    @Override
    public void showContent() {
    }

    @Override
    public void onBeidouLocationReceived(String serverNumber, String freq) {
        // Set first so the pending timeout sees the reply. Nothing checks the time, so a late
        // reply still opens the screen. Example: tap at 0 ms, reply at 1200 ms: flag true,
        // SetLocationActivity opens with the freq extra, dialog closes; at 3000 ms the runnable
        // finds true and does nothing.
        isGetLocationSuccess = true;
        Intent intent = new Intent(getActivity(), SetLocationActivity.class);
        intent.putExtra("freq", freq);
        startActivity(intent);
        dlg.cancel();
    }

    /**
     * On an OK status the box name from the result goes to SettingBoxActivity as the "name" extra.
     * A missing result object makes getName throw, and the catch handles it.
     */
    private void getBoxName() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                return MainApp.getInstance().getBox();
            }

            protected void onPostExecute(String json) {
                // Cancelled before any check, so the dialog closes on every outcome, including
                // parse failures.
                dlg.cancel();
                // Each fetch tells the user about a null response.
                if (json == null) {
                    Toast.makeText(getActivity(), "没有响应", Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        Gson gson = new Gson();
                        BoxResult result = gson.fromJson(json, BoxResult.class);
                        if (result.getStatus() == ResultStatus.OK) {
                            BoxDto dto = result.getResult();
                            Intent intent = new Intent(getActivity(), SettingBoxActivity.class);
                            intent.putExtra("name", dto.getName());
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        // Any exception here, such as malformed JSON or a null field, is only
                        // reported to the crash service; no screen opens and no toast shows.
                        CrashReport.postCatchedException(e);
                    }

                }

            }
        }.execute((Void) null);
    }

    private void getFamily() {

        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                return MainApp.getInstance().getFamily();
            }

            protected void onPostExecute(String json) {
                dlg.cancel();
                if (json != null) {
                    try {
                        Gson gson = new Gson();
                        FamilyResult result = gson.fromJson(json, FamilyResult.class);
                        if (result.getStatus() == ResultStatus.OK) {
                            List<FamilyDto> dtos = result.getResult();
                            myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
                            myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
                            myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
                            // Clearing first makes each file match the server list exactly: with
                            // three stored contacts and two returned, keys 0 and 1 are rewritten
                            // and key 2 is gone. commit is synchronous, so the clear is done
                            // before the loop reads.
                            myFamilyName.edit().clear().commit();
                            myFamilyPhone.edit().clear().commit();
                            myFamilyMail.edit().clear().commit();
                            int i = 0;
                            // A null list throws here and reaches the catch after the files were
                            // already cleared, leaving them empty.
                            for (FamilyDto dto : dtos) {

                                // The preferences were just cleared, so these fall back to the server values
                                myFamily_name = myFamilyName.getString("myFamily_name" + i, dto.getName());
                                myFamily_phone = myFamilyPhone.getString("myFamily_phone" + i, dto.getPhone());
                                myFamily_mail = myFamilyMail.getString("myFamily_mail" + i, dto.getMail());

                                // Stores this contact under index i, counting from 0, in all three
                                // files at once.
                                saveFamilyLocationData(i);
                                i++;

                            }
                            // Opened once the saved contacts follow the server's list.
                            startActivity(new Intent(getActivity(), SetfamilyContactActivity.class));

                        } else {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        CrashReport.postCatchedException(e);
                    }
                } else {
                    Toast.makeText(getActivity(), "没有响应", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute((Void) null);
    }

    /**
     * Same flow as getFamily for teammates, but with two files: names and box serial numbers,
     * keyed myTeammate_name0, myTeammate_boxId0 and so on.
     */
    private void getPartnerDto() {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                return MainApp.getInstance().getPartner();
            }

            protected void onPostExecute(String json) {
                dlg.cancel();
                if (json != null) {
                    try {
                        Gson gson = new Gson();
                        PartnerResult result = gson.fromJson(json, PartnerResult.class);
                        if (result.getStatus() == ResultStatus.OK) {
                            List<PartnerDto> dtos = result.getResult();

                            myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
                            myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID, Context.MODE_PRIVATE);
                            // As with family contacts, both files are emptied before rewriting so
                            // stale teammates beyond the new list length disappear.
                            myTeammateName.edit().clear().commit();
                            myTeammateBoxID.edit().clear().commit();
                            int i = 0;
                            for (PartnerDto dto : dtos) {
                                myTeammate_name = myTeammateName.getString("myTeammate_name" + i, dto.getName());
                                myTeammate_boxId = myTeammateBoxID.getString("myTeammate_boxId" + i, dto.getBoxSerialNumber());
                                saveTeammateLocationData(i);
                                i++;
                            }
                            startActivity(new Intent(getActivity(), SetteammateContactActivity.class));
                        } else {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        CrashReport.postCatchedException(e);
                    }
                } else {
                    Toast.makeText(getActivity(), "没有响应", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute((Void) null);
    }

    /**
     * Fetches each file again and commits each write separately, so every contact costs three
     * synchronous disk writes; two contacts give six commits after the three clears.
     */
    private void saveFamilyLocationData(int i) {
        myFamilyName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor nameEditor = myFamilyName.edit();
        nameEditor.putString("myFamily_name" + i, myFamily_name);
        nameEditor.commit();

        myFamilyPhone = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_PHONE, Context.MODE_PRIVATE);
        SharedPreferences.Editor phoneEditor = myFamilyPhone.edit();
        phoneEditor.putString("myFamily_phone" + i, myFamily_phone);
        phoneEditor.commit();

        myFamilyMail = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYFAMILY_MAIL, Context.MODE_PRIVATE);
        SharedPreferences.Editor emailEditor = myFamilyMail.edit();
        emailEditor.putString("myFamily_mail" + i, myFamily_mail);
        emailEditor.commit();
    }

    /**
     * Writes the current teammate name and box serial under suffix i, one commit per file.
     */
    private void saveTeammateLocationData(int i) {
        myTeammateName = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor nameEditor = myTeammateName.edit();
        nameEditor.putString("myTeammate_name" + i, myTeammate_name);
        nameEditor.commit();
        myTeammateBoxID = MainApp.getInstance().getSharedPreferences(SHAREDPREFERENCES_MYTEAMMATE_BOXID, Context.MODE_PRIVATE);
        SharedPreferences.Editor boxIdEditor = myTeammateBoxID.edit();
        boxIdEditor.putString("myTeammate_boxId" + i, myTeammate_boxId);
        boxIdEditor.commit();

    }

    @Override
    public void onClick(View v) {
        // Box-dependent items stop early with a message and return before touching the network or
        // the dialog.
        switch (v.getId()) {
            case R.id.setting_layout_item_setbox:
                if (!MainApp.getInstance().isBeidouConnectNormal) {
                    MainApp.getInstance().showMsg("请先连接北斗盒子");
                    return;
                }
                // Checked after the connection, so with neither a box nor a network the user sees
                // only the connection message.
                if (Util.isOpenNetwork(getActivity())) {
                    dlg.show();
                    getBoxName();
                } else {
                    MainApp.getInstance().showMsg("当前无网络，盒子名称需在有公网的情况下进行设置");
                }
                break;
            case R.id.setting_layout_item_setfamilyphone:
                if (!MainApp.getInstance().isBeidouConnectNormal) {
                    MainApp.getInstance().showMsg("请先连接北斗盒子");
                    return;
                }
                if (Util.isOpenNetwork(getActivity())) {
                    dlg.show();
                    // The contact screen opens when the fetch has succeeded.
                    getFamily();
                } else {
                    MainApp.getInstance().showMsg("当前无网络，家人号码需在有公网的情况下进行设置");
                }


                break;
            case R.id.setting_layout_item_setteammateid:
                if (!MainApp.getInstance().isBeidouConnectNormal) {
                    MainApp.getInstance().showMsg("请先连接北斗盒子");
                    return;
                }
                if (Util.isOpenNetwork(getActivity())) {
                    dlg.show();
                    // As with family contacts, the teammate screen opens when the fetch has succeeded.
                    getPartnerDto();
                } else {
                    MainApp.getInstance().showMsg("当前无网络，队友号码需在有公网的情况下进行设置");
                }

                break;
            case R.id.setting_layout_item_send_advice:
                // Feedback needs only the network, not a connected box.
                if (Util.isOpenNetwork(getActivity())) {
                    getActivity().startActivity(new Intent(getActivity(), SendAdviceActivity.class));
                } else {
                    MainApp.getInstance().showMsg("当前无网络，反馈意见需在有公网的情况下进行设置");
                }
                break;
            case R.id.setting_layout_item_aboustus:
                // The about screen opens without any checks.
                getActivity().startActivity(new Intent(getActivity(), AboustusActivity.class));
                break;
            case R.id.setting_layout_item_setting_upload:
                // Upload needs the box but not the network, since its request goes through
                // BeidouHandler rather than the server.
                if (!MainApp.getInstance().isBeidouConnectNormal) {
                    MainApp.getInstance().showMsg("请先连接北斗盒子");
                    return;
                }
                // This changes the title of the shared dialog, so later fetches show it with this
                // title as well.
                dlg.setTitle("请稍等");
                dlg.show();
                // Cleared before sending so that a reply from an earlier attempt cannot satisfy
                // this attempt's timeout check.
                isGetLocationSuccess = false;
                BeidouHandler.getInstance().checkLocationUploadParams();


                // Give up if the box has not answered within three seconds
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isGetLocationSuccess) {
                            MainApp.getInstance().showMsg("读取打点周期参数失败，请确认是否已连接北斗盒子");
                            dlg.cancel();
                        }
                    }
                }, 3000);
                break;
            default:
                break;

        }

    }

    /**
     * Only assigned here in the shown code; onBackPressed returns its negation, so it returns
     * false while this stays true.
     */
    private boolean hadIntercept = true;

    @Override
    public boolean onBackPressed() {
        return !hadIntercept;
    }

}
