/*
 * Settings menu whose rows lead to the family, teammate, box name, location upload, feedback and
 * about pages. The box, family and teammate rows need MainApp's isBeidouConnectNormal and a
 * network connection. Each shows the shared loading dialog, fetches current values from MainApp on
 * an AsyncTask, and parses the JSON with Gson. The values go to the editing activity as numbered
 * intent extras. The upload row asks BeidouHandler for the location upload parameters and waits
 * for the AgentListener callback onBeidouLocationReceived. The shared flag isGetLocationSuccess
 * lets a three-second timeout tell whether that callback came.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaritix.AgentListener;
import com.quaritix.MainApp;
import com.quaritix.R;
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

public class SettingActivity extends BaseActivity  implements View.OnClickListener, AgentListener {
    private ViewGroup rl_item_setBox;
    private ViewGroup rl_item_setphone;
    private ViewGroup rl_item_setteammateid;
    private ViewGroup laout_rl_setting_upload;

    private ViewGroup layout_rl_aboustus;
    /**
     * One dialog serves every fetch. The upload row changes its title to 请稍等 and nothing sets it
     * back, so later fetches on this page show that title.
     */
    AlertDialog dlg;
    /**
     * Reset before each upload request, set by onBeidouLocationReceived and read by the timeout
     * runnable to decide whether to show the failure message.
     */
    private boolean isGetLocationSuccess=false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }
    @Override
    protected void initViews() {
        rl_item_setphone=(ViewGroup)findViewById(R.id.item_setphone);
        rl_item_setphone.setOnClickListener(this);

        rl_item_setteammateid=(ViewGroup)findViewById(R.id.item_setteammateid);
        rl_item_setteammateid.setOnClickListener(this);

        laout_rl_setting_upload=(ViewGroup)findViewById(R.id.laout_rl_setting_upload);
        laout_rl_setting_upload.setOnClickListener(this);

        rl_item_setBox=(ViewGroup)findViewById(R.id.item_setbox);
        rl_item_setBox.setOnClickListener(this);

        findViewById(R.id.setting_layout_send_advice).setOnClickListener(this);

        layout_rl_aboustus=(ViewGroup)findViewById(R.id.layout_rl_aboustus);
        layout_rl_aboustus.setOnClickListener(this);
        // Built once and reused; each AsyncTask and the location callback cancel it when done.
        dlg=new  AlertDialog.Builder(this.getActivity())
                .setTitle("正在加载")
                .setView(new ProgressBar(this.getActivity()))
                .create();

    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void initDatas() {

    }


    @Override
    public void onBeidouLocationReceived(String serverNumber, String freq) {
        // Set before anything else so a pending timeout sees success and stays silent.
        isGetLocationSuccess=true;
        Intent intent = new Intent(this, SetLocationActivity.class);
        // Only the frequency is forwarded to SetLocationActivity.
        intent.putExtra("freq", freq);
        startActivity(intent);
        // Closing the dialog here means the timeout finds nothing left to close on success.
        dlg.cancel();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.item_setbox:
                // The box connection is checked before the network. The break inside the branch
                // leaves the switch just as the outer break would.
                if(!MainApp.getInstance().isBeidouConnectNormal){
                    showMsg("请先连接北斗盒子");
                }
                else {
                    if (Util.isOpenNetwork(this)) {
                        dlg.show();
                        getBoxName();
                        break;
                    } else {
                        showMsg("当前无网络，盒子名称需在有公网的情况下进行设置");
                    }
                }
                break;
            case R.id.item_setphone:
                if(!MainApp.getInstance().isBeidouConnectNormal){
                    showMsg("请先连接北斗盒子");
                }
                else {
                    if (Util.isOpenNetwork(this)) {
                        dlg.show();
                        getFamily();
                        break;
                    } else {
                        showMsg("当前无网络，家人号码需在有公网的情况下进行设置");
                    }
                }
                break;
            case R.id.item_setteammateid:
                if(!MainApp.getInstance().isBeidouConnectNormal){
                    showMsg("请先连接北斗盒子");
                }
                else {
                    if (Util.isOpenNetwork(this)) {
                        // This branch has no inner break but behaves the same as the two above.
                        dlg.show();
                        getPartner();
                    } else {
                        showMsg("当前无网络，队友号码需在有公网的情况下进行设置");
                    }
                }
                break;
            case R.id.laout_rl_setting_upload:
                // The upload row needs the box but no network, since the parameters are read from
                // the box.
                if(!MainApp.getInstance().isBeidouConnectNormal){
                    showMsg("请先连接北斗盒子");
                }
                else {
                    dlg.setTitle("请稍等");
                    dlg.show();

                    // Cleared before the request so the timeout judges only the reply to this
                    // request.
                    this.isGetLocationSuccess=false;
                    BeidouHandler.getInstance().checkLocationUploadParams();

                    // 3秒内未收到打点周期参数则提示失败
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           if(!SettingActivity.this.isGetLocationSuccess){
                               SettingActivity.this.showMsg("读取打点周期参数失败，请确认是否已连接北斗盒子");
                               dlg.cancel();
                           }
                        }
                    },3000);
                }
                break;
            case R.id.setting_layout_send_advice:
                // Feedback needs a network connection but not the box.
                if (Util.isOpenNetwork(this)) {
                    Intent intent_sendadvice = new Intent(this,SendAdviceActivity.class);
                    startActivity(intent_sendadvice);
                } else {
                    showMsg("当前无网络，反馈意见需在有公网的情况下进行设置");
                }
                break;
            case R.id.layout_rl_aboustus:
                // The about page opens with no checks.
                Intent intent=new Intent(this, AboustusActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * A null reply shows 没有响应. An OK status opens SettingBoxActivity with the box name in "name",
     * and any other status shows the server message. A parse error is only reported to Bugly, with
     * the dialog already closed.
     */
    private void getBoxName(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return MainApp.getInstance().getBox();
            }

            @Override
            protected void onPostExecute(String s) {
                dlg.cancel();
                if (s == null) {
                    Toast.makeText(SettingActivity.this.getActivity(), "没有响应",Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Gson gson = new Gson();
                        BoxResult boxeResult  = gson.fromJson(s, BoxResult.class);
                        if(boxeResult .getStatus()== ResultStatus.OK) {
                            BoxDto boxDto = boxeResult .getResult();
                            Intent intent = new Intent(SettingActivity.this, SettingBoxActivity.class);
                            intent.putExtra("name", boxDto.getName());
                            startActivity(intent);
                        }
                        else{
                            Toast.makeText(SettingActivity.this.getActivity(), boxeResult.getMessage() , Toast.LENGTH_SHORT).show();
                        }
                      }
                    catch (Exception ex) {
                        CrashReport.postCatchedException(ex);
                    }
                }
            }
        }.execute((Void) null);
    }

    /**
     * Unlike getBoxName, a null reply just closes the dialog and shows nothing. On OK, each family
     * member becomes extras in list order, matching the keys SetfamilyeActivity.initDatas reads.
     */
    private void getFamily(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return MainApp.getInstance().getFamily();
            }

            @Override
            protected void onPostExecute(String s) {
                dlg.cancel();
                if (s != null) {
                    try {
                        Gson gson = new Gson();
                        FamilyResult familyResult = gson.fromJson(s, FamilyResult.class);
                        if(familyResult .getStatus()== ResultStatus.OK) {
                            List<FamilyDto> familyDtos = familyResult.getResult();
                            Intent intent = new Intent(SettingActivity.this, SetfamilyeActivity.class);
                            // The 1-based suffix matches the page's row numbers. Two members give
                            // name1, phone1, mail1, name2, phone2 and mail2, so the page reads
                            // null for suffix 3. It reads only suffixes 1 to 3, so a fourth member
                            // would be sent but not shown.
                            int i=1;
                            for(FamilyDto familyDto:familyDtos){
                                intent.putExtra("name"+i, familyDto.getName());
                                intent.putExtra("phone"+i, familyDto.getPhone());
                                intent.putExtra("mail"+i, familyDto.getMail());
                                ++i;
                            }
                            startActivity(intent);
                        }
                        else{
                            Toast.makeText(SettingActivity.this.getActivity(), familyResult.getMessage() , Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ex) {
                        CrashReport.postCatchedException(ex);
                    }
                }
            }
        }.execute((Void) null);
    }

    /**
     * Same flow as getFamily. Each teammate becomes extras "name"+i and "boxSerialNumber"+i for
     * SetTeammateActivity, numbered from 1 in list order.
     */
    private void getPartner(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return MainApp.getInstance().getPartner();
            }

            @Override
            protected void onPostExecute(String s) {
                dlg.cancel();
                if (s != null) {
                    try {
                        Gson gson = new Gson();
                        PartnerResult partnerResult = gson.fromJson(s, PartnerResult.class);
                        if(partnerResult .getStatus()== ResultStatus.OK) {
                            List<PartnerDto> partnerDtos = partnerResult.getResult();
                            Intent intent = new Intent(SettingActivity.this, SetTeammateActivity.class);
                            int i=1;
                            for (PartnerDto partnerDto : partnerDtos) {
                                intent.putExtra("name" + i, partnerDto.getName());
                                intent.putExtra("boxSerialNumber" + i, partnerDto.getBoxSerialNumber());
                                ++i;
                            }
                            startActivity(intent);
                        }
                        else{
                            Toast.makeText(SettingActivity.this.getActivity(), partnerResult.getMessage() , Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ex) {
                        // Parse or null-list errors are only reported to Bugly; the user sees the
                        // dialog close with no message.
                        CrashReport.postCatchedException(ex);
                    }
                }
            }
        }.execute((Void) null);
    }




}
