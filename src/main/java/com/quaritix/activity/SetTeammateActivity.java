/*
 * Lets the user edit up to three teammates, each with a name and a box ID, and sends them to the
 * server. initDatas fills the six fields from intent extras. The save button runs savePartner,
 * which keeps each row where either field is filled, checks the kept rows with isValid and only
 * then calls MainApp.updatePartners on an AsyncTask. The status in the JSON reply decides between
 * closing the screen and showing the server's message, while a progress dialog built in initViews
 * covers the wait. Scrolling the page down hides the soft keyboard.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.dto.PartnerDto;
import com.quaritix.view.MyScrollview;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * "设置队友" 界面相关操作
 */
public class SetTeammateActivity extends BaseActivity implements MyScrollview.OnScrollListener, View.OnClickListener {
    private ImageView returnButtonImageView;
    private TextView returnButtonTextview;
    private ViewGroup returnButtonRelationLayout;
    /**
     * Built once in initViews; savePartner shows it before the background save, and onPostExecute
     * cancels it before reading the reply.
     */
    AlertDialog dlg;
    private MyScrollview myScrollview;
    private EditText editTextName1;
    private EditText editTextName2;
    private EditText editTextName3;
    private EditText editTextBox1;
    private EditText editTextBox2;
    private EditText editTextBox3;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_teammate;
    }

    @Override
    protected void initViews() {
        myScrollview = (MyScrollview) findViewById(R.id.sll_teammate);
        myScrollview.setOnScrollListener(this);
        editTextName1 = (EditText) findViewById(R.id.settingteammate_edittext_name1);
        editTextName2 = (EditText) findViewById(R.id.settingteammate_edittext_name2);
        editTextName3 = (EditText) findViewById(R.id.settingteammate_edittext_name3);
        editTextBox1 = (EditText) findViewById(R.id.settingteammate_edittext_box1);
        editTextBox2 = (EditText) findViewById(R.id.settingteammate_edittext_box2);
        editTextBox3 = (EditText) findViewById(R.id.settingteammate_edittext_box3);
        findViewById(R.id.setpartner_button_save).setOnClickListener(this);
        dlg = new AlertDialog.Builder(getActivity())
                .setTitle("正在保存")
                .setView(new ProgressBar(getActivity()))
                .create();
    }

    @Override
    protected void initDatas() {
        // Each field is filled from the extra of the same name; an absent extra yields null, which
        // a TextView shows as empty text.
        String name1 = getIntent().getStringExtra("name1");
        String name2 = getIntent().getStringExtra("name2");
        String name3 = getIntent().getStringExtra("name3");
        String boxSerialNumber1 = getIntent().getStringExtra("boxSerialNumber1");
        String boxSerialNumber2 = getIntent().getStringExtra("boxSerialNumber2");
        String boxSerialNumber3 = getIntent().getStringExtra("boxSerialNumber3");
        editTextName1.setText(name1);
        editTextName2.setText(name2);
        editTextName3.setText(name3);
        editTextBox1.setText(boxSerialNumber1);
        editTextBox2.setText(boxSerialNumber2);
        editTextBox3.setText(boxSerialNumber3);
    }

    @Override
    protected void showContent() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set_teammate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *当滑动滚动条时收起系统软键盘
     */
    @Override
    public void onScroll(int scrollY) {
        // Only a positive scroll offset hides the keyboard, so scrolling back to the very top
        // leaves it open.
        if (scrollY>0){
            Log.e(null, "ScrollView滚动了  "+scrollY );
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View focus = getCurrentFocus();
            // getCurrentFocus is null when no view has focus, and then there is no window token to
            // pass.
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setpartner_button_save:
                savePartner();
                break;
        }
    }

    /**
     * 保存队友信息并更新至服务器
     */
    private void savePartner() {
        final String name1 = editTextName1.getText().toString();
        final String name2 = editTextName2.getText().toString();
        final String name3 = editTextName3.getText().toString();
        String boxSerialNumber1  = editTextBox1.getText().toString();
        String boxSerialNumber2  = editTextBox2.getText().toString();
        String boxSerialNumber3  = editTextBox3.getText().toString();

        // Declared final so that the AsyncTask below can read it.
        final  List<PartnerDto> partnerDtos = new ArrayList<PartnerDto>();
        PartnerDto partnerDto = null;
        // A row is kept when either its name or its box ID is non-empty; a fully blank row is
        // skipped, while a half-filled row is kept so that isValid can reject it.
        if (!name1.equals("") || !boxSerialNumber1.equals("")) {
            partnerDto = new PartnerDto();
            partnerDto.setName(name1);
            partnerDto.setBoxSerialNumber(boxSerialNumber1);
            partnerDtos.add(partnerDto);
        }
        if (!name2.equals("") || !boxSerialNumber2.equals("")) {
            partnerDto = new PartnerDto();
            partnerDto.setName(name2);
            partnerDto.setBoxSerialNumber(boxSerialNumber2);
            partnerDtos.add(partnerDto);
        }
        if (!name3.equals("") || !boxSerialNumber3.equals("")) {
            partnerDto = new PartnerDto();
            partnerDto.setName(name3);
            partnerDto.setBoxSerialNumber(boxSerialNumber3);
            partnerDtos.add(partnerDto);
        }
        // With all rows blank the list is empty, isValid accepts it, and an empty list is sent.
        if (isValid(partnerDtos)) {
            dlg.show();
            // doInBackground runs updatePartners off the UI thread, and onPostExecute receives its
            // return value on the UI thread.
            new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... params) {
                   return MainApp.getInstance().updatePartners(partnerDtos);
                }
                @Override
                protected void onPostExecute(String s) {
                    dlg.cancel();
                    try {
                        // A null reply leaves the screen open and shows no message.
                        if (s != null) {
                            org.json.JSONObject obj = new org.json.JSONObject(s);
                            // A "status" of "OK" shows success and finishes the activity; any
                            // other status shows the reply's "message" followed by the failure
                            // text, and a missing key throws into the catch below.
                            if (obj.getString("status").equals("OK")) {
                                Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getActivity(), obj.getString("message") + ",保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors are reported to Bugly and told as a failure.
                        CrashReport.postCatchedException(e);
                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                    }

                }
            }.execute((Void) null);
        }
    }
    /**
     * Checks each kept row in order and stops at the first failure, naming the teammate; i counts
     * kept rows, so if row 1 is blank and row 2 fails, the message names teammate 1.
     */
    private Boolean isValid (List<PartnerDto> partnerDtos) {
        try {
            int i = 1;
            for (PartnerDto partnerDto : partnerDtos) {
                if (partnerDto.getName().equals("")) {
                    showMsg("队友"+i+"的名称不得为空");
                    return false;
                }
                // Names are limited by GBK byte length rather than by character count: ten ASCII
                // letters take 10 bytes and pass, five Chinese characters take 10 bytes and pass,
                // and six take 12 bytes and fail.
                if (partnerDto.getName().getBytes("GBK").length > 10) {
                    showMsg("队友"+i+"的名称不得大于10个字符");
                    return false;
                }
                if (partnerDto.getBoxSerialNumber().equals("")) {
                    showMsg("队友"+i+"的盒子ID不得为空");
                    return false;
                }
                // The box ID has only a length limit of six characters; its content is not checked
                // here.
                if (partnerDto.getBoxSerialNumber().length() > 6) {
                    showMsg("队友"+i+"的盒子ID输入有误");
                    return false;
                }
                i++;
            }
        } catch (Exception ex) {
            // Any exception, such as an unsupported charset from getBytes, is reported to Bugly
            // and makes the list invalid.
            CrashReport.postCatchedException(ex);
            return false;
        }
        return true;
    }

}
