/*
 * Lets the user edit up to three family contacts, each a name, phone and optional email, for the
 * connected device. Fields are pre-filled from the intent extras "name1" to "mail3" that
 * SettingActivity sets before opening this page. On the save button, saveFamily collects each row
 * with a name or phone, checks the rows in order with isValid, and only then shows the progress
 * dialog. It then sends the list through MainApp.updateFamily on an AsyncTask. The reply's JSON
 * status decides whether the page closes or stays open with the server's message.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.dto.FamilyDto;
import com.quaritix.view.MyScrollview;
import com.valledex.util.CommonMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//绑定家人页面
public class SetfamilyeActivity extends BaseActivity implements MyScrollview.OnScrollListener,View.OnClickListener {
    /**
     * Its scroll callbacks arrive in onScroll, which hides the soft keyboard.
     */
    private MyScrollview myScrollview ;
    /**
     * Row n is made of name n, phone n and email n; saveFamily reads the three together as one
     * family member.
     */
    private EditText editTextName1,editTextName2,editTextName3;
    private EditText editTextPhone1,editTextPhone2,editTextPhone3;
    private EditText editTextEmail1,editTextEmail2,editTextEmail3;

    /**
     * Built once in initViews and cancelled in onPostExecute, so initViews must run before any
     * save.
     */
    AlertDialog dlg;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setfamily;
    }


    @Override
    protected void initViews() {
        myScrollview=(MyScrollview) findViewById(R.id.sll_family);
        myScrollview.setOnScrollListener(this);
        editTextName1=(EditText) findViewById(R.id.settingfamily_edittext_name1);
        editTextName2=(EditText) findViewById(R.id.settingfamily_edittext_name2);
        editTextName3=(EditText) findViewById(R.id.settingfamily_edittext_name3);
        editTextPhone1=(EditText) findViewById(R.id.settingfamily_edittext_phone1);
        editTextPhone2=(EditText) findViewById(R.id.settingfamily_edittext_phone2);
        editTextPhone3=(EditText) findViewById(R.id.settingfamily_edittext_phone3);
        editTextEmail1=(EditText) findViewById(R.id.settingfamily_edittext_email1);
        editTextEmail2=(EditText) findViewById(R.id.settingfamily_edittext_email2);
        editTextEmail3=(EditText) findViewById(R.id.settingfamily_edittext_email3);

        // The save button is the only view routed to onClick.
        this.findViewById(R.id.setfamily_button_save).setOnClickListener(this);

        this.dlg=new  AlertDialog.Builder(this.getActivity())
                .setTitle("正在保存")
                .setView(new ProgressBar(this.getActivity()))
                .create();
    }
    @Override
    protected void showContent() {

    }

    @Override
    protected void initDatas() {
        // The numeric suffixes follow the order of the list SettingActivity received;
        // getStringExtra returns null for a suffix that was never put, as when fewer than three
        // members came back.
        String name1=getIntent().getStringExtra("name1");
        String name2=getIntent().getStringExtra("name2");
        String name3=getIntent().getStringExtra("name3");
        String phone1=getIntent().getStringExtra("phone1");
        String phone2=getIntent().getStringExtra("phone2");
        String phone3=getIntent().getStringExtra("phone3");
        String mail1=getIntent().getStringExtra("mail1");
        String mail2=getIntent().getStringExtra("mail2");
        String mail3=getIntent().getStringExtra("mail3");

        editTextName1.setText(name1);
        editTextName2.setText(name2);
        editTextName3.setText(name3);
        editTextPhone1.setText(phone1);
        editTextPhone2.setText(phone2);
        editTextPhone3.setText(phone3);
        editTextEmail1.setText(mail1);
        editTextEmail2.setText(mail2);
        editTextEmail3.setText(mail3);


    }

    @Override
    public void onScroll(int scrollY) {
        // Only a positive offset hides the keyboard, so resting at the top leaves typing
        // undisturbed.
        if(scrollY > 0){
            // 执行操作：对EditText失去焦点并且关闭键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view there is no window token to pass, so nothing is hidden.
            View focus = this.getCurrentFocus();
            if (focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setfamily_button_save:
                saveFamily();
                break;
            default:
                break;
        }
    }

    private void saveFamily() {
               String  name1=editTextName1.getText().toString();
               String  name2=editTextName2.getText().toString();
               String  name3=editTextName3.getText().toString();
               String  phone1=editTextPhone1.getText().toString();
               String  phone2=editTextPhone2.getText().toString();
               String  phone3=editTextPhone3.getText().toString();
               String  mail1=editTextEmail1.getText().toString();
               String  mail2=editTextEmail2.getText().toString();
               String  mail3=editTextEmail3.getText().toString();
                // Final because the AsyncTask below reads it after this method returns.
                final List<FamilyDto> familyDtos = new ArrayList<FamilyDto>();
                // A row is skipped only when both name and phone are empty; a row holding just an
                // email is dropped, and its email is discarded.
                if (name1.equals("") && phone1.equals("")) {
                } else {
                    FamilyDto familyDto1 = new FamilyDto();
                    familyDto1.setName(name1);
                    familyDto1.setPhone(phone1);
                    familyDto1.setMail(mail1);
                    familyDtos.add(familyDto1);
                }
                 if (name2.equals("") && phone2.equals("")) {
                 } else {
                     FamilyDto familyDt02 = new FamilyDto();
                     familyDt02.setName(name2);
                     familyDt02.setPhone(phone2);
                     familyDt02.setMail(mail2);
                     familyDtos.add(familyDt02);
                }
                 if (name3.equals("") && phone3.equals("")) {
                 } else {
                     FamilyDto familyDt03 = new FamilyDto();
                     familyDt03.setName(name3);
                     familyDt03.setPhone(phone3);
                     familyDt03.setMail(mail3);
                     familyDtos.add(familyDt03);
                 }
              // isValid shows its own message on failure, so nothing more is shown here.
              Boolean isValid=isValid(familyDtos);
               if (isValid) {
                 dlg.show();
                 // The network call runs off the UI thread; onPostExecute runs back on the UI
                 // thread, where dialogs and toasts may be touched.
                 new AsyncTask<Void, Void, String>() {
                     @Override
                     protected String doInBackground(Void... voids) {
                         return MainApp.getInstance().updateFamily(familyDtos);
                     }

                     @Override
                     protected void onPostExecute(String s) {
                         // Cancelled before parsing, so the dialog closes on every outcome.
                         dlg.cancel();
                         // A null reply only closes the dialog: no toast is shown and the page
                         // stays open.
                         if (s != null) {
                             try {
                                 JSONObject obj = new JSONObject(s);
                                 // Only status "OK" closes the page. Any other status shows the
                                 // server message, and a reply missing these keys is reported to
                                 // Bugly and told as a failure.
                                 if (obj.getString("status").equals("OK")) {
                                     Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                                     finish();
                                 } else {
                                     Toast.makeText(getActivity(), obj.getString("message") + "，保存失败", Toast.LENGTH_SHORT).show();
                                 }
                             } catch (Exception ex) {
                                 CrashReport.postCatchedException(ex);
                                 Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                             }
                         }
                     }
                 }.execute((Void) null);
             }

    }
    /**
     * Checks entries in list order and stops at the first failure, showing a message that numbers
     * the entry by i. i counts positions in the filtered list, not screen rows. With row 1 blank
     * and row 2 holding "Li" and no phone, the message says 家人1. An empty list passes, so clearing
     * every row saves an empty list.
     */
    private Boolean isValid(List<FamilyDto> familyDtos){
        int i=1;
        Boolean result=true;
        try {
            for(FamilyDto familyDto:familyDtos){
                if(familyDto.getName().equals("")){
                    showMsg(String.format("家人%s的名称不得为空",i));
                    result= false;
                    break;
                }
                // Length is counted in GBK bytes: an ASCII letter is one byte and a Chinese
                // character two. So ten Latin letters or five Chinese characters fit, while six
                // Chinese characters (12 bytes) fail.
                if( familyDto.getName().getBytes("GBK").length>10){
                    showMsg(String.format("家人%s的名称不得大于10个字符",i));
                    result= false;
                    break;
                }
                // An empty phone gets its own message before the format check in
                // CommonMethod.isMobile runs.
                if(familyDto.getPhone().equals("")){
                    showMsg(String.format("家人%s的手机号码不得为空",i));
                    result= false;
                    break;
                }
                else if(!CommonMethod.isMobile(familyDto.getPhone())){
                    showMsg(String.format("家人%s的手机号码不正确",i));
                    result= false;
                    break;
                }
                else if( !SetfamilyeActivity.checkEmail(familyDto.getMail().toString())
                        &&!familyDto.getMail().equals("")){
                    showMsg(String.format("邮箱%s的格式不正确",i));
                    result= false;
                    break;
                }
                // The index advances only after an entry passes every check.
                ++i;
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            result=false;
        }
        return result;
    }


    // 判断email格式是否正确
    private static boolean checkEmail(String email) {
        boolean flag = false;
        try {
            String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
            // The pattern is compiled on every call.
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        } catch (Exception e) {
            // Any error while matching is treated as a mismatch.
            flag = false;
        }
        return flag;
    }

}
